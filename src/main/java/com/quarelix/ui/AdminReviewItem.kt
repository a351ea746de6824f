/*
 * Draws one card in the admin review list for the food license at the given index, showing store
 * and category, licence number and expiry, then approve and reject buttons. The caller owns the
 * coroutine scope, view model and three mutable states, and the card only passes them into the two
 * action objects it uses as click handlers.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.AdminFoodLicense
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.CoroutineScope

// 营业执照审核列表项
@Composable
internal fun AdminReviewItem(
    lazyItemScope: LazyItemScope,
    index: Int,
    items: List<AdminFoodLicense>,
    scope: CoroutineScope,
    vm: AppViewModel,
    reloadDelegate: MutableState<Int>,
    rejectReason: MutableState<String>,
    rejectTarget: MutableState<Pair<String, String>?>,
) {
    // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val c = items[index]
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(CG.surface).padding(14.dp)
    ) {
        Text("${c.storeName} · ${categoryCn(c.category)}", fontSize = 14.sp,
            fontWeight = FontWeight.Medium)
        // take(10) keeps at most the first ten characters of expireAt, so a shorter string is
        // shown whole.
        Text("编号 ${c.licenseNo} · 有效期至 ${c.expireAt.take(10)}",
            color = CG.sub, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The approve handler is built from the scope, view model, this license and the reload
            // counter shared with the caller.
            TextButton(onClick = ApproveFoodLicenseAction(scope, vm, c, reloadDelegate)) { Text("通过") }
            // The weighted spacer takes the leftover row width, which pushes the reject button to
            // the far end.
            Spacer(Modifier.weight(1f))
            // The reject handler gets only this license and the caller's reject-reason and
            // reject-target states.
            Button(onClick = RejectFoodLicenseAction(c, rejectReason, rejectTarget), Modifier.height(34.dp),
                shape = RoundedCornerShape(18.dp)) { Text("驳回", fontSize = 12.sp) }
        }
    }
}
