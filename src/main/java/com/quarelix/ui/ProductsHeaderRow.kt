/*
 * Lazy-list header that shows the count of non-archived products and a button that flips the
 * shared show-archived flag, which the caller owns.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.quarelix.data.MerchantProduct
import com.quarelix.ui.theme.CG

internal class ProductsHeaderRow(
    val products: MutableState<List<MerchantProduct>>,
    val showArchived: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val products by products
        var showArchived by showArchived
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Archived products are left out of the count
            val activeCount = products.count { it.reviewStatus != "archived" }
            // Three products with one whose reviewStatus is "archived" give a count of 2, whatever
            // the toggle is set to.
            Text("我的商品（$activeCount）", color = CG.sub, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { showArchived = !showArchived }) {
                // The label gets the state object itself, not the value read above, so it reads
                // the flag on its own.
                with(ArchivedToggleLabel(this@ProductsHeaderRow.showArchived)) { Content() }
            }
        }
    }
}
