package com.prinevio.mobile.ui

import com.prinevio.shared.api.AttachmentDto
import java.io.File
import java.util.UUID

/**
 * 전송 대기 중인 채팅 메시지. 전송에 실패하면 failed로 표시된다.
 */
internal data class QueuedSend(
    val id: String = UUID.randomUUID().toString(),
    val kind: String,
    val text: String? = null,
    // 첨부 정보.
    val attachment: AttachmentDto? = null,
    // 보낼 파일 내용과 정보(바이트·이름·MIME·길이).
    val bytes: ByteArray? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val durationMs: Long? = null,
    // 녹음한 음성 파일.
    val voiceFile: java.io.File? = null,
    val failed: Boolean = false,
)
