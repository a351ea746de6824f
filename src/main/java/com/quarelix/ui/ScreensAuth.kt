/*
 * Builds the sign-in screen and a phone-binding dialog in Compose. LoginScreen keeps every form
 * field as remembered state and passes phone, code and nickname to AppViewModel to send codes, log
 * in, register, log in with WeChat or enter demo mode. WeChat login takes two steps: the button
 * starts it through WeChatAuth and sets wxWaiting, which launches an effect that polls WeChatAuth
 * for a code or error. The code-resend countdown advances through recomposition, with each tick
 * re-keying a one-shot effect. PhoneBindDialog keeps its own phone and code state and reports them
 * only through its callbacks.
 */
package com.quarelix.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.R
import com.quarelix.ui.theme.CG
import com.quarelix.wxapi.WeChatAuth
import kotlinx.coroutines.delay

/**
 * Login and registration share one form; isRegister only adds the nickname field and changes which
 * view-model call the main button makes.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    var isRegister by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means the send button can be enabled.
    var countdown by remember { mutableStateOf(0) }
    val context = LocalContext.current
    // True from a successful WeChatAuth.startLogin until polling ends, and it disables the WeChat
    // button in the meantime.
    var wxWaiting by remember { mutableStateOf(false) }
    var wxHint by remember { mutableStateOf("") }
    // Poll for the WeChat callback while a WeChat login is in progress.
    LaunchedEffect(wxWaiting) {
        // The effect restarts whenever wxWaiting changes, so setting it false inside the loop
        // relaunches this block, which then returns here at once.
        if (!wxWaiting) return@LaunchedEffect
        // 40 checks spaced 500 ms apart allow about 20 seconds. A received code is checked before
        // a pending error, so if both are present in one pass, the code is used.
        repeat(40) {
            WeChatAuth.consumeCode()?.let { c -> wxWaiting = false; vm.loginWithWeChat(c); return@LaunchedEffect }
            WeChatAuth.pendingError?.let { e -> wxWaiting = false; wxHint = e; return@LaunchedEffect }
            delay(500)
        }
        // Reached only when no code or error arrived in any of the 40 passes.
        wxWaiting = false; wxHint = "微信授权超时，请重试"
    }
    Box(modifier = Modifier.fillMaxSize().background(CG.surface), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(84.dp))
            Image(painter = painterResource(R.drawable.mcs_logo), contentDescription = "MCS 明德校园购", modifier = Modifier.height(96.dp))
            Spacer(Modifier.height(18.dp))
            Text("明德校园购", color = CG.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("明德中英文学校 · 校园综合购物平台", color = CG.sub, fontSize = 12.sp)
            Spacer(Modifier.height(36.dp))
            // An input longer than 11 characters is dropped whole; shorter input keeps only its
            // digits, so typing "138 12" stores "13812".
            OutlinedTextField(value = phone, onValueChange = { if (it.length <= 11) phone = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(), label = { Text("手机号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = CG.blue, unfocusedBorderColor = CG.line))
            Spacer(Modifier.height(12.dp))
            if (isRegister) {
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = CG.blue, unfocusedBorderColor = CG.line))
                Spacer(Modifier.height(12.dp))
            }
            // Same rule with a 6-character limit. The send button needs an 11-digit phone and a
            // finished countdown. Both callback branches start the 60-second countdown, and a
            // non-null value also fills in the code field.
            OutlinedTextField(
                value = code, onValueChange = { if (it.length <= 6) code = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(), label = { Text("验证码") }, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = CG.blue, unfocusedBorderColor = CG.line),
                trailingIcon = { TextButton(onClick = { vm.sendCode(phone) { dev -> if (dev != null) { code = dev; countdown = 60 } else countdown = 60 } }, enabled = countdown == 0 && phone.length == 11) { Text(if (countdown > 0) "${countdown}s" else "获取验证码", fontSize = 12.sp) } }
            )
            // Each decrement changes the effect key, so the old effect is cancelled and a new one
            // waits another second, giving 60, 59, … 0, after which this block leaves composition.
            if (countdown > 0) {
                LaunchedEffect(countdown) { delay(1000); if (countdown > 0) countdown -= 1 }
            }
            Spacer(Modifier.height(6.dp))
            Spacer(Modifier.height(24.dp))
            // Enabled only with an 11-digit phone and a 6-digit code; the nickname is passed as
            // typed.
            PrimaryButton(if (isRegister) "注册并登录" else "登录", phone.length == 11 && code.length == 6) { if (isRegister) vm.register(phone, name, code) else vm.login(phone, code) }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(if (isRegister) "已有账号？" else "还没有账号？", color = CG.sub, fontSize = 12.sp)
                // Switching modes keeps the typed phone, code and nickname, because the state
                // outlives the toggle.
                Text(if (isRegister) "去登录" else "去注册", fontSize = 12.sp, color = CG.blue, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { isRegister = !isRegister })
            }
            Spacer(Modifier.height(28.dp))
            Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.height(0.6.dp).weight(1f).background(CG.line)); Text("  或  ", color = CG.sub, fontSize = 11.sp); Box(Modifier.height(0.6.dp).weight(1f).background(CG.line)) }
            Spacer(Modifier.height(18.dp))
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp)).background(Color(0xFF07C160)).clickable(enabled = !wxWaiting) {
                    // Clears any hint from an earlier attempt before the new one starts.
                    wxHint = ""
                    // When startLogin returns false, only the hint is set and polling never
                    // starts.
                    if (WeChatAuth.startLogin(context)) wxWaiting = true else wxHint = "未检测到微信，请先安装微信"
                },
                contentAlignment = Alignment.Center
            ) { Text(if (wxWaiting) "等待微信授权…" else "微信一键登录或注册", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            // The hint row takes up space only when there is a message, whether from a missing
            // app, a WeChat error or a timeout.
            if (wxHint.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(wxHint, color = CG.red, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Offers a path into the app that skips sign-in entirely.
            GhostButton("先逛逛 · 离线体验") { vm.enterDemo() }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Shown after a WeChat login. Binding is confirmed through onBind, and both dismissing the dialog
 * and tapping the later button call onLater.
 */
@Composable
internal fun PhoneBindDialog(onBind: (String, String) -> Unit, onLater: () -> Unit, onSendCode: (String, (String?) -> Unit) -> Unit) {
    // The state is remembered inside the dialog, so its fields start empty again each time the
    // dialog re-enters composition.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            TextButton(onClick = { onBind(phone, code) }, enabled = phone.length == 11 && code.length == 6) { Text("绑定") }
        },
        dismissButton = { TextButton(onClick = onLater) { Text("稍后") } },
        title = { Text("绑定手机号") },
        text = {
            Column {
                Text("微信登录成功。绑定手机号后可接收订单通知、找回账号；也可以稍后到「账号安全」绑定。", color = CG.sub, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // Same digit-only, 11-character rule as the login screen's phone field.
                OutlinedTextField(value = phone, onValueChange = { if (it.length <= 11) phone = it.filter(Char::isDigit) }, label = { Text("手机号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Unlike the login screen, there is no countdown here: the send button depends
                // only on an 11-digit phone, and a non-null callback value fills in the code.
                OutlinedTextField(value = code, onValueChange = { if (it.length <= 6) code = it.filter(Char::isDigit) }, label = { Text("验证码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
                    trailingIcon = { TextButton(onClick = { onSendCode(phone) { dev -> if (dev != null) code = dev } }, enabled = phone.length == 11) { Text("获取验证码", fontSize = 12.sp) } })
            }
        }
    )
}
