/*
 * Draws each merchant product as a lazy-list card with its cover, title, a price, stock and sales
 * line, a status tag, and action buttons beneath. The click handlers are built per product: edit
 * and delete receive only the product and the editing or deleteTarget state, while restore and
 * toggle also receive the scope, view model and reload counter. Both the tag and the right-hand
 * button are chosen from reviewStatus.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantProduct
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.CoroutineScope

// One card per merchant product, with edit/delete and status actions.
internal fun LazyListScope.MerchantProductList(
    items: List<MerchantProduct>,
    vm: AppViewModel,
    scope: CoroutineScope,
    editing: MutableState<MerchantProduct?>,
    deleteTarget: MutableState<MerchantProduct?>,
    reload: MutableState<Int>
) {
    // No key is given, so each card is tracked by its position in the list.
    items(items) { p ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(
            CG.surface).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CoverImage(p.cover, vm, Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)), size = 22)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Only the price goes through money(); stock and sales are shown as they are.
                    Text("¥${money(p.price)} · 库存 ${p.stock} · 已售 ${p.sales}",
                        color = CG.sub, fontSize = 11.sp)
                }
                // reviewStatus takes precedence; status is read only for other values, so
                // "approved" with status "on" shows a green 在售, and any other status shows 已下架.
                when (p.reviewStatus) {
                    "reviewing" -> SoftTag("审核中", CG.orange)
                    "rejected" -> SoftTag("未通过", CG.red)
                    "archived" -> SoftTag("已归档", CG.sub)
                    else -> SoftTag(if (p.status == "on") "在售" else "已下架",
                        if (p.status == "on") CG.green else CG.sub)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = EditProductAction(p, editing)) { Text("编辑", fontSize = 12.sp) }
                TextButton(onClick = DeleteProductAction(p, deleteTarget)) { Text("删除", fontSize = 12.sp,
                    color = CG.red) }
                // The weighted spacer pushes the status button to the right end of the row.
                Spacer(Modifier.weight(1f))
                // Only "archived" and "approved" get a button here; "reviewing", "rejected" and
                // any other value leave the right side empty.
                when (p.reviewStatus) {
                    "archived" -> TextButton(onClick = RestoreProductAction(scope, vm, p, reload)) { Text("申请重新上架", fontSize = 12.sp) }
                    "approved" -> TextButton(onClick = ToggleProductStatusAction(scope, vm, p, reload)) {
                        // Label runs with the label object built from p as its receiver.
                        with(MerchantProductStatusLabel(p)) { Label() }
                    }
                }
            }
        }
    }
}
