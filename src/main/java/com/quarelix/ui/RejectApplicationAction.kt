/*
 * Starts rejecting an application without calling the API. It prefills a default reason and
 * records which item the rejection targets.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.data.AdminApplication
import kotlin.Pair

/** 管理端入驻审核：驳回入驻申请 -> 预填驳回原因并记下驳回目标。 */
internal class RejectApplicationAction(
        private val application: AdminApplication,
        private val rejectReason: MutableState<String>,
        private val rejectTarget: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rejectReason.value = "资料不符合要求"
        // The "app" tag separates this target from the food and product ones.
        rejectTarget.value = "app" to application.id
    }
}
