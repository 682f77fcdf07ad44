package com.example.youdex.data.model

/**
 * Informações da conta/cliente
 */
data class ClientInfo(
    val username: String,
    val status: String?,
    val exp_date: String?, // Data de expiração
    val is_trial: Boolean,
    val active_cons: Int?,
    val max_connections: Int?,
    val created_at: String?,
    val message: String?
)
