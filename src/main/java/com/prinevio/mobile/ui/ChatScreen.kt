/*
 * Drives one chat dialog: loading and paging the history, live events, a queue of outgoing sends,
 * voice recording and playback, search, and the info dialogs. ChatScreen keeps all state in
 * remembered MutableState holders and passes them to the top-level helpers, which write to them
 * directly. Outgoing text, voice and documents become QueuedSend items in `queue`; enqueue
 * launches a QueuedSendDispatcher built from the same states that dispatch takes, and the item
 * leaves the queue once the server returns the message. The list shows server messages followed by
 * queued items. One MediaPlayer plays every note, and activeVoiceKey records which note is
 * playing.
 */
package com.prinevio.mobile.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.formatDateTime
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.DialogAttachment
import com.prinevio.shared.api.DialogDto
import com.prinevio.shared.api.MessageDto
import com.prinevio.shared.api.SendMessageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Number of messages requested by the first load and by each "show earlier" page.
 */
private const val PAGE_SIZE = 30
/**
 * Quiet time after the last keystroke before typing=false is sent. Each keystroke restarts this
 * wait.
 */
private const val TYPING_RESET_MS = 3_000L

/** activeVoiceKey of the local preview of a recorded, not yet sent voice note. */
private const val PREVIEW_VOICE_KEY = "preview"

/** One row of the chat list: a message from the server, or a send still waiting in the queue. */
internal sealed class ChatTimelineItem {
    /**
     * Used as the LazyColumn item key, so it must be unique across both subclasses in one list.
     */
    abstract val key: String

    data class Message(val message: MessageDto) : ChatTimelineItem() {
        override val key: String get() = message.id
    }

    /**
     * The "queued-" prefix keeps a queued item's key apart from server message ids. A message and
     * the queued item it came from can therefore sit in the list together for one frame without a
     * key clash.
     */
    data class Queued(val send: QueuedSend) : ChatTimelineItem() {
        override val key: String get() = "queued-${send.id}"
    }
}

/**
 * The send reply and the socket can both bring the same message, so it is added once. A message
 * with an attachment also adds it to the dialog's attachments.
 */
internal fun MutableState<List<MessageDto>>.appendMessage(
    attachments: MutableState<List<DialogAttachment>>,
    message: MessageDto,
) {
    // A linear scan by id. Because it returns early, a duplicate message also adds no second
    // DialogAttachment.
    if (value.any { it.id == message.id }) return
    // A new list is assigned so the state change is observed. The message goes to the end without
    // re-sorting, unlike loadOlder, which sorts by createdAt.
    value = value + message
    message.attachment?.let {
        // The attachment entry takes the message's id and createdAt, which ties it back to the
        // message in the info dialog.
        attachments.value = attachments.value + DialogAttachment(message.id, message.createdAt, it)
    }
}

/**
 * Sends one queued item: uploads its bytes first when it has any, then posts the message with the
 * item id as idempotency key. A failed item stays in the queue, marked failed, for a retry.
 */
internal suspend fun dispatch(
    api: ApiClient,
    dialog: MutableState<DialogDto?>,
    error: MutableState<String>,
    queue: MutableState<List<QueuedSend>>,
    sending: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    lastSendAtMs: MutableState<Long>,
    draft: MutableState<String>,
    lastUploadAtMs: MutableState<Long>,
    pendingVoice: MutableState<RecordedVoice?>,
    activeVoiceKey: MutableState<String?>,
    messages: MutableState<List<MessageDto>>,
    attachments: MutableState<List<DialogAttachment>>,
    queued: QueuedSend,
) {
    // With no dialog loaded, this returns before any state changes, so the item stays in the queue
    // unchanged and is not marked failed.
    val current = dialog.value ?: return
    // The queued text leaves the input here; on a retry, newer typing in the input stays.
    if (queued.text != null && draft.value.trim() == queued.text) draft.value = ""
    // Stays true through both upload and post. The finally at the end clears it on success and on
    // failure alike.
    sending.value = true
    try {
        // On a retry after a successful upload, the item already carries its attachment, so the
        // upload is skipped. Text items carry no bytes and also skip it.
        var attachment = queued.attachment
        if (attachment == null && queued.bytes != null) {
            // While true, the attach button is disabled.
            uploading.value = true
            try {
                // A missing name or type falls back to "file" and application/octet-stream. The
                // kind and duration pass through as they are.
                attachment = api.uploadMedia(
                    queued.bytes,
                    queued.fileName ?: "file",
                    queued.mimeType ?: "application/octet-stream",
                    queued.kind,
                    queued.durationMs,
                )
                // Set only after a successful upload.
                lastUploadAtMs.value = System.currentTimeMillis()
                // Kept on the item, so a retry after a failed send does not upload again.
                val uploaded = attachment
                // Only the entry with the same id changes, and queue order is kept. If the entry
                // has already left the queue, the map changes nothing.
                queue.value = queue.value.map { if (it.id == queued.id) it.copy(attachment = uploaded) else it }
            } finally {
                uploading.value = false
            }
        }
        // The queued item's id is the idempotency key, so a retry of the same item posts with the
        // same key as the first try.
        val message = api.sendMessage(
            current.id,
            SendMessageRequest(
                kind = queued.kind,
                text = queued.text,
                attachment = attachment,
                idempotencyKey = queued.id,
            ),
        )
        // Set only after the server accepted the message.
        lastSendAtMs.value = System.currentTimeMillis()
        // appendMessage skips the message if the socket already delivered it under the same id.
        messages.appendMessage(attachments, message)
        // The message is appended before the queued entry is removed, so the content stays on
        // screen throughout: first as the queued bubble, then as the message bubble.
        queue.value = queue.value.filterNot { it.id == queued.id }
        // A sent voice note is no longer pending; its local file is dropped.
        queued.voiceFile?.let { file ->
            if (pendingVoice.value?.file == file) pendingVoice.value = null
            // The preview key is cleared because the note being previewed was this same file.
            if (activeVoiceKey.value == PREVIEW_VOICE_KEY) activeVoiceKey.value = null
            // Runs only after a successful send. On failure the file stays, and the retry reads
            // the kept attachment or bytes.
            file.delete()
        }
    } catch (e: Exception) {
        // Any exception from either the upload or the post lands here. failed=true makes
        // QueuedBubble show "Не отправлено" with a retry button.
        queue.value = queue.value.map { if (it.id == queued.id) it.copy(failed = true) else it }
        error.value = "Не удалось отправить сообщение. Нажмите «Повторить»."
    } finally {
        // Clears the flag after every attempt.
        sending.value = false
    }
}

/**
 * Plays the voice note with this key, or stops it when it is the one playing. The local preview of
 * the pending recording also tracks its position and duration.
 */
internal fun playVoice(
    activeVoiceKey: MutableState<String?>,
    player: MediaPlayer,
    pendingVoice: MutableState<RecordedVoice?>,
    previewPlaying: MutableState<Boolean>,
    previewPositionMs: MutableState<Long>,
    previewDurationMs: MutableState<Long>,
    error: MutableState<String>,
    key: String,
    url: String,
) {
    // Read before the stop block below, which clears activeVoiceKey.
    val wasActive = activeVoiceKey.value == key
    // Whatever is playing is stopped first, whether it is this note or another, so only one note
    // plays at a time.
    if (activeVoiceKey.value != null) {
        // MediaPlayer.stop throws IllegalStateException in some states, for example before prepare
        // has finished, so the failure is ignored.
        runCatching { player.stop() }
        activeVoiceKey.value = null
        previewPlaying.value = false
    }
    // A second tap on the playing note only stops it.
    if (wasActive) return
    // The preview is recognised by its local path. The composer passes voice.file.absolutePath for
    // the preview and a server URL for sent notes, so only the preview matches.
    val isPreview = pendingVoice.value?.file?.absolutePath == url
    try {
        // reset returns the shared player to its idle state, which setDataSource requires after
        // earlier use.
        player.reset()
        player.setDataSource(url)
        // prepareAsync returns before the data is ready, so playback starts from this listener.
        player.setOnPreparedListener {
            it.start()
            // The duration is known only once the player is prepared. For server notes, the bubble
            // uses the attachment's durationMs instead.
            if (isPreview) previewDurationMs.value = it.duration.toLong()
        }
        // A finished note clears the key, which ends the tick loop in ChatScreen, and resets the
        // preview position to 0.
        player.setOnCompletionListener {
            activeVoiceKey.value = null
            previewPlaying.value = false
            previewPositionMs.value = 0L
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            activeVoiceKey.value = null
            previewPlaying.value = false
            error.value = "Не удалось воспроизвести голосовое сообщение."
            true
        }
        // The key is set after prepareAsync, so a failing setDataSource leaves the key null. From
        // here until onPrepared fires, the UI already shows the note as playing.
        player.prepareAsync()
        activeVoiceKey.value = key
        previewPlaying.value = isPreview
        previewPositionMs.value = 0L
    } catch (e: Exception) {
        // Any synchronous failure leaves no note marked active and shows the playback error.
        activeVoiceKey.value = null
        previewPlaying.value = false
        error.value = "Не удалось воспроизвести голосовое сообщение."
    }
}

/** Records the microphone with MediaRecorder into a cache file. */
internal class VoiceRecorder(private val context: Context) {
    /**
     * Non-null only between a successful start and the next stop or cancel. stop and cancel use
     * this to tell whether a recording is running.
     */
    private var recorder: MediaRecorder? = null
    /**
     * The output file of the running recording. It is paired with recorder and cleared together
     * with it.
     */
    private var file: File? = null
    /**
     * Wall-clock start time, used to compute the recorded duration in stop.
     */
    private var startedAtMs = 0L

    fun start() {
        // A fresh uniquely named file in the app cache for each recording.
        val out = File.createTempFile("voice_", ".m4a", context.cacheDir)
        // On API 31 and above the context-taking constructor is used; older versions only have the
        // deprecated no-argument one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // The setters run in the order the MediaRecorder state machine requires: source,
            // format, encoder, output file, then prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // On failure the recorder is released and the empty file deleted before rethrowing.
            // The fields are not touched, so a later stop returns null.
            r.release()
            out.delete()
            throw e
        }
        // The fields are set only after start succeeded.
        recorder = r
        file = out
        startedAtMs = System.currentTimeMillis()
    }

    /** Null when nothing was recording or the recorder failed to stop. */
    fun stop(): RecordedVoice? {
        val r = recorder ?: return null
        val out = file ?: return null
        // The fields are cleared first, so a second stop, or a cancel after stop, finds nothing
        // and returns early.
        recorder = null
        file = null
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
        // example when stopped right after start. That recording is then dropped.
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        if (!stopped) {
            out.delete()
            return null
        }
        // The duration is wall-clock time from start to stop. Starting at 10_000 ms and stopping
        // at 75_000 ms gives 65_000 ms, shown as "1:05".
        return RecordedVoice(out, System.currentTimeMillis() - startedAtMs)
    }

    /** Drops a recording in progress and its file. */
    fun cancel() {
        // Does nothing when no recording is running. A stop failure is ignored, because the file
        // is deleted anyway.
        val r = recorder ?: return
        runCatching { r.stop() }
        r.release()
        file?.delete()
        recorder = null
        file = null
    }
}

/**
 * The chat. With no [dialogId] it is the client's own dialog; with one it is a manager's view of
 * that dialog, with [onBack] and the client's orders through [onClientClick].
 */
@Composable
fun ChatScreen(
    currentUserId: String = AppServices.api.session.user?.id ?: "",
    onUnreadCountChanged: (Int) -> Unit = {},
    dialogId: String? = null,
    onBack: (() -> Unit)? = null,
    onClientClick: ((String, String?) -> Unit)? = null,
) {
    val api = AppServices.api
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // A given dialogId selects the manager layout: the client name as title, a client-orders
    // button, and long-press message info.
    val isManagerView = dialogId != null

    val dialog = remember { mutableStateOf<DialogDto?>(null) }
    val messages = remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    val attachments = remember { mutableStateOf<List<DialogAttachment>>(emptyList()) }
    val queue = remember { mutableStateOf<List<QueuedSend>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val loadingOlder = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // Incrementing this re-runs the load effect. The error banner's retry does this.
    val reloadKey = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val lastSendAtMs = remember { mutableStateOf(0L) }
    val lastUploadAtMs = remember { mutableStateOf(0L) }
    val pendingVoice = remember { mutableStateOf<RecordedVoice?>(null) }
    val activeVoiceKey = remember { mutableStateOf<String?>(null) }
    val previewPlaying = remember { mutableStateOf(false) }
    val previewPositionMs = remember { mutableStateOf(0L) }
    val previewDurationMs = remember { mutableStateOf(0L) }
    // Bumped every 250 ms while a note plays. Bubbles read it to re-read the player position.
    val mediaTick = remember { mutableStateOf(0) }
    val typingByPeer = remember { mutableStateOf(false) }
    // Non-null while a typing burst is running. onDraftChange uses this to send typing=true only
    // at the start of a burst.
    val typingResetJob = remember { mutableStateOf<Job?>(null) }
    // Starts as "CONNECTING". linkLabel maps it to the header and info text.
    val linkState = remember { mutableStateOf("CONNECTING") }
    val searchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val searchResults = remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    val showInfo = remember { mutableStateOf(false) }
    val infoSection = remember { mutableStateOf(ChatInfoSection.Menu) }
    val messageInfo = remember { mutableStateOf<MessageDto?>(null) }
    val previewUrl = remember { mutableStateOf("") }
    // One player shared by all sent notes and the local preview.
    val player = remember { MediaPlayer() }
    // Uses the application context, so the recorder does not hold the activity.
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    val listState = rememberLazyListState()
    // Remembered once, so every bubble receives the same handler instance. It is called with a key
    // and a path or URL, the same pair playVoice takes.
    val onPlayVoice = remember {
        VoicePlayHandler(activeVoiceKey, player, pendingVoice, previewPlaying, previewPositionMs, previewDurationMs, error)
    }

    // Keyed on Unit, so it is set up once, and its dispose side runs when ChatScreen leaves
    // composition. It receives the recorder, the player, the typing job holder and the pending
    // voice.
    DisposableEffect(Unit) { ChatScreenVoiceDisposable(recorder, player, typingResetJob, pendingVoice) }

    // A change in dialogId or reloadKey cancels any running load and starts a new one.
    LaunchedEffect(dialogId, reloadKey.value) {
        loading.value = true
        try {
            // No dialogId means the client's own dialog; otherwise the given one is fetched.
            val loaded = if (dialogId == null) api.myDialog() else api.dialog(dialogId)
            dialog.value = loaded
            val page = api.messagesPage(loaded.id, PAGE_SIZE)
            // Sorted oldest first, so the newest message is last and the scroll effect below lands
            // on it.
            messages.value = page.items.sortedBy { it.createdAt }
            hasMore.value = page.hasMore
            nextCursor.value = page.nextCursor
            // Attachments are fetched separately, so the info dialog also lists those from pages
            // not yet loaded.
            attachments.value = api.attachments(loaded.id)
            error.value = ""
            // A failure to mark the dialog read does not fail the load. The unread count is still
            // reported as 0.
            runCatching { api.markDialogRead(loaded.id) }
            onUnreadCountChanged(0)
        } catch (e: Exception) {
            // On failure, dialog keeps its previous value. When that value is null, the banner
            // offers a retry.
            error.value = "Не удалось загрузить чат. Проверьте подключение."
        } finally {
            loading.value = false
        }
    }

    // A snapshot read once per composition and used by the header, input, effects and info dialog.
    val loadedDialog = dialog.value
    // Keyed on the id, so the event stream restarts only when the dialog id changes, not when the
    // dialog object is replaced with a new copy.
    LaunchedEffect(loadedDialog?.id) {
        if (loadedDialog == null) return@LaunchedEffect
        // collect suspends until the effect is cancelled, which happens when the id changes or the
        // screen leaves composition.
        api.eventsFlow(loadedDialog.id).collect(
            ChatScreenEventCollector(
                api, this, loadedDialog, dialogId, linkState, messages, attachments, typingByPeer, dialog, searchResults,
            ),
        )
    }

    // While a note plays, the tick makes its position readable in composition.
    LaunchedEffect(activeVoiceKey.value) {
        // The loop ends once no note is active. The effect also restarts whenever the active key
        // changes.
        val tick = MediaTickIncrementer(mediaTick)
        while (activeVoiceKey.value != null) {
            delay(250)
            tick()
            if (previewPlaying.value) {
                previewPositionMs.value = runCatching { player.currentPosition.toLong() }.getOrDefault(0L)
            }
        }
    }

    // Queued sends always follow the server messages, so pending items sit at the bottom whatever
    // their time.
    val timeline: List<ChatTimelineItem> =
        messages.value.map { ChatTimelineItem.Message(it) } + queue.value.map { ChatTimelineItem.Queued(it) }
    // The "older" button is hidden during search, because the list then shows search results.
    val showOlder = hasMore.value && !searchActive.value
    // The scroll target changes only when the last item changes, not on edits further up the list.
    val lastKey = timeline.lastOrNull()?.key
    LaunchedEffect(lastKey, searchActive.value) {
        if (!searchActive.value && timeline.isNotEmpty()) {
            // The "older" item takes index 0 and shifts everything by one. With 5 timeline items
            // and the button shown, this scrolls to index 5.
            listState.scrollToItem(timeline.lastIndex + if (showOlder) 1 else 0)
        }
    }

    fun enqueue(send: QueuedSend) {
        // Removing any entry with the same id before appending moves a retried item to the end and
        // clears its failed flag. A repeated enqueue of one item therefore never duplicates it.
        queue.value = queue.value.filterNot { it.id == send.id } + send.copy(failed = false)
        // Each send runs in its own coroutine in the screen's scope, so several items can be
        // dispatched at once.
        scope.launch(
            block = QueuedSendDispatcher(
                send, api, dialog, error, queue, sending, uploading, lastSendAtMs, draft, lastUploadAtMs,
                pendingVoice, activeVoiceKey, messages, attachments,
            ),
        )
    }

    fun loadOlder() {
        val current = dialog.value ?: return
        // Ignores taps while a page is loading, so the same cursor is not requested twice.
        if (loadingOlder.value) return
        scope.launch {
            loadingOlder.value = true
            try {
                // Uses the cursor stored by the last page. The first load stores the first cursor.
                val page = api.messagesPage(current.id, PAGE_SIZE, nextCursor.value)
                // distinctBy drops messages already held, for example one that arrived over the
                // socket, and the merged list is sorted oldest first again.
                messages.value = (page.items + messages.value).distinctBy { it.id }.sortedBy { it.createdAt }
                hasMore.value = page.hasMore
                nextCursor.value = page.nextCursor
            } catch (e: Exception) {
                error.value = "Не удалось загрузить историю."
            } finally {
                loadingOlder.value = false
            }
        }
    }

    fun onDraftChange(value: String) {
        draft.value = value
        // The draft is updated even with no dialog loaded; only the typing signal needs one.
        val current = dialog.value ?: return
        // "Typing" goes out once per burst; the reset job sends its end after a pause.
        if (typingResetJob.value == null) api.sendTyping(current.id, true)
        // Each keystroke cancels the pending reset and starts a new one. Keys at 0 s, 1 s and 2 s
        // send true at 0 s and false at 5 s.
        typingResetJob.value?.cancel()
        typingResetJob.value = scope.launch {
            delay(TYPING_RESET_MS)
            api.sendTyping(current.id, false)
            // Cleared after sending false, so the next keystroke starts a new burst and sends true
            // again.
            typingResetJob.value = null
        }
    }

    fun sendText() {
        // Surrounding whitespace is not sent, and a blank draft sends nothing.
        val text = draft.value.trim()
        if (text.isEmpty()) return
        // Typing ends at once on send, not after the reset delay, and the pending reset is
        // dropped.
        dialog.value?.let { api.sendTyping(it.id, false) }
        typingResetJob.value?.cancel()
        typingResetJob.value = null
        // The draft is not cleared here. dispatch clears it when the trimmed draft still equals
        // this text.
        enqueue(QueuedSend(kind = "TEXT", text = text))
    }

    fun sendVoice() {
        val voice = pendingVoice.value ?: return
        // With the preview key already active, this call is a second tap on the playing note,
        // which stops playback before the file is read.
        if (activeVoiceKey.value == PREVIEW_VOICE_KEY) onPlayVoice(PREVIEW_VOICE_KEY, voice.file.absolutePath)
        scope.launch {
            val bytes = try {
                // The file is read off the main thread. On failure nothing is queued and the
                // pending voice stays for another try.
                withContext(Dispatchers.IO) { voice.file.readBytes() }
            } catch (e: Exception) {
                error.value = "Не удалось прочитать запись."
                return@launch
            }
            // voiceFile lets dispatch clear pendingVoice and delete the file only after a
            // successful send. Until then the preview row stays.
            enqueue(
                QueuedSend(
                    kind = "VOICE",
                    bytes = bytes,
                    fileName = voice.file.name,
                    mimeType = "audio/mp4",
                    durationMs = voice.durationMs,
                    voiceFile = voice.file,
                ),
            )
        }
    }

    fun cancelVoice() {
        val voice = pendingVoice.value ?: return
        // Stops the preview before its file is deleted.
        if (activeVoiceKey.value == PREVIEW_VOICE_KEY) onPlayVoice(PREVIEW_VOICE_KEY, voice.file.absolutePath)
        voice.file.delete()
        pendingVoice.value = null
    }

    fun startRecording() {
        try {
            recorder.start()
            // Set only after the recorder started. A failed start leaves the record button idle
            // and shows an error.
            recording.value = true
        } catch (e: Exception) {
            error.value = "Не удалось начать запись."
        }
    }

    // Called with the user's answer to the microphone permission request. Only a grant starts
    // recording.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else error.value = "Нет доступа к микрофону."
    }

    fun onRecordClick() {
        if (recording.value) {
            // A second tap stops recording. A failed stop yields null, so no pending voice
            // appears.
            recording.value = false
            pendingVoice.value = recorder.stop()
            return
        }
        // With the permission already granted, recording starts without the system dialog.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startRecording()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // The document is read off the main thread. Any failure, here or in enqueue, shows
                // the file error.
                val picked = withContext(Dispatchers.IO) { readDocument(context, uri) }
                enqueue(
                    QueuedSend(kind = "DOCUMENT", bytes = picked.bytes, fileName = picked.name, mimeType = picked.mime),
                )
            } catch (e: Exception) {
                error.value = "Не удалось прочитать файл."
            }
        }
    }

    fun runSearch() {
        val current = dialog.value ?: return
        val query = searchQuery.value.trim()
        // A blank query does nothing and keeps the previous results.
        if (query.isEmpty()) return
        scope.launch {
            searching.value = true
            try {
                // The new results replace the old ones; they are not merged.
                searchResults.value = api.searchMessages(current.id, query)
            } catch (e: Exception) {
                error.value = "Не удалось выполнить поиск."
            } finally {
                searching.value = false
            }
        }
    }

    // While searching with a non-blank query, only results are shown and queued sends are hidden.
    // With a blank query the normal timeline stays.
    val shown: List<ChatTimelineItem> =
        if (searchActive.value && searchQuery.value.isNotBlank()) {
            searchResults.value.map { ChatTimelineItem.Message(it) }
        } else {
            timeline
        }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // The back button appears only when the caller passed onBack.
                IconButton(onClick = onBack, content = ComposableSingletonsChatScreen.backIcon)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            ) {
                Text(
                    text = if (isManagerView) loadedDialog?.clientName ?: "Клиент" else "Чат с менеджером",
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The typing indicator replaces the link state while the peer types.
                Text(
                    text = if (typingByPeer.value) "печатает…" else linkLabel(linkState.value),
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Shown only in the manager view, once a dialog is loaded and a handler was given.
            if (isManagerView && onClientClick != null && loadedDialog != null) {
                IconButton(
                    onClick = { onClientClick(loadedDialog.clientId, loadedDialog.clientName) },
                    content = ComposableSingletonsChatScreen.clientOrdersIcon,
                )
            }
            // Toggling search in either direction clears the query and results, so reopening
            // starts empty.
            IconButton(onClick = {
                searchActive.value = !searchActive.value
                searchQuery.value = ""
                searchResults.value = emptyList()
            }) {
                Icon(
                    if (searchActive.value) Icons.Filled.Close else Icons.Filled.Search,
                    contentDescription = if (searchActive.value) "Закрыть поиск" else "Поиск",
                    tint = appColors.textSecondary,
                )
            }
            IconButton(onClick = {
                infoSection.value = ChatInfoSection.Menu
                showInfo.value = true
            }) {
                Icon(Icons.Outlined.Info, contentDescription = "Сведения", tint = appColors.textSecondary)
            }
        }

        if (searchActive.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    label = "Поиск по сообщениям",
                    modifier = Modifier.weight(1f),
                    onImeAction = { runSearch() },
                )
                IconButton(onClick = { runSearch() }) { SearchIcon(searching) }
            }
        }

        if (error.value.isNotEmpty()) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                // A retry is offered only while no dialog is loaded. Later errors can only be
                // dismissed.
                ErrorBanner(
                    errorMessage = error.value,
                    onDismiss = { error.value = "" },
                    onRetry = if (loadedDialog == null) ({ reloadKey.value += 1 }) else null,
                )
            }
        }

        // The spinner covers only the first load. A reload after a dialog is loaded keeps the list
        // on screen.
        if (loading.value && loadedDialog == null) {
            Column(modifier = Modifier.weight(1f)) { CenteredLoading() }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (showOlder) {
                    // Its fixed key "older" cannot match a message id shown in the list.
                    item(key = "older") {
                        TextButton(onClick = { loadOlder() }, enabled = !loadingOlder.value) {
                            Text("Показать более ранние", color = appColors.accent)
                        }
                    }
                }
                if (shown.isEmpty()) {
                    // EmptyChatContent receives the search state to pick its wording.
                    item(key = "empty") { EmptyChatContent(searchActive) }
                }
                items(
                    count = shown.size,
                    key = ChatScreenItemKey({ item: ChatTimelineItem -> item.key }, shown),
                    contentType = ChatScreenItemContentType(ChatScreenNullContentType, shown),
                ) { index ->
                    when (val item = shown[index]) {
                        is ChatTimelineItem.Message -> MessageBubble(
                            message = item.message,
                            mine = item.message.senderId == currentUserId,
                            playing = activeVoiceKey.value == item.message.id,
                            positionMs = if (activeVoiceKey.value == item.message.id) {
                                // Reading the tick here subscribes this item to it, so the
                                // position below is re-read every 250 ms while this note plays.
                                mediaTick.value
                                // currentPosition can throw in some player states, so 0 is shown
                                // then.
                                runCatching { player.currentPosition.toLong() }.getOrDefault(0L)
                            } else {
                                0L
                            },
                            onPlayVoice = onPlayVoice,
                            onOpenFile = PreviewUrlSetter(previewUrl),
                            onLongClick = MessageInfoSetter(isManagerView, item.message, messageInfo),
                        )
                        is ChatTimelineItem.Queued -> QueuedBubble(item.send, onRetry = { enqueue(item.send) })
                    }
                }
            }
        }

        // The composer is hidden during search.
        if (!searchActive.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val voice = pendingVoice.value
                if (voice != null) {
                    // The preview uses its local file path as the URL, which is how playVoice
                    // recognises it.
                    IconButton(onClick = { onPlayVoice(PREVIEW_VOICE_KEY, voice.file.absolutePath) }) {
                        ChatPlayStopIcon(previewPlaying.value)
                    }
                    // Shows position and length while the preview plays, otherwise the recorded
                    // length, for example "Голосовое · 1:05".
                    Text(
                        text = if (previewPlaying.value) {
                            "${formatDuration(previewPositionMs.value)} / ${formatDuration(previewDurationMs.value)}"
                        } else {
                            "Голосовое · ${formatDuration(voice.durationMs)}"
                        },
                        modifier = Modifier.weight(1f),
                        color = appColors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = { cancelVoice() }) { with(VoiceCancelLabel) { invoke() } }
                    // Disabled while a send is in flight, which limits repeat taps on the same
                    // note.
                    IconButton(onClick = { sendVoice() }, enabled = !sending.value) { SendIcon(sending) }
                } else {
                    IconButton(
                        onClick = { documentPicker.launch("*/*") },
                        enabled = loadedDialog != null && !uploading.value && !recording.value,
                    ) { AttachFileIcon(uploading, recording) }
                    AppTextField(
                        value = draft.value,
                        onValueChange = { onDraftChange(it) },
                        label = "Сообщение",
                        modifier = Modifier.weight(1f),
                        singleLine = false,
                        maxLines = 4,
                    )
                    // A blank draft shows the record button; any text switches it to send.
                    if (draft.value.isBlank()) {
                        IconButton(onClick = { onRecordClick() }, enabled = loadedDialog != null) { RecordIcon(recording) }
                    } else {
                        IconButton(onClick = { sendText() }, enabled = loadedDialog != null) { SendIcon(sending) }
                    }
                }
            }
        }
    }

    if (showInfo.value) {
        // Attachments are split by kind. Kinds other than these three appear in none of the lists.
        val photos = attachments.value.filter { it.attachment.kind == "IMAGE" }
        val documents = attachments.value.filter { it.attachment.kind == "DOCUMENT" }
        val voices = attachments.value.filter { it.attachment.kind == "VOICE" }
        val section = infoSection.value
        // Every sub-section returns to the menu rather than closing the dialog.
        val back = { infoSection.value = ChatInfoSection.Menu }
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = {
                TextButton(onClick = { showInfo.value = false }, content = ComposableSingletonsChatScreen.closeLabel)
            },
            dismissButton = if (section == ChatInfoSection.Menu) null else {
                {
                    TextButton(onClick = back) {
                        when (section) {
                            ChatInfoSection.Client -> with(ClientInfoBackLabel) { invoke() }
                            ChatInfoSection.Chat -> with(ChatInfoBackLabel) { invoke() }
                            else -> with(AttachmentsBackLabel) { invoke() }
                        }
                    }
                }
            },
            title = {
                when (section) {
                    ChatInfoSection.Menu -> ComposableSingletonsChatScreen.infoTitle()
                    ChatInfoSection.Client -> ClientInfoTitle()
                    ChatInfoSection.Chat -> ChatInfoTitle()
                    ChatInfoSection.Attachments -> AttachmentsTitle()
                }
            },
            text = {
                when (section) {
                    // The menu switches sections by writing infoSection, which recomposes this
                    // dialog with the new title and body.
                    ChatInfoSection.Menu -> ChatInfoSectionsContent(infoSection, photos, documents, voices).Content()
                    ChatInfoSection.Client -> Column {
                        InfoRow("Имя", loadedDialog?.clientName ?: "—")
                        // Blank or missing optional fields are skipped, and a divider goes before
                        // each field that is shown.
                        listOf(
                            "Телефон" to loadedDialog?.clientPhone,
                            "Email" to loadedDialog?.clientEmail,
                            "Компания" to loadedDialog?.companyName,
                            "Сайт" to loadedDialog?.siteUrl,
                            "ИНН" to loadedDialog?.inn,
                        ).forEach { (label, value) ->
                            if (!value.isNullOrBlank()) {
                                RowDivider()
                                InfoRow(label, value)
                            }
                        }
                    }
                    ChatInfoSection.Chat -> Column {
                        // A missing date shows "—" instead of a formatted time.
                        InfoRow("Создан", loadedDialog?.createdAt?.let(::formatDateTime) ?: "—")
                        RowDivider()
                        InfoRow("Последнее", loadedDialog?.lastMessageAt?.let(::formatDateTime) ?: "—")
                        RowDivider()
                        InfoRow("Связь", linkLabel(linkState.value))
                    }
                    ChatInfoSection.Attachments -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            with(PhotosLabelContent(photos)) { Content() }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            with(DocumentsLabelContent(documents)) { Content() }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) { ChatVoicesLabel(voices) }
                    }
                }
            },
        )
    }

    // Opened by a long press, which sets messageInfo. Clearing it closes the dialog.
    messageInfo.value?.let { info ->
        AlertDialog(
            onDismissRequest = { messageInfo.value = null },
            confirmButton = {
                TextButton(onClick = { messageInfo.value = null }) {
                    with(MessageInfoBackLabel) { invoke() }
                }
            },
            title = { Text("Сообщение") },
            text = {
                Column {
                    InfoRow("Отправлено", formatDateTime(info.createdAt))
                    RowDivider()
                    // The time is shown when the server gave one, otherwise the delivered flag as
                    // yes or no. The read row below works the same way.
                    InfoRow("Доставлено", info.deliveredAt?.let(::formatDateTime) ?: if (info.delivered) "да" else "нет")
                    RowDivider()
                    InfoRow("Прочитано", info.readAt?.let(::formatDateTime) ?: if (info.read) "да" else "нет")
                }
            },
        )
    }

    // A non-empty URL opens this dialog. Both buttons reset it to "", which closes it.
    if (previewUrl.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { previewUrl.value = "" },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { uriHandler.openUri(previewUrl.value) }
                    previewUrl.value = ""
                }) { Text("Открыть", color = appColors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { previewUrl.value = "" }, content = ComposableSingletonsChatScreen.closeLabel)
            },
            title = { Text("Вложение") },
            text = { Text(previewUrl.value, color = appColors.textSecondary) },
        )
    }
}

/**
 * Own messages align right on the accent colour; others align left on the surface colour.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: MessageDto,
    mine: Boolean,
    playing: Boolean,
    positionMs: Long,
    onPlayVoice: (String, String) -> Unit,
    onOpenFile: (String) -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .combinedClickable(onClick = {}, onLongClick = onLongClick),
            shape = RoundedCornerShape(14.dp),
            color = if (mine) appColors.accentContainer else appColors.surface,
            border = BorderStroke(1.dp, appColors.border),
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender name is shown only on others' messages, and only when not blank.
                if (!mine && !message.senderName.isNullOrBlank()) {
                    Text(message.senderName, color = appColors.accent, style = MaterialTheme.typography.labelSmall)
                }
                val url = message.attachment?.url
                // A kind other than these three gets no media row; only the text and time are
                // shown.
                when (message.kind) {
                    "VOICE" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        // A voice message with no attachment URL ignores taps.
                        IconButton(onClick = { if (url != null) onPlayVoice(message.id, url) }) {
                            ChatPlayStopIcon(playing)
                        }
                        // A missing duration shows as "0:00".
                        val duration = formatDuration(message.attachment?.durationMs ?: 0L)
                        Text(
                            text = if (playing) "${formatDuration(positionMs)} / $duration" else duration,
                            color = appColors.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    "DOCUMENT" -> Row(
                        modifier = Modifier.clickable { if (url != null) onOpenFile(url) },
                        verticalAlignment = Alignment.CenterVertically,
                        content = ComposableSingletonsChatScreen.documentRow,
                    )
                    "IMAGE" -> Row(
                        modifier = Modifier.clickable { if (url != null) onOpenFile(url) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Image, contentDescription = null, tint = appColors.accent)
                        Spacer(Modifier.width(10.dp))
                        Text("Фото", color = appColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                if (!message.text.isNullOrBlank()) {
                    Text(message.text, color = appColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(formatDateTime(message.createdAt), color = appColors.textMuted, style = MaterialTheme.typography.labelSmall)
                    if (mine) {
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            imageVector = if (message.read || message.delivered) Icons.Filled.DoneAll else Icons.Filled.Done,
                            contentDescription = when {
                                message.read -> "Прочитано"
                                message.delivered -> "Доставлено"
                                else -> "Отправлено"
                            },
                            modifier = Modifier.size(14.dp),
                            tint = if (message.read) appColors.accent else appColors.textMuted,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A send not yet confirmed by the server. It is always aligned as the user's own and has a red
 * border once it failed.
 */
@Composable
private fun QueuedBubble(send: QueuedSend, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(14.dp),
            color = appColors.accentContainer,
            border = BorderStroke(1.dp, if (send.failed) appColors.danger else appColors.border),
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(
                    text = send.text ?: send.fileName ?: if (send.kind == "VOICE") "Голосовое сообщение" else "Вложение",
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only a failed item offers a retry. Others show "Отправка…" until dispatch
                // removes them or marks them failed.
                if (send.failed) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Не отправлено", color = appColors.danger, style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = onRetry) { Text("Повторить", color = appColors.accent) }
                    }
                } else {
                    Text("Отправка…", color = appColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Any state other than "ONLINE" or "CONNECTING" reads "нет соединения".
 */
private fun linkLabel(state: String): String = when (state) {
    "ONLINE" -> "на связи"
    "CONNECTING" -> "подключение…"
    else -> "нет соединения"
}

/** 65_000 ms reads "1:05". */
private fun formatDuration(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1_000 % 60)
