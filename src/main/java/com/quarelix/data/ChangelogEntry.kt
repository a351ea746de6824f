package com.quarelix.data

/**
 * Version and date are plain strings; nothing here parses or orders them.
 */
data class ChangelogEntry(val version: String, val date: String, val title: String, val items: List<String>)
