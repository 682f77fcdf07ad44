/*
 * Binds one episode to a selection callback as a no-argument function; invoking it passes that
 * episode to the callback.
 */
package com.example.youdex.ui.screens

import com.example.youdex.data.model.Episode

private class EpisodeSelectAction(
    private val onEpisodeSelected: (Episode) -> Unit,
    private val episode: Episode
) : () -> Unit {
    override fun invoke() {
        select()
    }

    fun select() {
        onEpisodeSelected(episode)
    }
}
