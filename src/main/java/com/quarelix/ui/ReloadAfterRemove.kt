/*
 * Adds one to reload so composables reading it recompose.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal class ReloadAfterRemove(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        reload.value++
    }
}
