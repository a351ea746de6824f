/*
 * Draws the order list's header row: a bold title, then an export button that starts a CSV export
 * in the given coroutine scope. The shared exporting flag is set before the coroutine launches.
 * While the flag stays true, the button is disabled and shows its in-progress label.
 */
package com.quarelix.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Header row of the store order list with the CSV export action.
internal class StoreOrderHeader(private val scope: CoroutineScope, private val model: AppViewModel, private val context: Context, private val exporting: MutableState<Boolean>, private val selectedStore: MutableState<String?>) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("店铺订单", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all leftover width, which pushes the export button to the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            // The flag is set synchronously in the click, before the launch. This disables the
            // button on the next recomposition and guards against repeated taps starting parallel
            // exports.
            TextButton(onClick = { exporting.value = true; scope.launch { exportCsv(model, context, selectedStore, exporting) } }, enabled = !exporting.value) { Text(if (exporting.value) "导出中…" else "导出 CSV", fontSize = 12.sp) }
        }
    }
}
