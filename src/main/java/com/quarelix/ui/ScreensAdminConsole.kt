/*
 * Runs the admin console as its own signed-in area. A console token kept in shared preferences
 * decides whether the sign-in and register form or the tabbed home is shown, and clearing that
 * token signs out. The home switches between users, stores and review queues. Each section loads
 * its list in a LaunchedEffect through consoleLoad, keyed on a reload counter; the action helpers
 * here bump that counter after a successful AdminApi call, which refetches the list. Selecting a
 * row opens an action card above the list, destructive steps go through confirmation dialogs held
 * in MutableState, and an UNAUTHORIZED load calls the sign-out lambda passed down from
 * AdminConsoleScreen.
 */
package com.quarelix.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.ui.theme.CG
import com.quarelix.ui.theme.GlassCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The console's own session token (prefs "quarelix"), kept apart from the customer session's "token". */
internal const val CONSOLE_TOKEN_KEY = "admin_console_token"

/** Colours the console fragments name. */
internal val Danger: Color get() = CG.red
internal val Brand: Color get() = CG.blue
internal val Ink: Color get() = CG.text

/** The console's card: a theme GlassCard with padding. */
@Composable
internal fun Glass(modifier: Modifier, radius: Dp, content: @Composable () -> Unit) {
    // GlassCard takes an Int radius, so the Dp value is truncated: 16.dp gives 16 and 12.5.dp
    // gives 12. The content always sits inside 12.dp of padding.
    GlassCard(modifier, radius = radius.value.toInt()) { Box(Modifier.padding(12.dp)) { content() } }
}

/**
 * Builds the click handler for a user row. Storing the user in selected makes ConsoleUsers show
 * that user's action card above the list.
 */
internal fun userSelectAction(user: AdminUser, selected: MutableState<AdminUser?>): () -> Unit = { selected.value = user }

/**
 * Any status other than exactly "active", including unknown values, gets the banned label.
 */
private fun userStatusCn(status: String) = if (status == "active") "正常" else "已封禁"

/**
 * Returns the row body as a lambda. A blank name falls back to the phone number, and the tag is
 * green only for "active", Danger otherwise.
 */
internal fun userCardContent(user: AdminUser): @Composable () -> Unit = {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(user.name.ifBlank { user.phone }, color = CG.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            SoftTag(userStatusCn(user.status), if (user.status == "active") CG.green else Danger)
        }
        Text("${user.phone} · 余额 ¥${money(user.balance)} · 订单 ${user.orders}", color = CG.sub, fontSize = 12.sp)
    }
}

/** The unban branch of UsersRowActions: sets the user back to "active". */
internal suspend fun unbanUser(token: String, user: AdminUser, selected: MutableState<AdminUser?>, reload: MutableState<Int>, model: AppViewModel) {
    // The status call carries an empty reason. On success the action card closes, and incrementing
    // reload changes the key of ConsoleUsers' loading effect, so the list refetches.
    loadCatching { AdminApi.setUserStatus(token, user.id, "active", "") }.onSuccess {
        selected.value = null
        reload.value = reload.value + 1
    }.onFailure { model.show(it.message ?: "操作失败") }
}

/** warn / suspend / ban / resume through AdminApi.penalty; on success the selection closes and the list reloads, a failure shows its message. */
internal suspend fun storeAction(
    token: String, store: AdminStore, type: String, selectedStore: MutableState<AdminStore?>, reloadVersion: MutableState<Int>, model: AppViewModel,
) {
    // The type string is passed as given, with an empty note. reloadVersion is the only key of
    // ConsoleStores' loading effect, so bumping it refetches every store.
    loadCatching { AdminApi.penalty(token, store.id, type, "") }.onSuccess {
        selectedStore.value = null
        reloadVersion.value += 1
    }.onFailure { model.show(it.message ?: "操作失败") }
}

/**
 * Unknown statuses pass through unchanged, so a value such as "closed" is shown as the raw string.
 */
internal fun storeStatusCn(status: String) = when (status) { "open" -> "营业中"; "paused" -> "已停权"; "banned" -> "已封禁"; else -> status }

@Composable
internal fun StoreItemContent(store: AdminStore) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(store.name, color = CG.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Only "open" is green; "paused", "banned" and any unknown status share the Danger
            // colour.
            SoftTag(storeStatusCn(store.status), if (store.status == "open") CG.green else Danger)
        }
        // A blank owner is shown as the platform label rather than leaving a gap before the phone.
        Text("${store.owner.ifBlank { "平台" }} ${store.phone} · 商品 ${store.products} · 订单 ${store.orders}", color = CG.sub, fontSize = 12.sp)
    }
}

/**
 * 管理端：处理选中的 uri. The console's sign-in form lets the admin pick the text file the permanent
 * login key was saved to: the first non-blank line goes into [keyFromFile] (the form copies it into the
 * key field); [readingKey] is true while the file is read; an unreadable file is reported.
 */
internal fun onAdminUriPicked(
    scope: CoroutineScope, keyFromFile: MutableState<Any?>, model: AppViewModel, context: Context,
    readingKey: MutableState<Any?>, picked: Uri?,
) {
    // A cancelled picker delivers null. Returning here leaves readingKey and the key field
    // untouched.
    if (picked == null) return
    // Set before launching so the pick button shows its reading label at once. The coroutine
    // resets it whichever way the read ends.
    readingKey.value = true
    scope.launch {
        // The file is read on the IO dispatcher and decoded whole as UTF-8. An exception from the
        // resolver becomes null through runCatching, and so does a null stream.
        val key = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(picked)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        }?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
        // The key is the first line that is non-empty after trimming: content "\n  k1  \nk2"
        // yields "k1". A missing, unreadable or all-blank file leaves key null and shows the
        // failure message instead.
        if (key == null) model.show("密钥文件读取失败") else keyFromFile.value = key
        readingKey.value = false
    }
}

/** Loads a console list; an expired console token signs the console out, other failures are shown. */
private suspend fun <T> consoleLoad(vm: AppViewModel, expired: () -> Unit, block: suspend () -> List<T>): List<T> =
    loadCatching { block() }.getOrElse {
        // A failure whose message is exactly "UNAUTHORIZED" signs the console out without a
        // message; any other failure is shown. Both cases return an empty list, so the section
        // shows its empty view rather than staying on the loading view.
        if (it.message == "UNAUTHORIZED") expired() else vm.show(it.message ?: "加载失败")
        emptyList()
    }

@Composable
fun AdminConsoleScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("quarelix", Context.MODE_PRIVATE) }
    // Read once when this screen enters composition. null means there is no console session, so
    // the sign-in form is shown.
    val token = remember { mutableStateOf(prefs.getString(CONSOLE_TOKEN_KEY, null)) }
    val consoleToken = token.value
    // Once the sign-in form sets token.value to a non-null token, this recomposes straight into
    // ConsoleHome. The sign-out lambda clears both the state and the stored key, and every section
    // receives it as its expiry callback.
    if (consoleToken == null) ConsoleSignIn(vm, prefs, token)
    else ConsoleHome(vm, consoleToken) { token.value = null; prefs.edit().remove(CONSOLE_TOKEN_KEY).apply() }
}

/**
 * secret masks the text and asks for a password keyboard; every field is single-line and full
 * width.
 */
@Composable
private fun ConsoleField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth())
}

/**
 * Holds both the login form and the invite-registration form, switched by showRegister. All field
 * values live here, so switching modes keeps what was typed.
 */
@Composable
private fun ConsoleSignIn(vm: AppViewModel, prefs: SharedPreferences, token: MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loginKey = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val showRegister = remember { mutableStateOf(false) }
    val regInvite = remember { mutableStateOf("") }
    val regUser = remember { mutableStateOf("") }
    val regName = remember { mutableStateOf("") }
    val regPwd = remember { mutableStateOf("") }
    val regKey = remember { mutableStateOf("") }
    // Typed Any? like the state parameters of onAdminUriPicked; that is why readingKey is compared
    // with == true below.
    val keyFromFile = remember { mutableStateOf<Any?>(null) }
    val readingKey = remember { mutableStateOf<Any?>(false) }
    // GetContent yields the picked document's Uri, or null. UriPickedHandler receives the same
    // scope, states and context that onAdminUriPicked takes.
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(),
        UriPickedHandler(scope, keyFromFile, vm, context, readingKey))
    // Re-runs whenever keyFromFile changes. The as? String cast skips the initial null, so only a
    // key that was actually read overwrites the login-key field.
    LaunchedEffect(keyFromFile.value) { (keyFromFile.value as? String)?.let { loginKey.value = it } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The error line is shared with the login form, which is why both mode switches clear it.
        if (showRegister.value) {
            Text("使用邀请码注册", color = CG.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            ConsoleField(regInvite, "邀请码")
            ConsoleField(regUser, "用户名")
            ConsoleField(regName, "显示名称")
            ConsoleField(regPwd, "密码", secret = true)
            error.value?.let { Text(it, color = Danger, fontSize = 13.sp) }
            Row {
                RegisterButton(scope, regInvite, regUser, regName, regPwd, regKey, username, password, showRegister, error)
                TextButton(onClick = { showRegister.value = false; error.value = null }) { Text("返回登录") }
            }
        } else {
            Text("控制台登录", color = CG.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // regKey starts empty and is only handed to RegisterButton, so this block appears only
            // after that button has stored a key there.
            if (regKey.value.isNotEmpty()) {
                Text("注册成功，请妥善保存永久登录密钥", color = CG.sub, fontSize = 13.sp)
                Text("永久登录密钥：${regKey.value}", color = Brand, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            ConsoleField(username, "用户名")
            ConsoleField(password, "密码", secret = true)
            ConsoleField(loginKey, "登录密钥")
            TextButton(onClick = { pickKey.launch("text/*") }) { Text(if (readingKey.value == true) "读取中…" else "从文件读取密钥") }
            error.value?.let { Text(it, color = Danger, fontSize = 13.sp) }
            // Enabled only with a non-blank username and key and a non-empty password (a password
            // of spaces counts). It is never enabled while a login is in flight, which blocks
            // double submits.
            PrimaryButton(if (loading.value) "登录中…" else "登录",
                enabled = !loading.value && username.value.isNotBlank() && password.value.isNotEmpty() && loginKey.value.isNotBlank()) {
                // The old error is cleared and loading is set before the coroutine starts, so the
                // button disables on this same frame. consoleLogin receives both states along with
                // prefs and token.
                error.value = null; loading.value = true
                scope.launch { consoleLogin(username, password, loginKey, prefs, token, error, loading) }
            }
            TextButton(onClick = { showRegister.value = true; error.value = null }) { Text("有邀请码？注册管理员") }
        }
    }
}

/**
 * Renders one chip per label. The chip whose index equals selected gets the Brand background and
 * surface-coloured text, and a tap reports the index, not the label. The row scrolls sideways when
 * the chips overflow.
 */
@Composable
internal fun ConsoleTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, label ->
            Text(label, color = if (i == selected) CG.surface else CG.text, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (i == selected) Brand else CG.surfaceSoft)
                    .clickable { onSelect(i) }.padding(horizontal = 12.dp, vertical = 5.dp))
        }
    }
}

/**
 * section indexes the three tab labels: 0 is users, 1 is stores, and any other value is the review
 * centre.
 */
@Composable
private fun ConsoleHome(vm: AppViewModel, token: String, signOut: () -> Unit) {
    var section by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tabs take the remaining width, so the sign-out button stays at the end of the
            // row.
            Box(Modifier.weight(1f)) { ConsoleTabs(listOf("用户", "商家", "审核中心"), section) { section = it } }
            TextButton(onClick = signOut) { Text("退出控制台", fontSize = 12.sp) }
        }
        when (section) {
            0 -> ConsoleUsers(vm, token, signOut)
            1 -> ConsoleStores(vm, token, signOut)
            else -> ConsoleReview(vm, token, signOut)
        }
    }
}

/**
 * Users list with a status filter. The list, the action card and both dialogs read the states
 * declared here, and those states are handed to UsersRowActions and the dialog actions.
 */
@Composable
private fun ConsoleUsers(vm: AppViewModel, token: String, expired: () -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf(0) }
    val reload = remember { mutableStateOf(0) }
    var users by remember { mutableStateOf<List<AdminUser>?>(null) }
    val selected = remember { mutableStateOf<AdminUser?>(null) }
    val reasonFor = remember { mutableStateOf<Pair<AdminUser, String>?>(null) }
    val reason = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf<AdminUser?>(null) }
    // Indexed by the filter tab, so the third tab sends "banned". This order must match the tab
    // labels below.
    val filters = listOf("all", "active", "banned")
    // Keyed on the filter and the reload counter, so changing tab or bumping reload refetches.
    // users is not reset to null first, so the old list stays visible until the new one arrives;
    // the search text is always empty.
    LaunchedEffect(status, reload.value) { users = consoleLoad(vm, expired) { AdminApi.users(token, "", filters[status]) } }
    Column(Modifier.fillMaxSize()) {
        ConsoleTabs(listOf("全部", "正常", "封禁"), status) { status = it }
        // The action card appears only while a user is selected, and it sits above the list rather
        // than inside it.
        selected.value?.let { user ->
            Glass(Modifier.fillMaxWidth().padding(horizontal = 12.dp), 16.dp) {
                Column {
                    Text("${user.name} · ${user.phone}", color = CG.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Box(Modifier.horizontalScroll(rememberScrollState())) {
                        UsersRowActions(user, scope, token, reasonFor, reason, selected, reload, confirmDelete, vm)
                    }
                }
            }
        }
        val list = users
        when {
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("暂无用户")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are addressed by index. Key and contentType come from helpers given an id
                // lambda and a constant "user" type over the same list.
                items(list.size, key = AdminUserKeyAt({ it.id }, list), contentType = AdminUserContentTypeAt({ "user" }, list)) { i ->
                    UserItemContent(list, selected)(this, i)
                }
            }
        }
    }
    // A non-null reasonFor pair opens the ban dialog for that user and target status. Confirm
    // stays disabled until a non-blank reason is typed.
    reasonFor.value?.let { (user, newStatus) ->
        AlertDialog(onDismissRequest = { reasonFor.value = null }, title = { Text("封禁 ${user.name}") },
            text = { ConsoleField(reason, "封禁原因") },
            confirmButton = {
                TextButton(enabled = reason.value.isNotBlank(), onClick = {
                    scope.launch { setUserStatusAndReload(token, user, newStatus, reason, reasonFor, reload, vm) }
                }) { Text("确定封禁") }
            },
            dismissButton = { TextButton(onClick = { reasonFor.value = null }) { Text("取消") } })
    }
    // A non-null confirmDelete opens the delete dialog. Dismissing or cancelling only clears the
    // state; the request is made only from the confirm button.
    confirmDelete.value?.let { user ->
        AlertDialog(onDismissRequest = { confirmDelete.value = null }, title = { Text("删除用户") },
            text = { Text("确定删除 ${user.name}（${user.phone}）？此操作不可撤销。") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteUserAndReload(token, user, confirmDelete, reload, vm) } }) { Text("确认删除", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("取消") } })
    }
}

/**
 * Stores list, always fetched with the "all" filter. Selecting a store shows its action card, and
 * deletion needs the store name typed back.
 */
@Composable
private fun ConsoleStores(vm: AppViewModel, token: String, expired: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reloadVersion = remember { mutableStateOf(0) }
    var stores by remember { mutableStateOf<List<AdminStore>?>(null) }
    val selectedStore = remember { mutableStateOf<AdminStore?>(null) }
    val pendingDeletion = remember { mutableStateOf<AdminStore?>(null) }
    val confirmName = remember { mutableStateOf("") }
    // reloadVersion is the only key, so this runs once on entry and again after each bump. stores
    // keeps its old value during a refetch.
    LaunchedEffect(reloadVersion.value) { stores = consoleLoad(vm, expired) { AdminApi.stores(token, "all") } }
    Column(Modifier.fillMaxSize()) {
        selectedStore.value?.let { store ->
            Glass(Modifier.fillMaxWidth().padding(horizontal = 12.dp), 16.dp) {
                Column {
                    Text(store.name, color = CG.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Box(Modifier.horizontalScroll(rememberScrollState())) {
                        StoreActionButtons(scope, token, store, selectedStore, reloadVersion, pendingDeletion, vm)
                    }
                }
            }
        }
        val list = stores
        when {
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("暂无店铺")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list.size, key = StoreKeyAt({ it.id }, list), contentType = StoreContentTypeAt({ "store" }, list)) { i ->
                    StoreListItem(list, selectedStore, i)
                }
            }
        }
    }
    // Confirm is enabled only when the typed text equals the name exactly, case and spaces
    // included. Every exit clears confirmName; on confirm it is cleared after deleteStoreAction
    // returns, because both run in order in one coroutine.
    pendingDeletion.value?.let { store ->
        AlertDialog(onDismissRequest = { pendingDeletion.value = null; confirmName.value = "" }, title = { Text("删除店铺") },
            text = {
                Column {
                    Text("请输入店名「${store.name}」以确认删除", color = CG.sub, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    ConsoleField(confirmName, "店名")
                }
            },
            confirmButton = {
                TextButton(enabled = confirmName.value == store.name, onClick = {
                    scope.launch { deleteStoreAction(token, store, pendingDeletion, reloadVersion, vm); confirmName.value = "" }
                }) { Text("确认删除", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { pendingDeletion.value = null; confirmName.value = "" }) { Text("取消") } })
    }
}

/**
 * Review queues in three tabs. Approve and reject pass the current tab and reload states to their
 * helpers.
 */
@Composable
private fun ConsoleReview(vm: AppViewModel, token: String, expired: () -> Unit) {
    val scope = rememberCoroutineScope()
    // 0 applications, 1 products, 2 food licences: the order AdminApi.reviewItem maps.
    val tab = remember { mutableStateOf(0) }
    val reload = remember { mutableStateOf(0) }
    var rows by remember { mutableStateOf<List<ReviewApp>?>(null) }
    // Keyed on tab and reload. rows goes to null first, so switching tabs shows the loading view
    // instead of the previous tab's rows.
    LaunchedEffect(tab.value, reload.value) {
        rows = null
        rows = consoleLoad(vm, expired) {
            // Index 0 loads applications, 1 loads products, and any other value loads food
            // licences, all as ReviewApp rows.
            when (tab.value) { 0 -> AdminApi.applications(token); 1 -> AdminApi.products(token); else -> AdminApi.licenses(token) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        ConsoleTabs(listOf("入驻申请", "商品", "食品证照"), tab.value) { tab.value = it }
        val list = rows
        when {
            list == null -> LoadingView()
            list.isEmpty() -> EmptyView("暂无待审核")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by id, so ids must be unique within one tab's list.
                items(list, key = { it.id }) { app ->
                    Glass(Modifier.fillMaxWidth(), 16.dp) {
                        Column {
                            Text(app.title, color = CG.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The subtitle is omitted when blank instead of leaving an empty line.
                            if (app.sub.isNotBlank()) Text(app.sub, color = CG.sub, fontSize = 12.sp)
                            Row {
                                TextButton(onClick = { scope.launch { approveReviewItem(token, app, tab, reload, vm) } }) { Text("通过", color = Brand) }
                                TextButton(onClick = { scope.launch { rejectReviewItem(token, app, tab, reload, vm) } }) { Text("驳回", color = Danger) }
                            }
                        }
                    }
                }
            }
        }
    }
}
