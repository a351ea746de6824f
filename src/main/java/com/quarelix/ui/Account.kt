/*
 * Immutable record pairing a username and role with a permanentKey string, compared by value.
 */
package com.quarelix.ui

internal data class Account(val username: String, val role: String, val permanentKey: String)
