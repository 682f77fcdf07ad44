package com.example.youdex.ui.screens.home

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the card marked as focused while the press lasts.
internal suspend fun PressGestureScope.mainCardPress(
    it: Offset,
    isFocused: MutableState<Boolean>
) {
    isFocused.value = true
    // Returns when the press is released or cancelled, and both paths reach the reset below.
    tryAwaitRelease()
    isFocused.value = false
}
