/*
 * Renders a full-screen update page with three parts: a top bar whose back button calls onClose, a
 * scrollable middle area where AnimatedContent shows one block for each UpdateState variant, and a
 * footer line. On entry, a LaunchedEffect calls center.check() when autoCheck is set. A
 * DisposableEffect installs an UpdateCallbacks on center that runs check() again after a download
 * is cancelled. Each block's buttons call center's download, pause, resume, cancel, install or
 * check. The page keeps no update data of its own apart from the once flag; what it shows follows
 * center.state.
 */
package com.quarelix.ui.update

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 「检查更新」独立页：按更新状态切换检查、下载、安装等内容块。
 */
@Composable
fun UpdateCheckPage(
    center: UpdateCenter,
    palette: GlassPalette,
    onClose: () -> Unit,
    /** 进页即自动检查一次（不阻塞）。 */
    autoCheck: Boolean = true,
) {
    // Read once per composition, so the AnimatedContent body and the footer text both work from
    // the same value and always agree.
    val state = center.state

    // 进页自动检查，只触发一次。
    val once = remember { mutableStateOf(false) }
    // Keyed on Unit, so recomposition never restarts it. With autoCheck false, no check runs here;
    // an Idle state then maps to CheckingBlock below and shows the spinner until something else
    // changes center.state.
    LaunchedEffect(Unit) {
        if (autoCheck && !once.value) {
            once.value = true
            center.check()
        }
    }

    // 取消下载后重新检查，页面再次显示可更新的版本，而不是停在 Idle 的转圈。
    DisposableEffect(center) {
        // Assigning center.callbacks replaces whatever callbacks object was set before. Because
        // the effect is keyed on center, passing a different center disposes this one and installs
        // a fresh object on the new instance.
        val callbacks = object : UpdateCallbacks {
            override fun onDownloadCancelled() { center.check() }
        }
        center.callbacks = callbacks
        // The identity check means disposing this page clears the field only if it still holds
        // this page's object, so callbacks installed afterwards by another owner are left in
        // place.
        onDispose { if (center.callbacks === callbacks) center.callbacks = null }
    }

    // systemBarsPadding keeps the content clear of the status and navigation bars. The middle
    // column takes weight(1f), so the footer stays pinned to the bottom however short the body is.
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.page)
            .systemBarsPadding()
    ) {
        // 顶栏（有返回键 + 标题）
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 17dp corner radius is half of the 34dp size, so the clip gives a circle.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(palette.track.copy(alpha = 0.7f))
                    .clickable { onClose() },
                contentAlignment = Alignment.Center
            ) {
                Text("‹", color = palette.body, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(12.dp))
            Text(
                "检查更新",
                color = palette.title,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // weight(1f) gives this column the height left after the top bar and footer, and
        // verticalScroll scrolls within that. Because the padding comes after the scroll modifier,
        // it applies to the scrolled content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(36.dp))

            // 主体块按状态切换（单一 Screen，内容在 AnimatedContent 内切）
            AnimatedContent(
                targetState = state,
                transitionSpec = {
                    (fadeIn(tween(220))).togetherWith(fadeOut(tween(140)))
                },
                label = "checkPage"
            ) { s ->
                when (s) {
                    // Idle and Checking share the spinner block, so the page never shows an empty
                    // body. The new block fades in over 220ms while the old one fades out over
                    // 140ms. The Failed block's retry calls center.check() directly.
                    UpdateState.Idle,
                    is UpdateState.Checking -> CheckingBlock(palette)

                    is UpdateState.Latest -> LatestBlock(center, palette, onClose)

                    is UpdateState.Available -> AvailableBlock(s, center, palette, onClose)

                    is UpdateState.Downloading -> DownloadingBlock(s, center, palette)

                    is UpdateState.Ready -> ReadyBlock(s, center, palette, onClose)

                    is UpdateState.Failed -> ErrorPage(s.message, palette) { center.check() }
                }
            }

            Spacer(Modifier.height(28.dp))
        }

        // 底部小字
        Box(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // The connection hint appears only while Checking or Downloading. Idle gets the fixed
            // line, even though its body shows the spinner.
            Text(
                if (state is UpdateState.Checking || state is UpdateState.Downloading)
                    "请保持网络连接"
                else "云杉商城 · 云杉学院",
                color = palette.sub,
                fontSize = 10.sp
            )
        }
    }
}

// ─── 各状态块 ───

@Composable
private fun CheckingBlock(palette: GlassPalette) {
    // This block has no buttons, so while checking, the top-bar back button is the only way to
    // leave the page.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        BreathSpinner(palette, size = 72)
        Spacer(Modifier.height(22.dp))
        Text("正在检查更新…", color = palette.body, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(18.dp))
        LiquidProgressBar(0f, palette, Modifier.fillMaxWidth(), indeterminate = true)
    }
}

@Composable
private fun LatestBlock(center: UpdateCenter, palette: GlassPalette, onClose: () -> Unit) {
    // Shows the running app's version name and code from center; the confirm button only closes
    // the page and starts no new check.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        ResultBadge(ok = true)
        Spacer(Modifier.height(16.dp))
        Text("已是最新版本", color = palette.title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "当前 v${center.currentVersionName}（${center.currentVersionCode}）",
            color = palette.sub, fontSize = 12.sp
        )
        Spacer(Modifier.height(26.dp))
        GlassButton("好的", palette, Modifier.fillMaxWidth(), onClick = onClose)
    }
}

@Composable
private fun AvailableBlock(
    s: UpdateState.Available,
    center: UpdateCenter,
    palette: GlassPalette,
    onClose: () -> Unit,
) {
    // The title and size come from s.version. The size text is produced by formatBytes.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("发现新版本 v${s.version.versionName}", color = palette.title,
            fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoPill("大小 ${formatBytes(s.version.size)}", palette)
            // If publishedAt is empty or whitespace only, the second pill is dropped and the row
            // holds just the size.
            if (s.version.publishedAt.isNotBlank()) {
                InfoPill(s.version.publishedAt, palette)
            }
        }
        Spacer(Modifier.height(20.dp))

        // 更新说明卡
        GlassCard(palette, Modifier.fillMaxWidth()) {
            Text("更新内容", color = palette.body, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // heightIn(max = 240dp) gives this inner vertical scroll a finite maximum height.
            // Without it, nesting it inside the page's verticalScroll would hand it an infinite
            // height constraint, which Compose rejects at measure time.
            Column(
                Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each note's text takes weight(1f), so long text wraps beside its tag instead of
                // pushing the tag off the row.
                s.version.notes.forEach { n ->
                    Row(verticalAlignment = Alignment.Top) {
                        NoteTag(n.type, palette)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            n.text,
                            color = palette.body,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }

        // The update button hands s.version to center.download(). This block is replaced only when
        // center.state changes.
        Spacer(Modifier.height(22.dp))

        // 立即更新
        GlassButton("立即更新", palette, Modifier.fillMaxWidth(),
            onClick = { center.download(s.version) })

        // When s.force is true, there is no dismiss button here, but the top-bar back button still
        // calls onClose.
        if (!s.force) {
            Spacer(Modifier.height(10.dp))
            GlassButton("稍后提醒", palette, Modifier.fillMaxWidth(), primary = false,
                onClick = onClose)
        }
    }
}

@Composable
private fun DownloadingBlock(s: UpdateState.Downloading, center: UpdateCenter, palette: GlassPalette) {
    // Progress, byte counts, speed and paused all come from the Downloading state, so every new
    // state value redraws them.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("正在下载 v${s.version.versionName}", color = palette.title,
            fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        // 液态波纹进度条
        LiquidProgressBar(
            progress = s.progress,
            palette = palette,
            modifier = Modifier.fillMaxWidth(),
            height = 12
        )

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            // progress is treated as a fraction and truncated: 0.657 gives 65.7, and toInt() makes
            // that "65%".
            Text(
                "${(s.progress * 100).toInt()}%",
                color = palette.primary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer pushes the byte and speed column to the right edge.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "${formatBytes(s.downloaded)} / ${formatBytes(s.total)}",
                    color = palette.sub, fontSize = 11.sp
                )
                // paused takes priority over speed: a paused state with speed 1200 still shows the
                // paused text. A speed of zero or below shows the connecting text.
                val st = if (s.paused) "已暂停"
                         else if (s.speed > 0L) formatSpeed(s.speed) else "连接中…"
                Text(st, color = if (s.paused) Color(0xFFFF8A00) else palette.sub,
                    fontSize = 11.sp)
            }
        }

        Spacer(Modifier.height(26.dp))
        // The pause/resume button calls resume() when paused and pause() otherwise, and uses
        // primary styling only while paused. Cancel calls center.cancel(); any onDownloadCancelled
        // through the callbacks installed above runs check() again.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // 暂停/继续
            GlassButton(
                text = if (s.paused) "继续" else "暂停",
                palette = palette,
                modifier = Modifier.weight(1f),
                primary = s.paused,
                onClick = { if (s.paused) center.resume() else center.pause() }
            )
            // 取消
            GlassButton("取消", palette, Modifier.weight(1f), primary = false,
                onClick = { center.cancel() })
        }
    }
}

@Composable
private fun ReadyBlock(s: UpdateState.Ready, center: UpdateCenter, palette: GlassPalette, onClose: () -> Unit) {
    // The size shown is s.size from the Ready state, not s.version.size.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        ResultBadge(ok = true)
        Spacer(Modifier.height(16.dp))
        Text("下载完成", color = palette.title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("v${s.version.versionName} · ${formatBytes(s.size)}", color = palette.sub, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text("安装包已就绪，点击下方按钮完成更新", color = palette.sub, fontSize = 11.sp)
        Spacer(Modifier.height(22.dp))
        // Installing goes through center.install(); "later" just closes the page and leaves the
        // package unused.
        GlassButton("安装新版本", palette, Modifier.fillMaxWidth(), onClick = { center.install() })
        Spacer(Modifier.height(10.dp))
        GlassButton("稍后提醒", palette, Modifier.fillMaxWidth(), primary = false, onClick = onClose)
    }
}

/**
 * Public, unlike the other blocks. Whatever the cause, the caller's message appears as-is under a
 * fixed network headline, and the retry button forwards to onRetry.
 */
@Composable
fun ErrorPage(message: String, palette: GlassPalette, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        ResultBadge(ok = false)
        Spacer(Modifier.height(16.dp))
        Text("网络好像不太稳定", color = palette.title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            message,
            color = palette.sub, fontSize = 12.sp
        )
        Spacer(Modifier.height(26.dp))
        GlassButton("重新检查", palette, Modifier.fillMaxWidth(), onClick = { onRetry() })
    }
}

// ─── 小组件 ───

@Composable
private fun ResultBadge(ok: Boolean) {
    // The 34dp radius on a 68dp box gives a circle. The background is the tint at 12% alpha,
    // behind a glyph drawn in the full tint.
    val tint = if (ok) Color(0xFF00B578) else Color(0xFFFF3B30)
    Box(
        Modifier
            .size(68.dp)
            .clip(RoundedCornerShape(34.dp))
            .background(tint.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (ok) "✓" else "!",
            color = tint,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun InfoPill(text: String, palette: GlassPalette) {
    // Clipping before the background makes the tint follow the rounded shape. The padding comes
    // after the background, so it sits inside the tinted area.
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(palette.primary.copy(alpha = 0.10f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, color = palette.primary, fontSize = 10.sp)
    }
}
