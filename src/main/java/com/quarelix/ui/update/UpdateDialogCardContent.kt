package com.quarelix.ui.update

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Body of the glass card, with one branch per update state. */
internal class UpdateDialogCardContent(
    private val state: UpdateState,
    private val forceBlocking: Boolean,
    private val palette: GlassPalette,
    private val haptic: HapticFeedback,
    private val center: UpdateCenter,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // state is a private val, so each branch smart-casts it; any state not listed falls to
        // CheckingContent.
        when (state) {
            is UpdateState.Available -> {
                // Blocking if either the sticky UI flag or the state's own
                // force flag is set.
                val blocking = forceBlocking || state.force
                // Identity-stable per (haptic, center, state).
                val onDownload = remember(haptic, center, state) {
                    {
                        // Haptic fires before the download call, so feedback comes on tap.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Keying remember on state means a new Available version rebuilds this
                        // lambda, so it never downloads a stale version.
                        center.download(state.version)
                    }
                }
                // Gets the combined blocking flag, not the raw forceBlocking.
                AvailableContent(
                    version = state.version,
                    forced = blocking,
                    palette = palette,
                    onUpdate = onDownload,
                    onLater = onDismiss,
                )
            }
            is UpdateState.Downloading ->
                DownloadingContent(state, palette, center)
            is UpdateState.Ready ->
                ReadyContent(state, palette, center, onDismiss)
            is UpdateState.Failed -> {
                // remember: identity-stable lambda so a Failed-state recomposition
                // does not rebuild it.
                val onRetry = remember(center) { { center.check() } }
                // Retry calls check(), not download(), so it carries nothing from the failed
                // attempt.
                FailedContent(state.message, palette, onRetry.takeIf { state.retryable })
            }
            is UpdateState.Latest ->
                LatestContent(palette, onDismiss)
            else ->
                CheckingContent(palette)
        }
    }
}
