/*
 * Loads the changelog once through the view model's API and shows it as a scrolling list of cards.
 * While the request runs it shows a loading view; if the request throws with a message it shows an
 * error view; otherwise it shows two fixed info cards followed by one card per entry. Screen state
 * lives in four remembered values, which the launched effect fills and each recomposition reads.
 * Cards expand and collapse by version string, and the small private composables at the end give
 * every card, tag and toggle button its shared look.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.ChangelogEntry
import com.quarelix.ui.theme.CG

@Composable
fun ChangelogScreen(vm: AppViewModel) {
    // Starts empty and is replaced whole on success, never appended to.
    val entries = remember { mutableStateOf<List<ChangelogEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the version of the expanded card, or null when all are collapsed; entries that share a
    // version open and close together.
    val openVersion = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loading.value = true
        runCatching { vm.api.changelog() }
            .onSuccess {
                entries.value = it
                // Expands the first entry in the returned list by default; an empty list leaves
                // everything collapsed.
                openVersion.value = it.firstOrNull()?.version
            }
            .onFailure { error.value = it.message }
        // Cleared after either branch, so the loading view gives way once the call finishes.
        loading.value = false
    }

    // The early returns make the three states exclusive: loading wins over error, and error wins
    // over the list.
    if (loading.value) {
        LoadingView()
        return
    }

    error.value?.let {
        EmptyView("加载失败：$it")
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 28.dp)
    ) {
        item {
            CgCard(modifier = Modifier.pageGap()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.History, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("更新记录", fontSize = 22.sp, fontWeight = FontWeight.Black)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "这里记录 QuareLix 公网版的每次功能更新，方便你知道最近修了什么、加了什么。",
                    color = LightMuted,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        item {
            CgCard(modifier = Modifier.pageGap()) {
                Text("保留机制", fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "服务器每天自动执行日常备份，SQLite 数据库压缩备份到服务器和数据盘，最多保留 7 个备份。更新记录、用户、订单、余额、邀请关系和资料修改记录都跟随主数据库持久存放。",
                    color = LightMuted,
                    lineHeight = 22.sp
                )
            }
        }

        // Captured once so that the item count and the indexed lookups below refer to the same
        // list instance.
        val list = entries.value
        items(list.size, contentType = ChangelogItemContentTypeAt({ null }, list)) { i ->
            val entry = list[i]
            // Comparing each entry against the single shared openVersion means at most one
            // distinct version is expanded at a time.
            val open = openVersion.value == entry.version
            CgCard(modifier = Modifier.pageGap()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${entry.version} · ${entry.date}",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Pill(entry.title)
                            // Only entries flagged current get the green tag; the title tag uses
                            // the default blue.
                            if (entry.current) Pill("最新", CgGreen)
                        }
                    }
                    IconChip(
                        icon = if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        onClick = { openVersion.value = if (open) null else entry.version },
                        size = 34.dp
                    )
                }
                if (open) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // Each item line gets a bullet prefix and is shown only while the card is
                    // expanded.
                    entry.items.forEach { line ->
                        Text(
                            text = "• $line",
                            color = LightMuted,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 22.sp,
                            modifier = Modifier.padding(vertical = 3.dp)
                        )
                    }
                }
            }
        }
    }
}

// ---- 更新记录页自己的小套件 ----

private val LightMuted: Color get() = CG.sub
private val CgGreen: Color get() = CG.green

/** 卡片之间的间距。 */
private fun Modifier.pageGap(): Modifier = padding(bottom = 12.dp)

@Composable
private fun CgCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the surface colour follows the 16dp rounded corners, and
    // padding comes last so it insets the content inside the coloured area.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp), content = content)
}

@Composable
private fun Pill(text: String, color: Color = CG.blue) {
    // The background is the text colour at 12% alpha, so a single colour argument tints both the
    // label and its backdrop.
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 2.dp))
}

@Composable
private fun IconChip(icon: ImageVector, onClick: () -> Unit, size: Dp) {
    // Clip precedes clickable, so the touch ripple stays inside the circle; size sets both width
    // and height.
    Box(Modifier.size(size).clip(CircleShape).background(CG.surfaceSoft).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = CG.sub)
    }
}
