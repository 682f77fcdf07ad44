/*
 * Category entry; parentId and level default to 0, adult flag false.
 */
package com.example.youdex.data.model

data class MovieCategory(
    val id: String,
    val name: String,
    val count: Int,
    val isAdultContent: Boolean = false,
    val parentId: Int = 0,
    val level: Int = 0
)
