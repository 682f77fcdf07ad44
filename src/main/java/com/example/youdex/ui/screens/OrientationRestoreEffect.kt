/*
 * On disposal, sets the activity to landscape orientation, only if portrait was forced and an
 * activity is present.
 */
package com.example.youdex.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

private class OrientationRestoreEffect(
    private val forcePortrait: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        if (forcePortrait && activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
}
