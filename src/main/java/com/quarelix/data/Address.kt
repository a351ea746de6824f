/*
 * Immutable address record; every field has a default, so Address() needs no arguments.
 */
package com.quarelix.data

data class Address(
    val id: String = "", val name: String = "", val phone: String = "",
    val dorm: String = "", val detail: String = "", val isDefault: Boolean = false
)
