/*
 * Renders the merchant review management screen. The screen composable loads the merchant's stores
 * once, then reloads reviews whenever the selected store or a reload counter changes, and shows
 * review counts above a lazy list of items. The reply dialog and the image preview are driven by
 * two state holders; the screen hands them to each list item and reads them at the end of the
 * screen. MerchantReviewCard draws one review with its reply and hides the reply button for
 * reviews the platform has hidden. MerchantReplyDialog edits a reply of at most 500 characters and
 * locks its buttons while a submission coroutine runs; the screen's onDone then closes it and
 * bumps the counter so the list reloads.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.MerchantStore
import com.quarelix.data.ProductReview
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.launch

// 商家后台：商品评价管理。商家可对评价回复，平台隐藏的评价不可回复。可切换多店。
@Composable
fun MerchantReviewsScreen(vm: AppViewModel) {
    // Screen state lives only in this composition. reloadKey is a counter whose only job is to
    // restart the review-loading effect when it changes.
    var stores by remember { mutableStateOf<List<MerchantStore>>(emptyList()) }
    var activeStore by remember { mutableStateOf<String?>(null) }
    var reviews by remember { mutableStateOf<List<ProductReview>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    // Kept as MutableState objects rather than only delegated vars, so the same holders can be
    // passed to MerchantReviewItem while the dialogs at the bottom read them.
    val replyTargetState = remember { mutableStateOf<ProductReview?>(null) }
    var replyTarget by replyTargetState
    val previewImgState = remember { mutableStateOf<String?>(null) }
    var previewImg by previewImgState

    // Runs once per composition. If the call fails, the failure is dropped and stores stays empty,
    // so no store chips appear. The null check keeps a store that is already selected, and an
    // empty store list leaves activeStore null.
    LaunchedEffect(Unit) {
        runCatching { vm.api.merchantStores() }.onSuccess {
            stores = it
            if (activeStore == null) activeStore = it.firstOrNull()?.id
        }
    }
    // Changing either key cancels the running load and starts a new one. The first run sees
    // activeStore as null. Once the stores arrive and set the first id, the effect runs again for
    // that store.
    LaunchedEffect(activeStore, reloadKey) {
        loading = true; err = null
        // On failure, reviews keeps the last successful list, so the header counts below still
        // reflect it while the error text is shown.
        loadCatching { vm.api.merchantReviews(activeStore) }
            .onSuccess { reviews = it }
            .onFailure { err = it.message }
        loading = false
    }

    Column(Modifier.fillMaxSize().background(CG.bg)) {
        val store = activeStore
        // The store switcher appears only when there are at least two stores.
        if (stores.size > 1) {
            Row(Modifier.fillMaxWidth().background(CG.surface).horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                stores.forEach { st ->
                    val on = st.id == store
                    // The counter is bumped as well, so tapping the chip that is already active
                    // still forces a reload.
                    Box(Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) CG.blue else CG.bg).clickable { activeStore = st.id; reloadKey++ }.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                        Text(st.name, color = if (on) Color.White else CG.text, fontSize = 11.sp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("共 ${reviews.size} 条评价", color = CG.sub, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // A review counts as pending when it has a blank reply and is not hidden. For example,
            // with one hidden unreplied review, one replied review and one unreplied visible
            // review, this shows 1.
            Text("待回复 ${reviews.count { it.merchantReply.isBlank() && it.status != "hidden" }} 条", color = CG.orange, fontSize = 11.sp)
        }
        when {
            loading -> LoadingView()
            err != null -> EmptyView("加载失败：${err}")
            reviews.isEmpty() -> EmptyView("暂时没有收到评价")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list is captured once so that the item count, keys and content types all
                // come from the same snapshot.
                val list = reviews
                items(list.size, key = MerchantReviewsKeyAt({ r: ProductReview -> r.id }, list),
                    contentType = MerchantReviewsContentTypeAt(MerchantReviewsNullContentType, list)) { i ->
                    MerchantReviewItem(i, list, vm, replyTargetState, previewImgState)
                }
            }
        }
    }
    // The dialog stays open while replyTarget is non-null. Success clears it and bumps the counter
    // so the effect refetches and shows the new reply.
    replyTarget?.let { r ->
        MerchantReplyDialog(vm, r, onDismiss = { replyTarget = null }, onDone = {
            replyTarget = null; reloadKey++
        })
    }
    // Image preview for a clicked review picture. Both the dismiss request and the close button
    // clear the state.
    previewImg?.let { img ->
        AlertDialog(
            onDismissRequest = { previewImg = null },
            confirmButton = { TextButton(onClick = { previewImg = null }) { Text("关闭") } },
            text = {
                Box(Modifier.fillMaxWidth().height(340.dp).clip(RoundedCornerShape(12.dp)).background(CG.placeholder)) {
                    CoverImage(img, vm, Modifier.fillMaxSize(), "🖼️", 64)
                }
            }
        )
    }
}

/**
 * Stateless card for one review. All actions go out through the callbacks, and the model is used
 * only for image loading.
 */
@Composable
fun MerchantReviewCard(model: AppViewModel, review: ProductReview, onReply: () -> Unit, onImageClick: (String) -> Unit) {
    // Only the exact status "hidden" counts as hidden. Every other status is labelled visible.
    val hidden = review.status == "hidden"
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).padding(14.dp)) {
        // 顶部：商品名 + 状态
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(review.productTitle.ifBlank { "商品评价" }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            SoftTag(if (hidden) "平台已隐藏" else "可见", if (hidden) CG.red else CG.green)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(review.userName.ifBlank { "匿名同学" }, fontSize = 12.sp, color = CG.text)
            if (review.anonymous) { Spacer(Modifier.width(4.dp)); SoftTag("匿名", CG.sub) }
            Spacer(Modifier.width(8.dp))
            // The rating is clamped to 0..5, so there are always five symbols. A rating of 3 gives
            // ★★★☆☆, 7 gives five filled stars, and -2 gives five empty ones.
            Text("★".repeat(review.rating.coerceIn(0, 5)) + "☆".repeat(5 - review.rating.coerceIn(0, 5)), fontSize = 10.sp, color = CG.gold)
            Spacer(Modifier.weight(1f))
            // Keeps the first 16 characters and swaps T for a space. For an ISO-style timestamp
            // this leaves "yyyy-MM-dd HH:mm" and drops the seconds and zone.
            Text(review.createdAt.take(16).replace("T", " "), color = CG.sub, fontSize = 9.sp)
        }
        if (review.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(review.content, color = CG.sub, fontSize = 12.sp, lineHeight = 18.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        if (review.images.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each thumbnail reports its own url to onImageClick. The row scrolls sideways, so
                // any number of images fits.
                review.images.forEach { url ->
                    Box(Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)).clickable { onImageClick(url) }) {
                        CoverImage(url, model, Modifier.fillMaxSize(), "🖼️", 18)
                    }
                }
            }
        }
        // The reply box appears only for a non-blank reply. The reply time is optional inside it.
        if (review.merchantReply.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(CG.bg).padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoftTag("已回复", CG.blue)
                    if (review.merchantRepliedAt.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(review.merchantRepliedAt.take(16).replace("T", " "), color = CG.sub, fontSize = 9.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(review.merchantReply, color = CG.sub, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Hidden reviews get a notice instead of the reply button, so onReply cannot fire for
            // them from this card.
            if (hidden) {
                Text("被平台隐藏的评价不能回复", color = CG.red, fontSize = 10.sp)
            } else {
                Spacer(Modifier.weight(1f))
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(CG.blueSoft).clickable { onReply() }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // The same button either starts a first reply or edits an existing one,
                    // depending on whether a reply exists.
                    Text(if (review.merchantReply.isBlank()) "回复评价" else "修改回复", color = CG.blue, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        if (review.orderNo.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("订单 ${review.orderNo}", color = CG.sub, fontSize = 9.sp)
        }
    }
}

/**
 * Dialog for writing or editing a reply. The draft starts from the existing reply text.
 */
@Composable
private fun MerchantReplyDialog(
    model: AppViewModel,
    review: ProductReview,
    onDismiss: () -> Unit,
    onDone: () -> Unit
) {
    // Keyed on the review id, so targeting a different review resets the draft to that review's
    // reply.
    val content = remember(review.id) { mutableStateOf(review.merchantReply) }
    // Set before the coroutine launches, so a second tap sees disabled buttons. While it is true,
    // outside taps cannot dismiss the dialog.
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The confirm button also stays disabled for a blank draft. The launched coroutine belongs to
    // this dialog's composition scope and is cancelled if the dialog leaves composition.
    AlertDialog(
        onDismissRequest = { if (!submitting.value) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !submitting.value && content.value.isNotBlank(),
                onClick = {
                    submitting.value = true
                    scope.launch { submitMerchantReply(model, review, content, onDone, submitting) }
                }
            ) { MerchantReplySubmitLabel(submitting) }
        },
        dismissButton = {
            TextButton(enabled = !submitting.value, onClick = onDismiss) { Text("取消") }
        },
        title = { Text(if (review.merchantReply.isBlank()) "回复评价" else "修改回复", fontSize = 16.sp) },
        text = {
            Column {
                // Shows only the filled stars, clamped to 0..5, as a short reminder of the review
                // being answered.
                Text("${review.userName.ifBlank { "匿名同学" }} · ${"★".repeat(review.rating.coerceIn(0, 5))}", color = CG.gold, fontSize = 12.sp)
                if (review.content.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(review.content, color = CG.sub, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { if (it.length <= 500) content.value = it },
                    label = { Text("回复内容") },
                    placeholder = { Text("感谢评价，欢迎再来光顾") },
                    minLines = 3,
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                )
                Text("${content.value.length}/500", color = CG.sub, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
            }
        }
    )
}
