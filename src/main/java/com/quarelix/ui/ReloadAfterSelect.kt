/*
 * Increments the shared reload count; observers of its value recompose.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal class ReloadAfterSelect(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        reload.value++
    }
}
