/*
 * Every field is nullable, so Gson leaves absent keys null.
 */
package com.example.youdex.api

data class XtreamServerInfo(
    val url: String?,
    val port: String?,
    val server_protocol: String?,
    val timezone: String?
)
