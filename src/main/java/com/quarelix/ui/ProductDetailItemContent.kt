/*
 * Renders a product's detail section as a lazy list item. It is a surface-coloured column with a
 * heading, a description built from the product title and its store, and a fixed service-guarantee
 * block.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.data.Product
import com.quarelix.ui.theme.CG

internal class ProductDetailItemContent(private val product: Product) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The padding before the background leaves an 8dp uncoloured gap above the section, and
        // the padding after it insets the content by 16dp inside the coloured area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .background(CG.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("商品详情", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // Uses a fixed store label when the product's store, or that store's name, is null.
            Text(
                "「${product.title}」由 ${product.store?.name ?: "校园店铺"} 提供。支持校园自提与商家配送，下单后 60 分钟内完成支付，商家 48 小时内接单、72 小时内发货。",
                color = CG.sub,
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(10.dp))
            Text("服务保障", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The bullet lines are one string split by newline characters, so they wrap as a
            // single text block.
            Text(
                "· 青禾实验中学校内配送\n· 确认收货后 15 天内可申请售后\n· 退款统一退回校园钱包",
                color = CG.sub,
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
        }
    }
}
