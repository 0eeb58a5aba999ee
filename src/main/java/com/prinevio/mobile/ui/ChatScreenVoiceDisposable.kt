/*
 * Releases the chat screen's voice resources when the effect leaves composition: it cancels the
 * typing-reset job and any recording, releases the player, and deletes the pending recording's
 * file.
 */
package com.prinevio.mobile.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ChatScreenVoiceDisposable(
    private val recorder: VoiceRecorder,
    private val player: MediaPlayer,
    private val typingResetJobState: MutableState<Job?>,
    private val pendingVoiceState: MutableState<RecordedVoice?>,
) : DisposableEffectResult {
    override fun dispose() {
        typingResetJobState.value?.cancel()
        recorder.cancel()
        player.release()
        pendingVoiceState.value?.file?.delete()
    }
}
