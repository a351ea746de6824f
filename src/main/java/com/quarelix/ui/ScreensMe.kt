package com.quarelix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.Screen
import com.quarelix.ui.theme.CG

/** 「我的」tab：资料、各入口、邮箱、服务器地址与测试连接、退出登录。 */
@Composable
fun MeScreen(vm: AppViewModel) {
    val user = vm.user
    var balance by remember { mutableStateOf<Double?>(null) }
    var email by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var showEmail by remember { mutableStateOf(false) }
    var base by remember { mutableStateOf(vm.baseUrl) }
    var probe by remember { mutableStateOf("") }
    LaunchedEffect(user, showEmail) {
        balance = runCatching { vm.api.wallet().balance }.getOrNull()
        email = runCatching { vm.api.myEmail() }.getOrNull()
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CG.surface).padding(16.dp)) {
            Text(user?.nickname ?: "未登录", color = CG.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(user?.phone?.ifBlank { "未绑定手机号" } ?: "", color = CG.sub, fontSize = 13.sp)
            Text(if (user?.isStudent == true) "已认证学生 · ${user.student?.realName.orEmpty()}" else "未认证学生", color = if (user?.isStudent == true) CG.green else CG.orange, fontSize = 12.sp)
            StatRow("钱包余额", balance?.let { "¥${money(it)}" } ?: "—", CG.red)
        }
        Spacer(Modifier.height(12.dp))
        MeEntry("我的订单") { vm.push(Screen.Orders) }
        MeEntry("校园钱包") { vm.push(Screen.Wallet) }
        MeEntry("我的收藏") { vm.push(Screen.Favorites) }
        MeEntry("领券中心") { vm.push(Screen.Coupons) }
        MeEntry("我的积分") { vm.push(Screen.Points) }
        MeEntry("学生认证") { vm.push(Screen.StudentVerify) }
        MeEntry("账号安全", user?.phone?.ifBlank { null } ?: "未绑定手机号") { vm.openPhoneBind() }
        MeEntry("绑定邮箱", email?.first?.ifBlank { null } ?: "未绑定") { showEmail = true }
        MeEntry("商家中心") { vm.push(Screen.Merchant) }
        if (user?.isAdmin == true) MeEntry("平台管理") { vm.push(Screen.Admin) }
        MeEntry("管理控制台") { vm.push(Screen.AdminConsole) }
        MeEntry("更新日志") { vm.push(Screen.Changelog) }
        MeEntry("检查更新") { vm.push(Screen.UpdateCheck) }
        Spacer(Modifier.height(12.dp))
        Text("服务器地址", color = CG.sub, fontSize = 12.sp)
        OutlinedTextField(base, { base = it.trim() }, Modifier.fillMaxWidth(), singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.saveBaseUrl(base); vm.show("服务器地址已保存") }) { Text("保存地址") }
            TextButton(onClick = { vm.saveBaseUrl(base); probe = "测试中…"; vm.testConnection { ok -> probe = if (ok) "连接成功" else "连接失败" } }) { Text("测试连接") }
            Text(probe, color = if (probe == "连接成功") CG.green else CG.sub, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        GhostButton("退出登录") { vm.logout() }
    }
    if (showEmail) EmailBindDialog(vm, email?.first.orEmpty()) { showEmail = false }
}

@Composable
private fun MeEntry(label: String, value: String = "", onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CG.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = CG.sub, fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        Text("›", color = CG.text3, fontSize = 16.sp)
    }
    DividerLine()
}

/** 学生认证：公开考号 + 真实姓名 + 宿舍；成功后 verifyStudent 自行返回上一页。 */
@Composable
fun StudentVerifyScreen(vm: AppViewModel) {
    var examNo by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var dorm by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        OutlinedTextField(examNo, { if (it.length <= 8) examNo = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("公开考号（8 位）") }, singleLine = true)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("真实姓名") }, singleLine = true)
        OutlinedTextField(dorm, { dorm = it }, Modifier.fillMaxWidth(), label = { Text("宿舍") }, singleLine = true)
        Spacer(Modifier.height(20.dp))
        PrimaryButton("提交认证", examNo.isNotBlank() && name.isNotBlank()) { vm.verifyStudent(examNo, name, dorm) }
    }
}
