package com.example.youdex.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Clears the stored job even when cancelled by a second press, so the next press starts fresh.
 */
internal suspend fun channelItemSingleClick(
    onSingleClick: () -> Unit,
    clickJobState: MutableState<Job?>
) {
    try {
        // Wait out the double-click window before treating the press as a single click
        delay(400L)
        onSingleClick()
    } finally {
        clickJobState.value = null
    }
}
