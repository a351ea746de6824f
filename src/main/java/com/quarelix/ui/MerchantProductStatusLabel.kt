/*
 * Picks a 12sp label from the product status: "下架" only when status equals "on", and "上架" for any
 * other value.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quarelix.data.MerchantProduct

internal class MerchantProductStatusLabel(private val product: MerchantProduct) {
  @Composable
  fun RowScope.Label() = Text(if (product.status == "on") "下架" else "上架", fontSize = 12.sp)
}
