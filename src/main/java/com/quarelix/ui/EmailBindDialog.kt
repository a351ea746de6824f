/*
 * Shows a dialog in which the user enters an email address, requests a six-digit code and submits
 * both to bind that address. Remembered local state holds the two inputs, a resend countdown and
 * two in-flight flags that gate the buttons. Sending calls vm.api.sendEmailCode and then starts a
 * 60-second countdown. Confirming calls vm.api.bindEmail and closes the dialog only on success.
 * Every outcome is reported through vm.show.
 */
package com.quarelix.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 邮箱绑定 / 更换邮箱 */
@Composable
fun EmailBindDialog(vm: AppViewModel, initial: String = "", onDismiss: () -> Unit) {
    // Starts from initial, so changing an existing address opens with it prefilled; remember has
    // no key, so a later change to initial does not reset the field.
    var email by remember { mutableStateOf(initial) }
    var code by remember { mutableStateOf("") }
    var countdown by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Ticks the resend countdown once per second while it is running
    if (countdown > 0) {
        // Keying on countdown restarts the effect after each decrement, giving one tick per second
        // (60, then 59 a second later, down to 0), after which the enclosing if drops the effect.
        LaunchedEffect(countdown) { delay(1000); if (countdown > 0) countdown -= 1 }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.isBlank()) "绑定邮箱" else "更换邮箱", fontSize = 16.sp) },
        text = {
            Column {
                Text("绑定后可用于找回账号、接收订单通知。", fontSize = 11.sp, color = CG.sub)
                Spacer(Modifier.height(12.dp))
                // Every edit is trimmed, so spaces typed at either end never reach the state.
                OutlinedTextField(email, { email = it.trim() }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("邮箱") }, singleLine = true, shape = RoundedCornerShape(10.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An edit is accepted only if the raw text is at most 6 characters, and then
                    // non-digits are dropped: typing "12a4" stores "124", while pasting 7
                    // characters is ignored entirely.
                    OutlinedTextField(code, { if (it.length <= 6) code = it.filter(Char::isDigit) },
                        modifier = Modifier.weight(1f), label = { Text("验证码") }, singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    Spacer(Modifier.width(8.dp))
                    TextButton(
                        onClick = {
                            sending = true
                            scope.launch {
                                // A non-null result is treated as a development code, filled
                                // straight into the code field and shown; null means the code went
                                // to the mailbox.
                                runCatching { vm.api.sendEmailCode(email) }.onSuccess { devCode ->
                                    if (devCode != null) { code = devCode; vm.show("验证码：$devCode（开发模式）") }
                                    else vm.show("验证码已发送到邮箱")
                                    countdown = 60
                                }.onFailure { vm.show(it.message ?: "发送失败") }
                                // Runs after both success and failure, because runCatching keeps
                                // the exception inside the coroutine, so the button re-enables.
                                sending = false
                            }
                        },
                        enabled = countdown == 0 && !sending && email.contains("@")
                    ) { Text(if (countdown > 0) "${countdown}s" else "获取验证码", fontSize = 12.sp) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // On failure the dialog stays open with both inputs kept, and busy is
                        // cleared so the user can retry.
                        runCatching { vm.api.bindEmail(email, code) }.onSuccess {
                            vm.show("邮箱已绑定"); onDismiss() }.onFailure { vm.show(it.message ?: "绑定失败") }
                        busy = false }
                },
                enabled = !busy && email.contains("@") && code.length == 6
            ) { Text(if (busy) "绑定中…" else "确认绑定") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } }
    )
}
