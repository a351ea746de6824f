package com.quarelix.data

/** 版本信息 */
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long = 0,
    val notes: List<UpdateNoteItem> = emptyList(),
    val force: Boolean = false,
    val minSupported: Int = 0,
    val publishedAt: String = "",
    val sha256: String = ""
)
