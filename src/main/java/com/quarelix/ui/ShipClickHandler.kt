package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShipClickHandler(private val order: MerchantOrder, private val scope: CoroutineScope, private val busyId: MutableState<String?>, private val model: AppViewModel, private val reload: MutableState<Int>) : (() -> Unit) {
    override fun invoke() {
        // Set before launching so the label changes at once. Only one id is held, so a click on
        // another order replaces it.
        busyId.value = order.id
        scope.launch {
            try {
                model.api.ship(order.id)
                model.show("已发货")
                // Bumped only after a successful ship, so a failure does not trigger a reload.
                reload.value = reload.value + 1
            } catch (e: Exception) {
                model.show(e.message ?: "发货失败")
            } finally {
                // Runs on success and failure alike, so the button never stays in its busy state;
                // a later click on another order keeps its own busy id.
                if (busyId.value == order.id) busyId.value = null
            }
        }
    }
}
