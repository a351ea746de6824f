/*
 * Shows a points screen: it fetches a PointsInfo through vm.api.points() in a LaunchedEffect keyed
 * on a retry counter. It then shows a loading view, an error with a reload button, an empty
 * message, or a LazyColumn of header, check-in, rules and transaction items. The info, retry and
 * checking states are passed as MutableState objects into CheckinCardItem, so that item can change
 * the shown data or start a refetch. The remaining composables draw the header card, the rules
 * text and one transaction row, with helpers that format the time and map type codes to labels.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarelix.AppViewModel
import com.quarelix.data.PointTxn
import com.quarelix.data.PointsInfo
import com.quarelix.ui.theme.CG

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter


// ════════════════════════════════════════════════
//  积分页
// ════════════════════════════════════════════════
@Composable
fun PointsScreen(vm: AppViewModel) {
    // Kept as a MutableState object rather than only a delegate so it can be handed to
    // CheckinCardItem, which can then replace the displayed info.
    val infoState = remember { mutableStateOf<PointsInfo?>(null) }
    var info by infoState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while a check-in request is in flight (CheckinCardItem disables its button).
    val checking = remember { mutableStateOf(false) }
    // Also passed on as an object; incrementing retry from anywhere changes the LaunchedEffect key
    // and reruns the fetch.
    val retryState = remember { mutableStateOf(0) }
    var retry by retryState
    val scope = rememberCoroutineScope()

    // 拉取积分详情；retry 变化时重拉（已有数据时失败不覆盖）
    LaunchedEffect(retry) {
        // A refetch sets loading and clears error, but the when below tests info == null first, so
        // already loaded data stays on screen instead of the spinner.
        loading = true; error = null
        runCatching { vm.api.points() }
            .onSuccess { info = it }
            .onFailure { if (info == null) error = it.message }
        loading = false
    }

    Column(Modifier.fillMaxSize().background(CG.bg)) {
        // Branch order decides what wins. Loading and error matter only while info is null, and
        // any non-null info shows the list even if a fetch is running.
        when {
            loading && info == null -> LoadingView()
            error != null && info == null -> Column(Modifier.padding(16.dp)) {
                EmptyView("加载失败：$error")
                Spacer(Modifier.height(10.dp))
                GhostButton("重新加载") { retry++ }
            }
            info == null -> EmptyView("暂无积分数据")
            else -> {
                // Non-null here because the previous branch took the null case; p gives the list
                // builder one fixed snapshot.
                val p = info!!
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 总积分大卡片
                    item { PointsHeaderItem(p)(this) }

                    // 签到卡：未签时按钮标明签到可得的积分（基础 + 连签加成，封顶 dailyMax）
                    item { CheckinCardItem(p, scope, vm, checking, infoState, retryState)(this) }

                    // 规则卡
                    item { PointsRulesItem(p)(this) }

                    item { SectionTitle("积分流水") }
                    if (p.transactions.isEmpty()) {
                        item {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(CG.surface)
                                    .padding(vertical = 26.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("暂无积分记录", color = CG.sub, fontSize = 12.sp)
                                Spacer(Modifier.height(2.dp))
                                Text("完成签到 / 下单 后会记录在这里", color = CG.sub, fontSize = 10.sp)
                            }
                        }
                    } else {
                        // Built once from the whole list. Each index i from items is then passed
                        // as txnItem(this, i), and every row shares one contentType.
                        val txnItem = PointTxnItem(p.transactions)
                        items(p.transactions.size, contentType = PointTxnNullContentType) { i -> txnItem(this, i) }
                    }

                    // Trailing 40dp spacer leaves room below the last row.
                    item { Spacer(Modifier.height(40.dp)) }
                }
            }
        }
    }
}

@Composable
internal fun PointsHeaderCard(info: PointsInfo) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(listOf(CG.blue, Color(0xFF3F8CFF))))
            .padding(20.dp)
    ) {
        Text("我的积分", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Bottom alignment plus the label's 7dp bottom padding lines the small unit up near the
        // foot of the 42sp number.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "${info.balance}",
                color = Color.White, fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(5.dp))
            Text(
                "积分",
                color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 7.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        // Each HeaderStat takes weight 1f, so the three stats split the width into equal thirds.
        Row(Modifier.fillMaxWidth()) {
            HeaderStat("累计获取", "${info.totalEarned}")
            HeaderStat("连续签到", "${info.streak} 天")
            // Earned points are shown only when todayChecked is true; otherwise the not-checked
            // text replaces them.
            HeaderStat("今日状态", if (info.todayChecked) "已签 +${info.todayPoints}" else "未签到")
        }
    }
}

/**
 * Declared on RowScope so Modifier.weight is available; the value is stacked above its label.
 */
@Composable
private fun RowScope.HeaderStat(label: String, value: String) {
    Column(Modifier.weight(1f)) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 10.sp)
    }
}

@Composable
internal fun PointsRulesCard(info: PointsInfo) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CG.surface)
            .padding(16.dp)
    ) {
        Text("签到规则", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            buildString {
                // Example with base 5 and maxBonus 3: the rule reads 5 points a day, one more per
                // consecutive day, up to 3 extra, and the next line says the cap starts on day 4.
                // The cap figure is dailyMax from the server, not base + maxBonus computed here.
                append("· 每日签到得 ${info.base} 积分，连续签到每天多 1 分，最多加 ${info.maxBonus} 分\n")
                append("· 连续第 ${info.maxBonus + 1} 天起单日封顶 ${info.dailyMax} 积分\n")
                append("· 每个自然日（Asia/Shanghai）限签 1 次，断签后连续天数重新计算\n")
                append("· 积分记录在积分流水中，可在「我的 → 积分/签到」随时查看")
            },
            color = CG.sub, fontSize = 11.sp, lineHeight = 18.sp,
        )
    }
}

// 流水时间：按本地时区展示 "MM-dd HH:mm"，解析失败时截取原串前 16 位
private fun fmtPointTime(raw: String): String = try {
    // Instant.parse accepts only an ISO-8601 instant with Z or an offset. A string without one
    // throws and takes the fallback.
    Instant.parse(raw)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
} catch (e: Exception) {
    // In the fallback an ISO local date-time becomes its "yyyy-MM-dd HH:mm" prefix with the year
    // kept, and it is not converted to the device zone.
    raw.take(16).replace("T", " ")
}

// 流水类型 → 中文标签
private fun txnTypeText(t: String): String = when (t) {
    "checkin" -> "每日签到"
    "order" -> "下单奖励"
    "redeem" -> "订单抵扣"
    "refund_points" -> "退回积分"
    "admin" -> "平台调整"
    else -> "积分变动"
}

/**
 * Draws one ledger row: an icon, a description with its time, then the signed amount and the
 * resulting balance.
 */
@Composable
internal fun PointTxnRow(txn: PointTxn) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CG.surface)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(CG.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tells only "checkin" apart from every other type.
            Text(if (txn.type == "checkin") "📅" else "🎁", fontSize = 15.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank or whitespace-only note falls back to the label that txnTypeText maps from
            // the type code.
            Text(
                txn.note.ifBlank { txnTypeText(txn.type) },
                color = CG.text, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(fmtPointTime(txn.createdAt), color = CG.sub, fontSize = 10.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Non-negative amounts get an explicit "+", so zero shows "+0". Negative ones already
            // carry their minus sign. Gains use orange and deductions the muted color.
            Text(
                if (txn.amount >= 0) "+${txn.amount}" else "${txn.amount}",
                color = if (txn.amount >= 0) CG.orange else CG.sub,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // Shows the balance after this transaction as it came from the data, with nothing
            // recomputed here.
            Text("余额 ${txn.balanceAfter}", color = CG.sub, fontSize = 9.sp)
        }
    }
}
