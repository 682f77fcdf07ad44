package com.example.youdex.ui.screens.home

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the button marked as focused while the press lasts.
internal suspend fun PressGestureScope.smallSquareButtonPress(
    it: Offset,
    isFocused: MutableState<Boolean>
) {
    isFocused.value = true
    // Returns on release or cancellation, so focus clears in either case.
    tryAwaitRelease()
    isFocused.value = false
}
