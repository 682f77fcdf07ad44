/*
 * Supplies a DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package com.example.youdex.navigation

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
