/*
 * Pairs nullable user and server info from an authentication reply.
 */
package com.example.youdex.api

data class XtreamAuthResponse(
    val user_info: XtreamUserInfo?,
    val server_info: XtreamServerInfo?
)
