/*
 * Builds a callback that takes a key and a URL and forwards them, with the shared player and
 * preview state, to playVoice.
 */
package com.prinevio.mobile.ui

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

/**
 * The player and state holders are captured once, so every call of the callback drives the same
 * MediaPlayer instance.
 */
internal fun VoicePlayHandler(
    activeVoiceKey: MutableState<String?>,
    player: MediaPlayer,
    pendingVoice: MutableState<RecordedVoice?>,
    previewPlaying: MutableState<Boolean>,
    previewPositionMs: MutableState<Long>,
    previewDurationMs: MutableState<Long>,
    error: MutableState<String>,
): (String, String) -> Unit = { key, url ->
    playVoice(
        activeVoiceKey = activeVoiceKey,
        player = player,
        pendingVoice = pendingVoice,
        previewPlaying = previewPlaying,
        previewPositionMs = previewPositionMs,
        previewDurationMs = previewDurationMs,
        error = error,
        key = key,
        url = url,
    )
}
