/*
 * Builds the modal update dialog in Compose: a host that lays a scrim and an animated card over
 * the screen, plus one content block per update stage (checking, available, downloading, ready,
 * failed, up to date). The host reads center.state on each recomposition and passes it to
 * UpdateDialogVisibleContent with the palette, the haptic handle, the center and the dismiss
 * lambda. While composed, the host keeps an UpdateCallbacks object registered on the center. When
 * forceBlocking is true, back press, outside taps and dismiss requests are all ignored. The stage
 * blocks call the center's pause, resume, cancel and install directly.
 */
package com.quarelix.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quarelix.data.AppVersion

/**
 * 统一更新弹窗宿主：在半透明遮罩上按更新状态展示对应内容；强制更新时不可关闭。
 */
@Composable
fun UpdateDialogHost(
  center: UpdateCenter,
  palette: GlassPalette,
  onDismiss: () -> Unit,
  forceBlocking: Boolean = false,
) {
  val state = center.state
  // 入场动画：首帧触发一次，内容缩放+淡入
  var visible by remember { mutableStateOf(false) }
  // visible starts false so AnimatedVisibility first composes hidden; flipping it after the first
  // frame is what makes the enter transition play, since content that starts visible appears
  // without animating in.
  LaunchedEffect(Unit) { visible = true }
  // Read here during composition because the install button's click lambda runs outside
  // composition and cannot read a CompositionLocal itself.
  val haptic = LocalHapticFeedback.current
  // 取消下载即关闭弹窗；强制更新的弹窗不可关闭，改为重新检查，再次给出新版本。
  DisposableEffect(center, forceBlocking) {
    // Captures forceBlocking and onDismiss from this effect run; because both center and
    // forceBlocking are effect keys, a change disposes this object and registers a fresh one with
    // the new values.
    val callbacks = object : UpdateCallbacks {
      override fun onDownloadCancelled() { if (forceBlocking) center.check() else onDismiss() }
    }
    // Overwrites whatever callbacks the center held before, so only the most recently registered
    // host receives cancellation events.
    center.callbacks = callbacks
    // The identity check keeps a newer host's callbacks in place when this older host is disposed
    // after it registered.
    onDispose { if (center.callbacks === callbacks) center.callbacks = null }
  }

  // onDismissRequest is guarded too, so a forced dialog stays open even if some other path raises
  // a dismiss request.
  Dialog(
    onDismissRequest = { if (!forceBlocking) onDismiss() },
    properties = DialogProperties(
      // 强制弹窗不可被返回键 / 点外部关闭
      dismissOnBackPress = !forceBlocking,
      dismissOnClickOutside = !forceBlocking,
      usePlatformDefaultWidth = false,
    )
  ) {
    // 全屏蒙板
    Box(modifier = Modifier.fillMaxSize()) {
      // The scrim is a sibling outside AnimatedVisibility, so it appears at once while only the
      // card animates; with usePlatformDefaultWidth off it spans the whole window.
      Box(
        modifier = Modifier.fillMaxSize().background(palette.scrim),
      )
      // Entering, the card slides up from an offset of height/12 (a 480 px card starts 40 px
      // lower), scales from 0.94 to 1 over 260 ms and fades in over 180 ms.
      AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(tween(180)) + slideInVertically(tween(260)) { it / 12 } +
          scaleIn(tween(260), initialScale = 0.94f),
        exit = fadeOut(tween(150)) + slideOutVertically(tween(200)) { it / 8 } +
          scaleOut(tween(200), targetScale = 0.96f),
      ) {
        // The card and its body come from UpdateDialogVisibleContent + UpdateDialogCardContent,
        // which render every UpdateState (forced when forceBlocking or the state's own force).
        with(UpdateDialogVisibleContent(palette, state, forceBlocking, haptic, center, onDismiss)) {
          invoke()
        }
      }
    }
  }
}

/**
 * Header row: a null version falls back to a generic title, and forced swaps the subtitle text and
 * color and adds a badge in the same color.
 */
@Composable
private fun Title(
  version: AppVersion?,
  palette: GlassPalette,
  forced: Boolean,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the text column all width left after the badge, so the badge keeps its
    // natural size at the end of the row.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = if (version != null) "发现新版本 v${version.versionName}" else "版本更新",
        color = palette.title,
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
      )
      Spacer(Modifier.height(3.dp))
      Text(
        text = if (forced) "此版本为必须更新，完成后才能继续使用"
        else "明德校园购 · 校园综合购物平台",
        color = if (forced) Color(0xFFFF8A00) else palette.sub,
        fontSize = 11.sp,
      )
    }
    if (forced) {
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(8.dp))
          .background(Color(0xFFFF8A00).copy(alpha = 0.15f))
          .padding(horizontal = 8.dp, vertical = 3.dp),
      ) {
        Text(
          text = "强制更新",
          color = Color(0xFFFF8A00),
          fontSize = 10.sp,
        )
      }
    }
  }
}

/**
 * Small pill in the palette's primary color, with that color at 10% alpha as the background.
 */
@Composable
private fun InfoChip(text: String, palette: GlassPalette) {
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(10.dp))
      .background(palette.primary.copy(alpha = 0.10f))
      .padding(horizontal = 9.dp, vertical = 4.dp),
  ) {
    Text(text = text, color = palette.primary, fontSize = 10.sp)
  }
}

/**
 * Progress is fixed at 0f with indeterminate set, since no completion fraction exists while
 * checking.
 */
@Composable
internal fun CheckingContent(palette: GlassPalette) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    BreathSpinner(palette)
    Spacer(Modifier.height(14.dp))
    Text("正在检查更新…", color = palette.body, fontSize = 14.sp)
    Spacer(Modifier.height(14.dp))
    LiquidProgressBar(progress = 0f, palette = palette, indeterminate = true)
  }
}

/**
 * Emits its children straight into the caller's layout instead of its own Column, so how they
 * stack depends on the container that calls it.
 */
@Composable
internal fun AvailableContent(
  version: AppVersion,
  forced: Boolean,
  palette: GlassPalette,
  onUpdate: () -> Unit,
  onLater: () -> Unit,
) {
  Title(version, palette, forced)
  Spacer(Modifier.height(14.dp))

  // 信息 chip 行
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    InfoChip("大小 ${formatBytes(version.size)}", palette)
    // The size chip always shows; the publish-date chip shows only when publishedAt has
    // non-whitespace text.
    if (version.publishedAt.isNotBlank()) InfoChip(version.publishedAt, palette)
  }
  Spacer(Modifier.height(14.dp))

  Text(text = "更新内容", color = palette.body, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
  Spacer(Modifier.height(8.dp))

  // 更新说明：类型标签 + 正文，长内容可滚动
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(max = 220.dp)
      .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    version.notes.forEach { note ->
      Row(verticalAlignment = Alignment.Top) {
        NoteTag(note.type, palette)
        Spacer(Modifier.width(8.dp))
        Text(
          text = note.text,
          color = palette.body,
          fontSize = 12.sp,
          lineHeight = 18.sp,
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
  Spacer(Modifier.height(18.dp))

  // Not forced: weights 1 and 1.2 give the update button 1.2/2.2, about 55%, of the row after the
  // 10 dp gap; forced: the update button is alone and fills the row.
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
    // 强制更新无"稍后提醒"
    if (!forced) {
      Box(modifier = Modifier.weight(1f)) {
        GlassButton("稍后提醒", palette, primary = false, onClick = onLater)
      }
    }
    Box(modifier = Modifier.weight(if (forced) 1f else 1.2f)) {
      GlassButton(
        text = "立即更新",
        palette = palette,
        onClick = onUpdate,
      )
    }
  }
}

@Composable
internal fun DownloadingContent(
  downloading: UpdateState.Downloading,
  palette: GlassPalette,
  center: UpdateCenter,
) {
  // forced is always false here, so no badge or forced subtitle shows while downloading, even for
  // a forced update.
  Title(downloading.version, palette, forced = false)
  Spacer(Modifier.height(16.dp))

  LiquidProgressBar(
    progress = downloading.progress,
    palette = palette,
  )
  Spacer(Modifier.height(10.dp))

  Row(verticalAlignment = Alignment.CenterVertically) {
    // toInt truncates, so 0.999 shows 99% and 100% appears only when progress reaches exactly 1.0.
    Text(
      text = "${(downloading.progress * 100).toInt()}%",
      color = palette.primary,
      fontSize = 22.sp,
      fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.width(10.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = "${formatBytes(downloading.downloaded)} / ${formatBytes(downloading.total)}",
        color = palette.sub,
        fontSize = 11.sp,
      )
      // paused is checked first, so a paused download shows the paused label even when speed is
      // above zero; speed 0 or less shows the connecting text.
      Text(
        text = when {
          downloading.paused -> "已暂停"
          downloading.speed > 0 -> formatSpeed(downloading.speed)
          else -> "连接中…"
        },
        color = if (downloading.paused) Color(0xFFFF8A00) else palette.sub,
        fontSize = 11.sp,
      )
    }
  }
  Spacer(Modifier.height(18.dp))

  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
    // One button toggles on paused; it takes primary styling only while paused, so resuming is the
    // emphasized action.
    GlassButton(
      text = if (downloading.paused) "继续" else "暂停",
      palette = palette,
      primary = downloading.paused,
      onClick = { if (downloading.paused) center.resume() else center.pause() },
      modifier = Modifier.weight(1f),
    )
    // Only calls cancel(); any closing or re-checking is left to the onDownloadCancelled callback
    // that the host registered.
    GlassButton(
      text = "取消",
      palette = palette,
      primary = false,
      onClick = { center.cancel() },
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
internal fun ReadyContent(
  ready: UpdateState.Ready,
  palette: GlassPalette,
  center: UpdateCenter,
  onLater: () -> Unit,
) {
  // Captured during composition for use inside the install click lambda.
  val haptic = LocalHapticFeedback.current
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // 成功对勾
    Box(
      modifier = Modifier
        .size(58.dp)
        .clip(RoundedCornerShape(29.dp))
        .background(Color(0xFF00B578).copy(alpha = 0.14f)),
      contentAlignment = Alignment.Center,
    ) {
      Text(text = "✓", color = Color(0xFF00B578), fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
    Text("下载完成", color = palette.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    // Shows ready.size, the size reported for the finished download, not version.size as on the
    // available screen.
    Text(
      text = "v${ready.version.versionName} · ${formatBytes(ready.size)}",
      color = palette.sub,
      fontSize = 11.sp,
    )
  }
  Spacer(Modifier.height(20.dp))

  Column(
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Haptic feedback fires before install(), so it happens even when launching fails; a false
    // result from install() calls onLater, the same path as the later button.
    GlassButton(
      text = "安装新版本",
      palette = palette,
      onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val launched = center.install()
        if (!launched) onLater()
      },
    )
    GlassButton(
      text = "稍后提醒",
      palette = palette,
      primary = false,
      onClick = onLater,
    )
  }
}

/**
 * Shows the error message with a single retry action, none when [onRetry] is null; the card's
 * retry checks again.
 */
@Composable
internal fun FailedContent(
  message: String,
  palette: GlassPalette,
  onRetry: (() -> Unit)?,
) {
  // The message is shown as given with no fallback, so an empty message leaves a blank line under
  // the heading.
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
      modifier = Modifier
        .size(56.dp)
        .clip(RoundedCornerShape(28.dp))
        .background(Color(0xFFFF3B30).copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center,
    ) {
      Text(text = "!", color = Color(0xFFFF3B30), fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
    Text("检查失败", color = palette.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(text = message, color = palette.sub, fontSize = 12.sp)
  }
  Spacer(Modifier.height(18.dp))
  // With onRetry null the block ends on the 18 dp spacer and offers no action at all.
  if (onRetry != null) GlassButton("重试", palette, onClick = onRetry)
}

/**
 * Fixed up-to-date confirmation whose single button only calls onOk.
 */
@Composable
internal fun LatestContent(palette: GlassPalette, onOk: () -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
      modifier = Modifier
        .size(56.dp)
        .clip(RoundedCornerShape(28.dp))
        .background(Color(0xFF00B578).copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center,
    ) {
      Text(text = "✓", color = Color(0xFF00B578), fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
    Text("已是最新版本", color = palette.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text("有新版本时会第一时间提醒你", color = palette.sub, fontSize = 11.sp)
  }
  Spacer(Modifier.height(18.dp))
  GlassButton("好的", palette, onClick = onOk)
}
