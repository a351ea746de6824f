package com.quarelix.data

/**
 * Version and date are plain strings; nothing here parses or orders them. current marks the
 * version the server is running (badge 最新).
 */
data class ChangelogEntry(val version: String, val date: String, val title: String, val items: List<String>, val current: Boolean = false)
