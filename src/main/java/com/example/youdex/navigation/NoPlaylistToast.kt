package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Mostra o Toast "Ainda não há lista no site."; executado na thread principal.
 */
class NoPlaylistToast(private val context: Context) : suspend (CoroutineScope) -> Unit {
    /**
     * This does not switch to the main thread itself, so the caller's dispatcher must already be
     * Main.
     */
    override suspend fun invoke(scope: CoroutineScope) {
                        Toast.makeText(context, "Ainda não há lista no site.", Toast.LENGTH_SHORT).show()
    }
}
