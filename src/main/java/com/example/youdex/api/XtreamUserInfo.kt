/*
 * Holds account credentials plus a non-null numeric auth value; status, expiry, connection and
 * format fields may be null.
 */
package com.example.youdex.api

data class XtreamUserInfo(
    val username: String,
    val password: String,
    val message: String?,
    val auth: Int,
    val status: String?,
    val exp_date: String?,
    val is_trial: String?,
    val active_cons: String?,
    val created_at: String?,
    val max_connections: String?,
    val allowed_output_formats: List<String>?
)
