/*
 * Binds one channel to the single-click callback as a no-argument function.
 */
package com.example.youdex.ui.screens

import com.example.youdex.data.model.Channel

internal class SingleClickAction(
    private val onChannelSingleClick: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSingleClick(channel)
    }
}
