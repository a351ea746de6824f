package com.quarelix.ui

import kotlinx.coroutines.CancellationException

/**
 * runCatching for a load inside an effect that restarts: a load cancelled by the restart stops
 * there instead of reporting its cancellation as a failure over the state of the load that
 * replaced it.
 */
internal inline fun <T> loadCatching(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) throw it }
