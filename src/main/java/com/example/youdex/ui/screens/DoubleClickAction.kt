/*
 * Binds one channel to the double-click callback as a no-argument function.
 */
package com.example.youdex.ui.screens

import com.example.youdex.data.model.Channel

internal class DoubleClickAction(
    private val onChannelDoubleClick: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelDoubleClick(channel)
    }
}
