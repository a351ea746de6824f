/*
 * Bumps the reload counter by one; readers of it recompose.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal class ReloadAfterQuantity(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        reload.value++
    }
}
