/*
 * Starts rejecting a food license locally, with no network call. It prefills a default reason and
 * stores the "food" tag with the license id as the rejection target.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.data.AdminFoodLicense
import kotlin.Pair

/** 管理端食品许可证审核：驳回食品许可证 -> 预填驳回原因并记下驳回目标。 */
internal class RejectFoodLicenseAction(
        private val license: AdminFoodLicense,
        private val rejectReason: MutableState<String>,
        private val rejectTarget: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rejectReason.value = "证照信息不完整"
        rejectTarget.value = "food" to license.id
    }
}
