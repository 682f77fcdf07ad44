/*
 * Checks Xtream Codes credentials against a server and, on success, turns the server's user info
 * into a ClientInfo paired with a status message. The work runs on the IO dispatcher. First the
 * URL is normalized, then an API client is built for it and authenticate is called. An HTTP
 * failure, a missing body or an auth value other than 1 each becomes a Result.failure, and thrown
 * exceptions are wrapped the same way.
 */
package com.example.youdex.util

import com.example.youdex.api.ApiClient
import com.example.youdex.data.model.ClientInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object XtreamTest {

    /**
     * Testa conexão com um servidor Xtream Codes
     * @return Result com Pair(message, clientInfo) ou exception com mensagem de erro
     */
    suspend fun testConnection(
        baseUrl: String,
        username: String,
        password: String
    ): Result<Pair<String, ClientInfo>> = withContext(Dispatchers.IO) {
        try {
            // Ajusta URL base
            var normalizedUrl = baseUrl.trim()
            if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
                normalizedUrl = "http://$normalizedUrl"
            }
            if (normalizedUrl.endsWith("/")) {
                normalizedUrl = normalizedUrl.dropLast(1)
            }

            val xtreamApi = ApiClient.createXtreamApi(normalizedUrl)
            val response = xtreamApi.authenticate(username, password)

            // Returning here on a null body is what keeps the !! below from throwing.
            if (!response.isSuccessful || response.body() == null) {
                return@withContext Result.failure(
                    Exception("Erro na conexão: ${response.code()} - ${response.message()}")
                )
            }

            val authResponse = response.body()!!
            val userInfo = authResponse.user_info

            // Both a missing user_info and any auth value other than 1 are rejected.
            if (userInfo == null || userInfo.auth != 1) {
                return@withContext Result.failure(Exception("Credenciais inválidas ou conta inativa"))
            }

            // Monta ClientInfo
            val clientInfo = ClientInfo(
                username = userInfo.username,
                status = userInfo.status,
                exp_date = userInfo.exp_date,
                is_trial = userInfo.is_trial == "1" || userInfo.is_trial?.lowercase() == "true",
                active_cons = userInfo.active_cons?.toIntOrNull(),
                max_connections = userInfo.max_connections?.toIntOrNull(),
                created_at = userInfo.created_at,
                message = userInfo.message
            )

            // "Ativo" is used when the server sends no status.
            val message = "Conexão bem-sucedida! Status: ${userInfo.status ?: "Ativo"}"
            Result.success(Pair(message, clientInfo))

        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
