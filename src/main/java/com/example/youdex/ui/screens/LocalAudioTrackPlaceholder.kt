/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.example.youdex.ui.screens

class LocalAudioTrackPlaceholder
