package com.example.youdex.data.model

/**
 * Informações da conta/cliente
 */
data class ClientInfo(
    val username: String,
    val status: String?,
    val expDate: String?, // Data de expiração
    val isTrial: Boolean,
    val activeConnections: Int?,
    val maxConnections: Int?,
    val createdAt: String?,
    val message: String?
)
