/*
 * A function object that, when invoked, marks its store as the selected one.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal class StoreSelectAction(
    private val store: AdminStore,
    private val selected: MutableState<AdminStore?>
) : () -> Unit {
    override fun invoke() {
        selected.value = store
    }
}
