package com.quarelix.ui.update

/**
 * type is a plain string and no values are checked here.
 */
data class UpdateNote(val type: String, val text: String)
