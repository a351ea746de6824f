/*
 * Models the update flow as a closed set of states, so a `when` over UpdateState can cover the
 * idle, checking, up-to-date, available, downloading, ready and failed cases.
 */
package com.quarelix.ui.update

import com.quarelix.data.AppVersion

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Latest(val current: AppVersion?) : UpdateState
    data class Available(val version: AppVersion, val force: Boolean) : UpdateState
    data class Downloading(
        val version: AppVersion,
        val progress: Float,
        val downloaded: Long,
        val total: Long,
        val speed: Long,
        val paused: Boolean,
    ) : UpdateState
    data class Ready(val version: AppVersion, val path: String, val size: Long) : UpdateState
    /**
     * Defaults treat a failure as retryable and not tied to any version.
     */
    data class Failed(
        val message: String,
        val retryable: Boolean = true,
        val version: AppVersion? = null,
    ) : UpdateState
}
