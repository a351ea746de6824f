/*
 * Draws the checkout address card as a lazy list item: a rounded surface column that sets
 * showAddrDialog to true when tapped. It shows an add-address prompt when addrState holds null,
 * and otherwise the address's name, phone, dorm and detail.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.data.Address
import com.quarelix.ui.theme.CG

internal class CheckoutAddressItem(
    private val showAddrDialog: MutableState<Boolean>,
    private val addrState: MutableState<Address?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // clip comes before background so the fill is rounded, and because clickable follows
        // padding, only the area inside the 14dp padding responds to taps.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(CG.surface)
                .padding(14.dp)
                .clickable {
                    showAddrDialog.value = true
                },
        ) {
            // Reading addrState.value during composition subscribes this card, so storing a new
            // address recomposes it.
            val addr = addrState.value
            if (addr == null) {
                Text("+ 添加收货地址", color = CG.blue, fontSize = 14.sp)
            } else {
                Text(
                    "${addr.name}  ${addr.phone}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${addr.dorm} ${addr.detail}",
                    color = CG.sub,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
