/*
 * Wraps the update dialog's state-specific body in a full-width glass card with 26dp horizontal
 * padding, aligned top-start. Although it runs as an extension on AnimatedVisibilityScope, it
 * reads nothing from that scope and passes its state, blocking flag, haptic handle, update center
 * and dismiss callback unchanged to UpdateDialogCardContent.
 */
package com.quarelix.ui.update

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

/** Hosts the glass card, including the haptic and state-specific body branches. */
internal class UpdateDialogVisibleContent(
    private val palette: GlassPalette,
    private val state: UpdateState,
    private val forceBlocking: Boolean,
    private val haptic: HapticFeedback,
    private val center: UpdateCenter,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            GlassCard(palette = palette, modifier = Modifier.fillMaxWidth()) {
                // with(...) puts the card-body object in scope so its member extension invoke runs
                // on the ColumnScope that GlassCard's content lambda supplies.
                with(UpdateDialogCardContent(state, forceBlocking, palette, haptic, center, onDismiss)) {
                    invoke()
                }
            }
        }
    }
}
