package com.prinevio.mobile.ui

import java.io.File

/** 음성 녹음 결과 — 파일과 재생 길이(밀리초). */
data class RecordedVoice(val file: File, val durationMs: Long)
