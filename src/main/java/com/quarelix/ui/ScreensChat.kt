/*
 * Lists the user's conversations and runs a single conversation. The chat screen fetches the
 * blocked flag once, then polls for messages newer than the last one held, marks the conversation
 * read when new ones arrive, and keeps the list scrolled to the end. Messages live in one
 * MutableState list shared by the poll, the send helper and the LazyColumn. refreshMessages merges
 * by id, so overlapping fetches do not duplicate messages. Sending trims the text and clears the
 * input before handing off to sendChatMessage.
 */
package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.quarelix.Screen
import com.quarelix.data.ChatMessage
import com.quarelix.data.Conversation
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 「消息」tab：会话列表（对方、最后一条、未读数），点开进入会话。 */
@Composable
fun ConversationsScreen(vm: AppViewModel) {
    var list by remember { mutableStateOf<List<Conversation>?>(null) }
    LaunchedEffect(Unit) {
        // Loaded once on entry. A failure shows its message and falls back to an empty list, which
        // shows the empty view.
        list = runCatching { vm.api.conversations() }.getOrElse { vm.show(it.message ?: "加载失败"); emptyList() }
    }
    val l = list
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        SectionTitle("消息")
        when {
            l == null -> LoadingView()
            l.isEmpty() -> EmptyView("暂无会话，去商品页联系卖家吧")
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(l.size, key = ConversationKeyAt({ c: Conversation -> c.id }, l), contentType = ConversationContentTypeAt(ConversationNullContentType, l)) { i ->
                    val conversation = l[i]
                    // Opens the chat with the conversation id and the peer's nickname, or a
                    // generic title when the peer is null.
                    ConversationRow(conversation) { vm.push(Screen.Chat(conversation.id, conversation.peer?.nickname ?: "会话")) }
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(conversation: Conversation, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CG.surface).clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(conversation.peer?.nickname ?: "会话", color = CG.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(conversation.lastContent.ifBlank { "暂无消息" }, color = CG.sub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Slices the clock time out of the timestamp: a value ending in "14:32:09" gives
            // "14:32". Shorter strings are cut the same way without error.
            Text(conversation.lastAt.takeLast(8).take(5), color = CG.text3, fontSize = 10.sp)
            // The badge appears only for a positive unread count.
            if (conversation.unread > 0) Box(Modifier.clip(CircleShape).background(CG.red).padding(horizontal = 6.dp, vertical = 1.dp)) {
                Text("${conversation.unread}", color = Color.White, fontSize = 10.sp)
            }
        }
    }
}

/** 取 convId 里 msgs 最后一条之后的新消息并追加（按 id 去重）。 */
internal suspend fun refreshMessages(vm: AppViewModel, convId: String, msgs: MutableState<List<ChatMessage>>) {
    // Uses the last held message id as the cursor, or 0 when the list is empty. Failures are
    // ignored, an empty result leaves the state untouched, and distinctBy keeps the first copy of
    // any id already held.
    runCatching { vm.api.messages(convId, msgs.value.lastOrNull()?.id ?: 0) }
        .onSuccess { if (it.isNotEmpty()) msgs.value = (msgs.value + it).distinctBy { m -> m.id } }
}

/** 会话：消息（每 3 秒轮询新消息并标记已读）、发送；右上角菜单项 ChatMenuItem 切换屏蔽状态。 */
@Composable
fun ChatScreen(vm: AppViewModel, convId: String) {
    val scope = rememberCoroutineScope()
    val msgs = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val blocked = remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    LaunchedEffect(convId) {
        // Fetches every conversation to read this one's blocked flag; a failure or a missing id
        // counts as not blocked.
        blocked.value = runCatching { vm.api.conversations() }.getOrNull()?.firstOrNull { it.id == convId }?.blocked ?: false
        // Runs until the effect is cancelled, which happens when convId changes or the screen
        // leaves composition. There is one refresh right away, then one every 3000 ms.
        while (true) {
            val before = msgs.value.size
            refreshMessages(vm, convId, msgs)
            // Marks the conversation read only when the refresh added messages, the first load
            // included. A failed read call is ignored.
            if (msgs.value.size != before) runCatching { vm.api.readConversation(convId) }
            delay(3000)
        }
    }
    // Keyed on the message count, so every append scrolls to the newest message. The empty check
    // avoids scrolling to index -1.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) listState.scrollToItem(msgs.value.size - 1) }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        Row(Modifier.fillMaxWidth().background(CG.surface).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            Box {
                IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Filled.MoreVert, "更多", tint = CG.sub) }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    ChatMenuItem(scope, vm, convId, showMenu, blocked)
                }
            }
        }
        val list = msgs.value
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list.size, key = ChatItemKey({ m: ChatMessage -> m.id }, list), contentType = ChatItemContentType(ChatNullContentType, list)) { i ->
                ChatBubble(list[i])
            }
        }
        Row(Modifier.fillMaxWidth().background(CG.surface).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("说点什么…") }, maxLines = 3)
            Spacer(Modifier.padding(4.dp))
            // Disabled for blank text and while a send is running. The text is trimmed and the
            // field cleared before the coroutine starts, so the input empties at once.
            Button(enabled = text.isNotBlank() && !sending.value, onClick = {
                sending.value = true
                val message = text.trim(); text = ""
                scope.launch { sendChatMessage(vm, convId, message, msgs, sending) }
            }) { Text("发送") }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    // Own messages align right on blue with white text; others align left on the surface colour.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start) {
        Column(horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start) {
            // Capped at 240.dp so long messages wrap instead of spanning the whole row.
            Box(Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(14.dp)).background(if (message.mine) CG.blue else CG.surface).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(message.content, color = if (message.mine) Color.White else CG.text, fontSize = 14.sp)
            }
            // Uses the same slicing as the conversation list: the last eight characters, then the
            // first five of those.
            Text(message.createdAt.takeLast(8).take(5), color = CG.text3, fontSize = 9.sp)
        }
    }
}
