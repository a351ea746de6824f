/*
 * Pairs a type string with its text; any string is accepted as type.
 */
package com.quarelix.data

data class UpdateNoteItem(
    val type: String,
    val text: String
)
