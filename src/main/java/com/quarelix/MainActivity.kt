/*
 * Hosts the app's single activity and its Compose root: onCreate initializes the image cache, home
 * cache and WeChat auth, asks for the notification permission, then composes AppRoot with the view
 * model exposed through localAppViewModel. AppRoot derives all navigation from AppViewModel state:
 * a splash while booting, the login screen until logged in, then either the top of vm.stack drawn
 * by ScreenContent under a back bar, or the tab in vm.tab drawn by TabContent above a bottom bar.
 * Update checks, badge refreshes, toasts and the phone-binding dialog sit on top of that same
 * state.
 */
package com.quarelix

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.quarelix.data.HomeCache
import com.quarelix.data.ImageCache
import com.quarelix.ui.AdminConsoleScreen
import com.quarelix.ui.AdminScreen
import com.quarelix.ui.CartScreen
import com.quarelix.ui.CategoryScreen
import com.quarelix.ui.ChangelogScreen
import com.quarelix.ui.ChatScreen
import com.quarelix.ui.CheckoutScreen
import com.quarelix.ui.ConversationsScreen
import com.quarelix.ui.CouponsScreen
import com.quarelix.ui.DeliverySettingsScreen
import com.quarelix.ui.EmptyView
import com.quarelix.ui.FavoritesScreen
import com.quarelix.ui.HomeScreen
import com.quarelix.ui.LoginScreen
import com.quarelix.ui.MeScreen
import com.quarelix.ui.MerchantApplyScreen
import com.quarelix.ui.MerchantDashboardScreen
import com.quarelix.ui.MerchantFoodScreen
import com.quarelix.ui.MerchantProductsScreen
import com.quarelix.ui.MerchantRefundsScreen
import com.quarelix.ui.MerchantReviewsScreen
import com.quarelix.ui.MerchantScreen
import com.quarelix.ui.OrderDetailScreen
import com.quarelix.ui.OrdersScreen
import com.quarelix.ui.PhoneBindDialog
import com.quarelix.ui.PointsScreen
import com.quarelix.ui.ProductDetailScreen
import com.quarelix.ui.SearchScreen
import com.quarelix.ui.SettlementScreen
import com.quarelix.ui.StoreScreen
import com.quarelix.ui.StudentVerifyScreen
import com.quarelix.ui.WalletScreen
import com.quarelix.ui.theme.CG
import com.quarelix.ui.theme.QuareLixTheme
import com.quarelix.ui.update.UpdateCenter
import com.quarelix.ui.update.UpdateCheckPage
import com.quarelix.ui.update.UpdateDialogHost
import com.quarelix.ui.update.UpdateState
import com.quarelix.ui.update.glassPalette
import com.quarelix.wxapi.WeChatAuth

/** 全局可取的 ViewModel（Components 里的封面图按它加载）。 */
val localAppViewModel = staticCompositionLocalOf<AppViewModel?> { null }

class MainActivity : ComponentActivity() {
    // A factory of this Application, not the process-wide cached one.
    private val vm: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /**
     * The three init calls run before setContent, so they finish before the first composition
     * starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImageCache.init(this)
        HomeCache.init(this)
        WeChatAuth.init(this)
        // Only Android 13 and later have a runtime notification permission, so older versions skip
        // the request; the request code is 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        setContent {
            QuareLixTheme {
                // Providing vm here lets any composable below read it through
                // localAppViewModel.current instead of taking it as a parameter; outside this
                // provider that lookup yields null.
                CompositionLocalProvider(localAppViewModel provides vm) { AppRoot(vm) }
            }
        }
    }
}

/**
 * List position is the tab index used by vm.tab, goTab, TabContent and the badge mapping, so
 * reordering entries moves all of them together: index 2 is the cart and 3 the messages.
 */
private val tabs = listOf("首页" to Icons.Default.Home, "分类" to Icons.Default.Category,
    "购物车" to Icons.Default.ShoppingCart, "消息" to Icons.Default.Chat, "我的" to Icons.Default.Person)

/** 根：启动页 → 登录 → 叠加页（栈顶）或 tab 根 + 底栏；另管 toast、绑定手机号、离线提示。 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val context = LocalContext.current
    // Keyed on the message, the effect shows it once and clears vm.toast, which drops the effect
    // on the next recomposition; setting the same text later starts a fresh effect and shows it
    // again.
    vm.toast?.let { msg ->
        LaunchedEffect(msg) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show(); vm.toast = null }
    }
    // While booting only the logo is composed, and the early return skips everything below,
    // including update checks and badge refreshes.
    if (vm.booting) {
        Column(Modifier.fillMaxSize().background(CG.surface), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.mcs_logo), "明德校园购", Modifier.size(96.dp))
            Text("明德校园购", color = CG.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        return
    }
    // Because of this return, the update center and refresh effects below exist only after login.
    if (!vm.loggedIn) { LoginScreen(vm); return }
    // 应用内更新：一个 UpdateCenter（随服务器地址重建），登录后静默检查；有新版本时弹窗，版本要求时强制。
    val updateScope = rememberCoroutineScope()
    // Keyed on demo mode and base URL, so changing either builds a new UpdateCenter bound to the
    // current vm.api; a missing version name is passed as empty text.
    val updates = remember(vm.demo, vm.baseUrl) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        UpdateCenter(vm.api, context, updateScope, PackageInfoCompat.getLongVersionCode(info).toInt(), info.versionName.orEmpty())
    }
    // Keyed on updates, so a rebuilt center starts with no dialog; true means a blocking dialog,
    // false a dismissible one.
    var updateForced by remember(updates) { mutableStateOf<Boolean?>(null) } // null: 不弹窗
    LaunchedEffect(updates) {
        // Runs once per center: a silent check whose callback sets updateForced only when an
        // update exists, true if the Available state says force, else false; with no update it
        // stays null and nothing is shown.
        updates.check(showChecking = false) { has -> if (has) updateForced = (updates.state as? UpdateState.Available)?.force == true }
    }
    // Reruns when login, the selected tab or the stack depth changes; for example popping from
    // checkout back to the cart shrinks the stack and refreshes the cart, unread and notice
    // counts.
    LaunchedEffect(vm.loggedIn, vm.tab, vm.stack.size) {
        vm.refreshCartCount(); vm.refreshUnread(); vm.refreshNotices()
    }
    Column(Modifier.fillMaxSize().background(CG.bg)) {
        if (vm.offline) Text("网络不可用，请检查服务器地址", color = CG.surface, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().background(CG.red).padding(6.dp))
        if (vm.demo) Text("演示模式 · 数据仅存本机", color = CG.sub, fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().background(CG.blueSoft).padding(horizontal = 12.dp, vertical = 3.dp))
        // A non-empty stack wins over the tabs: the bottom bar and tab content are not composed
        // while any overlay is open, and vm.tab keeps its value.
        val top = vm.stack.lastOrNull()
        if (top != null) {
            // System back pops one overlay, the same action as the arrow button.
            BackHandler { vm.pop() }
            // 检查更新页自带顶栏（返回 + 标题）
            if (top != Screen.UpdateCheck) Row(Modifier.fillMaxWidth().height(48.dp).background(CG.surface), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = CG.text) }
                Text(top.title, color = CG.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // weight(1f) gives the screen whatever height remains after the banners and the 48 dp
            // bar.
            Box(Modifier.weight(1f).fillMaxWidth()) { ScreenContent(vm, top, updates) }
        } else {
            // On any tab but home, back returns to home; on home the handler is disabled, so back
            // falls through to the activity's default.
            BackHandler(enabled = vm.tab != 0) { vm.resetToHome() }
            Box(Modifier.weight(1f).fillMaxWidth()) { TabContent(vm, vm.tab) }
            NavigationBar(containerColor = CG.surface) {
                tabs.forEachIndexed { i, (label, icon) ->
                    val badge = when (i) { 2 -> vm.cartCount; 3 -> vm.unread; else -> 0 }
                    NavigationBarItem(selected = vm.tab == i, onClick = { vm.goTab(i) }, label = { Text(label) }, icon = {
                        BadgedBox(badge = { if (badge > 0) Badge { Text("$badge") } }) { Icon(icon, label) }
                    })
                }
            }
        }
    }
    // The dialog stays up while vm.needPhoneBind is true. Dismissing it counts as choosing
    // later.
    if (vm.needPhoneBind) PhoneBindDialog(onBind = { p, c -> vm.bindPhone(p, c) }, onLater = { vm.skipPhoneBind() }, onSendCode = { p, onDev -> vm.sendCode(p, onDev) })
    // Drawn after the Column so it overlays everything; dismissing sets updateForced back to null,
    // which removes the dialog until another center is built.
    updateForced?.let { forced -> UpdateDialogHost(updates, glassPalette(CG.darkMode), onDismiss = { updateForced = null }, forceBlocking = forced) }
}

@Composable
private fun TabContent(vm: AppViewModel, tab: Int) {
    when (tab) {
        0 -> HomeScreen(vm)
        1 -> CategoryScreen(vm)
        2 -> CartScreen(vm)
        3 -> ConversationsScreen(vm)
        4 -> MeScreen(vm)
        else -> EmptyView("${tabs[tab].first} · 即将开放")
    }
}

@Composable
private fun ScreenContent(vm: AppViewModel, s: Screen, updates: UpdateCenter) {
    when (s) {
        Screen.StudentVerify -> StudentVerifyScreen(vm)
        is Screen.ProductDetail -> ProductDetailScreen(vm, s.id)
        is Screen.Store -> StoreScreen(vm, s.id)
        Screen.Search -> SearchScreen(vm)
        Screen.Checkout -> CheckoutScreen(vm)
        Screen.Orders -> OrdersScreen(vm)
        is Screen.OrderDetail -> OrderDetailScreen(vm, s.id)
        is Screen.Pay -> OrderDetailScreen(vm, s.orderId)
        // Receives the same UpdateCenter as the silent check in AppRoot, so both share one update
        // state; closing the page pops it like back.
        Screen.UpdateCheck -> UpdateCheckPage(updates, glassPalette(CG.darkMode), onClose = { vm.pop() })
        Screen.Favorites -> FavoritesScreen(vm)
        Screen.Points -> PointsScreen(vm)
        Screen.Coupons -> CouponsScreen(vm)
        Screen.Wallet -> WalletScreen(vm)
        is Screen.Chat -> ChatScreen(vm, s.convId)
        Screen.Changelog -> ChangelogScreen(vm)
        Screen.Merchant -> MerchantScreen(vm)
        Screen.MerchantApply -> MerchantApplyScreen(vm)
        Screen.MerchantProducts -> MerchantProductsScreen(vm)
        Screen.MerchantDashboard -> MerchantDashboardScreen(vm)
        Screen.DeliverySettings -> DeliverySettingsScreen(vm)
        Screen.Settlement -> SettlementScreen(vm)
        Screen.MerchantReviews -> MerchantReviewsScreen(vm)
        Screen.MerchantFood -> MerchantFoodScreen(vm)
        Screen.MerchantRefunds -> MerchantRefundsScreen(vm)
        Screen.AdminConsole -> AdminConsoleScreen(vm)
        Screen.Admin -> AdminScreen(vm)
    }
}
