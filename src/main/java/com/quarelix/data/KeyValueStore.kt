package com.quarelix.data

// Key-value store for small string values.
interface KeyValueStore {
    /**
     * Nullable return: callers must handle a key with no value.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
