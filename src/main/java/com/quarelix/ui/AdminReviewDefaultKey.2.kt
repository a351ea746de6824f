package com.quarelix.ui

/**
 * Returns null for any argument, so every item gets no key.
 */
private val adminReviewDefaultKey = { _: Any? -> null }
