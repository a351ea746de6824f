/*
 * On disposal, tells the view model that the tracked view has ended, passing its entry time.
 */
package com.quarelix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal class StorePageAnalyticsEffect(
    private val vm: AppViewModel,
    private val viewEventId: MutableState<String>,
    private val enteredAt: Long
) : DisposableEffectResult {
    /**
     * Reads the event id when disposed, not when built, so later state changes are seen.
     */
    override fun dispose() = vm.analyticsEnd(viewEventId.value, enteredAt)
}
