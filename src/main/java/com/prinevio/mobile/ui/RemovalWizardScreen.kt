package com.prinevio.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient

private suspend fun uploadPickedDocument(
    context: Context,
    uri: Uri,
    api: ApiClient,
    uploading: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<RemovalDraft>,
) {
    uploading.value = true
    error.value = null
    try {
        val (bytes, fileName, mime) = readDocument(context, uri)
        // 20 * 1024 * 1024 = 20,971,520 bytes. The whole file is read into memory before this
        // check.
        if (bytes.size > 20 * 1024 * 1024) {
            error.value = "Файл больше 20 МБ. Приложите документ меньшего размера."
            return
        }
        val dto = api.uploadMedia(bytes, fileName, mime, "DOCUMENT")
        draft.value = draft.value.copy(documents = draft.value.documents + dto)
    } catch (e: Throwable) {
        error.value = "Не удалось приложить документ. Попробуйте ещё раз."
    } finally {
        // Runs after the early size return and after failures too, so the uploading flag never
        // stays set.
        uploading.value = false
    }
}
