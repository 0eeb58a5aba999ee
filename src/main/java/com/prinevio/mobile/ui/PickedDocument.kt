package com.prinevio.mobile.ui

/**
 * 채팅 첨부용으로 고른 문서 — 파일 내용(바이트), 이름, MIME 타입.
 */
internal data class PickedDocument(val bytes: ByteArray, val name: String, val mime: String)
