/*
 * Turns key-down events into focus movement and click callbacks for a list of channels. The
 * handler is itself a (KeyEvent) -> Boolean function. It reads and writes shared Compose state for
 * the focused index, the window start, the visible count and the last OK press time. It launches
 * scroll animations on the given scope so the list follows focus, and returning true consumes the
 * event.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.example.youdex.data.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelKeyHandler(
    private val channels: List<Channel>,
    private val coroutineScope: CoroutineScope,
    private val onChannelDoubleClick: (Channel) -> Unit,
    private val onChannelSingleClick: (Channel) -> Unit,
    private val focusedIndexState: MutableState<Int>,
    private val visibleCountState: MutableState<Int>,
    private val windowStartState: MutableState<Int>,
    private val listState: LazyListState,
    private val lastOkPressTimeState: MutableState<Long>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        return handle(keyEvent)
    }

    fun handle(keyEvent: KeyEvent): Boolean {
        // Key-up events and an empty list go unconsumed; the empty check also keeps
        // channels[focusedIndex] from indexing an empty list.
        if (keyEvent.type != KeyEventType.KeyDown || channels.isEmpty()) {
            return false
        }
        
        return when {
            keyEvent.key == Key.DirectionUp -> handleDirectionUp()
            keyEvent.key == Key.DirectionDown -> handleDirectionDown()
            keyEvent.key == Key.Enter ||
                keyEvent.key == Key.NumPadEnter ||
                keyEvent.key == Key.DirectionCenter ||
                keyEvent.key == Key.Spacebar -> handleOkKey()
            else -> false
        }
    }

    private fun handleDirectionUp(): Boolean {
        val newIndex = (focusedIndexState.value - 1).coerceAtLeast(0)
        if (newIndex != focusedIndexState.value) {
            focusedIndexState.value = newIndex
            
            // Scroll the window once focus reaches its top edge
            val edgeMargin = 1
            // With window start 5, focus moving from 6 to 5 gives 5 < 6, so the start becomes 5
            // and the list scrolls there; a visible count of 0 skips scrolling.
            if (visibleCountState.value > 0 && focusedIndexState.value < 
                windowStartState.value + edgeMargin) {
                windowStartState.value = focusedIndexState.value
                coroutineScope.launch {
                    listState.animateScrollToItem(windowStartState.value)
                }
            }
        }
        // Up is consumed even when focus is already at index 0.
        return true
    }

    private fun handleDirectionDown(): Boolean {
        val newIndex = (focusedIndexState.value + 1).coerceAtMost(channels.lastIndex)
        if (newIndex != focusedIndexState.value) {
            focusedIndexState.value = newIndex
            
            // Scroll the window once focus reaches its bottom edge
            val edgeMargin = 1
            // With start 0 and 5 visible, the threshold is 0+5-1-1=3, so focus at 4 moves the
            // start to 4-5+1+1=1, keeping one item below focus.
            if (visibleCountState.value > 0 && focusedIndexState.value > 
                windowStartState.value + visibleCountState.value - 1 - edgeMargin) {
                val newStart = (focusedIndexState.value - visibleCountState.value + 1 + edgeMargin).coerceAtLeast(0)
                windowStartState.value = newStart
                coroutineScope.launch {
                    listState.animateScrollToItem(windowStartState.value)
                }
            }
            return true
        }
        // Down at the last item goes unconsumed, so other handlers can receive it.
        return false
    }

    private fun handleOkKey(): Boolean {
        val currentTime = System.currentTimeMillis()
        // A second OK press within 400 ms counts as a double click
        val isDoubleClick = lastOkPressTimeState.value > 0L && currentTime - lastOkPressTimeState.value <= 400L
        
        if (isDoubleClick) {
            // Clearing the time makes a third quick press count as a new single click.
            lastOkPressTimeState.value = 0L
            onChannelDoubleClick(channels[focusedIndexState.value])
        } else {
            lastOkPressTimeState.value = currentTime
            // Every first press fires a single click at once, even when a second press then makes
            // it a double click.
            onChannelSingleClick(channels[focusedIndexState.value])
        }
        return true
    }
}
