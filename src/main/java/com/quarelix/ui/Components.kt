/*
 * Shared Compose pieces for the shop screens: price formatting and display, tags, cover boxes,
 * grid and row product cards, empty and loading states, buttons, info rows and a divider. The
 * product cards are built from the smaller pieces here. RowItemCard uses CoverBox, and both cards
 * use PriceText, which formats through money. Each cover-showing composable reads
 * localAppViewModel. When a ViewModel is present it hands a key to CoverImage, and otherwise it
 * prints the cover string, or an emoji when that string is blank. Colours and glass fills come
 * from CG and Glass.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.data.Product
import com.quarelix.localAppViewModel
import com.quarelix.ui.theme.CG
import com.quarelix.ui.theme.Glass

// 价格格式化：整数不带小数，否则保留两位
fun money(v: Double): String {
    // Rounds to cents first. Math.round gives a Long, and dividing by 100.0 turns it back into a
    // Double. For example, 19.999 becomes 1999.9, then 2000, then 20.0.
    val rounded = (Math.round(v * 100)) / 100.0
    // A whole value prints with no decimals, so 20.0 shows as "20". Any other value gets exactly
    // two decimals, so 9.5 shows as "9.50".
    return if (rounded == Math.floor(rounded)) "${rounded.toInt()}" else "%.2f".format(rounded)
}

/**
 * Shows a red ¥ and price, followed by a struck-through original price. The big flag switches
 * every font size and padding between the two size sets.
 */
@Composable
fun PriceText(price: Double, origin: Double? = null, big: Boolean = false) {
    Row(verticalAlignment = Alignment.Bottom) {
        // The row aligns children at the bottom, so this padding lifts the smaller ¥ sign above
        // the bottom edge of the larger number.
        Text("¥", color = CG.red, fontSize = if (big) 14.sp else 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = if (big) 3.dp else 1.dp))
        Text(money(price), color = CG.red, fontSize = if (big) 24.sp else 17.sp, fontWeight = FontWeight.Bold)
        // The original price appears only when it is above the sale price. If origin is 99 and
        // price is 99, nothing is drawn.
        if (origin != null && origin > price) {
            Spacer(Modifier.width(4.dp))
            Text("¥${money(origin)}", color = CG.sub, fontSize = if (big) 12.sp else 10.sp, textDecoration = TextDecoration.LineThrough, modifier = Modifier.padding(bottom = 2.dp))
        }
    }
}

// 标签（浅色底小标签）
@Composable
fun SoftTag(text: String, color: Color = CG.blue) {
    // The background is the text colour at 10% alpha, so a single colour parameter tints both the
    // text and the chip.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

// 封面块：有 ViewModel 时加载封面图（优先缩略图），否则显示封面文字，空时用 emoji 兜底
@Composable
fun CoverBox(cover: String, size: Dp, corner: Dp = 12.dp, accent: Color = CG.blueSoft, coverThumb: String = "", thumbInline: String = "") {
    // This is null when no ViewModel is provided. In that case only text is drawn and no image is
    // loaded.
    val vm = localAppViewModel.current
    // A blank coverThumb falls back to the full cover key.
    val thumbKey = coverThumb.ifBlank { cover }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(accent, CG.surface))),
        contentAlignment = Alignment.Center,
    ) {
        if (vm != null) {
            // The size hint is 42% of the box, truncated to an Int. An 84dp box passes 35 (84 ×
            // 0.42 = 35.28).
            CoverImage(thumbKey, vm, Modifier.fillMaxSize(), dataUrl = thumbInline, size = (size.value * 0.42f).toInt())
        } else {
            // The fallback uses the same 42% ratio as a font size, so the text scales with the
            // box.
            Text(cover.ifBlank { "🛍️" }, fontSize = (size.value * 0.42f).sp)
        }
    }
}

// 区块标题（标题 / 副标题 / 动作）
@Composable
fun SectionHeader(title: String, sub: String? = null, action: String? = null, onAction: () -> Unit = {}) {
    // Lays out the title, an optional subtitle and an optional action link on one row.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = CG.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (sub != null) { Spacer(Modifier.width(6.dp)); Text(sub, color = CG.sub, fontSize = 11.sp) }
        // This weighted spacer pushes the action text to the far end of the row.
        Spacer(Modifier.weight(1f))
        // A tap target exists only when action is non-null. The default onAction does nothing.
        if (action != null) Text(action, color = CG.sub, fontSize = 12.sp, modifier = Modifier.clickable { onAction() })
    }
}

// 商品网格卡（玻璃卡）
@Composable
fun ProductCard(p: Product, width: Dp? = 160.dp, onClick: () -> Unit) {
    // A null width makes the card fill its parent, for flexible grids. Otherwise the card has a
    // fixed width, 160dp by default.
    val mod = if (width != null) Modifier.width(width) else Modifier.fillMaxWidth()
    val vm = localAppViewModel.current
    // The shadow comes before the clip, so it is drawn outside the rounded shape. The clickable
    // comes after the clip, so the press indication stays inside the corners.
    Box(
        modifier = mod
            .shadow(elevation = 12.dp, shape = RoundedCornerShape(22.dp), ambientColor = Color(0x14142650), spotColor = Color(0x14142650))
            .clip(RoundedCornerShape(22.dp))
            .background(Glass.glassFill)
            .border(1.dp, Glass.glassLine, RoundedCornerShape(22.dp))
            .clickable { onClick() },
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.fillMaxWidth().height(132.dp).background(CG.blueSoft), contentAlignment = Alignment.Center) {
                if (vm != null) {
                    // The thumbnail is preferred over the full cover. The fixed size hint 46
                    // matches the 46.sp emoji fallback below.
                    CoverImage(p.coverThumb.ifBlank { p.cover }, vm, Modifier.fillMaxSize(), dataUrl = p.thumbInline, size = 46)
                } else {
                    Text(p.cover.ifBlank { "🛍️" }, fontSize = 46.sp)
                }
                // The whole tags string is shown as one red badge. Because the badge is inside the
                // cover Box, it overlaps the image at the top-left.
                if (p.tags.isNotBlank()) {
                    Box(modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                        Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(CG.red).padding(horizontal = 6.dp, vertical = 2.dp)) {
                            Text(p.tags, color = Color.White, fontSize = 10.sp)
                        }
                    }
                }
            }
            Column(modifier = Modifier.padding(11.dp)) {
                // The title and subtitle are each limited to one ellipsised line, so every card
                // keeps the same height.
                Text(p.title, color = CG.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(p.subtitle, color = CG.sub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PriceText(p.price, p.originPrice)
                    Spacer(Modifier.weight(1f))
                    Text("已售${p.sales}", color = CG.sub, fontSize = 9.sp)
                }
            }
        }
    }
}

// 商品行卡
@Composable
fun RowItemCard(p: Product, onClick: () -> Unit) {
    // A horizontal product card with an 84dp cover on the left and details on the right. It uses
    // the same shadow, clip, border and click order as ProductCard.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(20.dp), ambientColor = Color(0x12142650), spotColor = Color(0x12142650))
            .clip(RoundedCornerShape(20.dp))
            .background(Glass.glassFill)
            .border(1.dp, Glass.glassLine, RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Going through CoverBox gives this cover the 42% size rule, which is 35 here, plus the
        // thumbnail-first key.
        CoverBox(cover = p.cover, size = 84.dp, coverThumb = p.coverThumb, thumbInline = p.thumbInline)
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the width left after the cover, which the
        // single-line ellipsis depends on.
        Column(modifier = Modifier.weight(1f)) {
            Text(p.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(p.subtitle, color = CG.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                // With blank tags, only the spacer remains, so the rating still sits at the right
                // edge.
                if (p.tags.isNotBlank()) SoftTag(p.tags)
                Spacer(Modifier.weight(1f))
                Text("⭐ ${p.rating}", color = CG.sub, fontSize = 10.sp)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                PriceText(p.price, p.originPrice)
                Spacer(Modifier.weight(1f))
                Text("已售 ${p.sales}", color = CG.sub, fontSize = 10.sp)
            }
        }
    }
}

// 空状态
@Composable
fun EmptyView(text: String) {
    // Centred placeholder for empty lists, with 64dp of vertical space above and below.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🗂️", fontSize = 44.sp)
        Spacer(Modifier.height(10.dp))
        Text(text, color = CG.sub, fontSize = 13.sp)
    }
}

@Composable
fun LoadingView() {
    // A small 26dp spinner centred in a full-width box.
    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(26.dp), color = CG.blue, strokeWidth = 2.dp)
    }
}

// 主按钮（品牌色底，禁用时为禁用色且无阴影）
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the button drops its shadow, switches to the solid disabled colour and
    // ignores taps, so onClick never runs.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .shadow(elevation = if (enabled) 14.dp else 0.dp, shape = RoundedCornerShape(25.dp), ambientColor = Color(0x4D3B6CFF), spotColor = Color(0x4D3B6CFF))
            .clip(RoundedCornerShape(25.dp))
            .background(if (enabled) Glass.brand() else SolidColor(CG.disabled))
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

// 次按钮（玻璃/浅底）
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // Secondary full-width pill with a strong glass fill, a border and blue text, matching
    // PrimaryButton's 50dp height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(Glass.glassFillStrong)
            .border(1.dp, Glass.glassLine, RoundedCornerShape(25.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = CG.blue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// 信息行（左灰右文 / 金额变色）
@Composable
fun StatRow(label: String, value: String, valueColor: Color = CG.text) {
    // The label is on the left and the value is on the right. valueColor lets amounts stand out.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CG.sub, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun DividerLine() {
    // A 0.6dp full-width hairline drawn as a coloured box.
    Box(modifier = Modifier.fillMaxWidth().height(0.6.dp).background(CG.line))
}

// 图标按钮
@Composable
fun IconBtn(icon: ImageVector, tint: Color = CG.sub, onClick: () -> Unit) {
    // A 22dp icon inside a 36dp touch area. The content description is null.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) { Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp)) }
}

// 商品小图（有封面时加载封面）
@Composable
fun ProductImage(modifier: Modifier, cover: String = "") {
    // Unlike CoverBox, this passes cover straight to CoverImage with no thumbnail or inline data.
    // The caller's modifier decides the size.
    val vm = localAppViewModel.current
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(CG.blueSoft), contentAlignment = Alignment.Center) {
        if (vm != null) CoverImage(cover, vm, Modifier.fillMaxSize()) else Text(cover.ifBlank { "🛍️" }, fontSize = 20.sp)
    }
}

// 页面底部操作栏
@Composable
fun BottomBar(content: @Composable RowScope.() -> Unit) {
    // Content runs in RowScope, so callers can use weight inside the bar. The bar supplies the
    // surface background and padding.
    Row(
        modifier = Modifier.fillMaxWidth().background(CG.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// 无水波纹点击
@Composable
fun Modifier.noRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)

// 小节标题
@Composable
fun SectionTitle(text: String) {
    // A bold 15sp heading with the same 16dp side inset as SectionHeader.
    Text(text, color = CG.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}
