/*
 * Renders the register text button, which runs consoleRegister in the caller's coroutine scope and
 * passes the form states straight through so the suspend call can update them.
 */
package com.quarelix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RegisterButton(
    scope: CoroutineScope,
    regInvite: MutableState<String>,
    regUser: MutableState<String>,
    regName: MutableState<String>,
    regPwd: MutableState<String>,
    regKey: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    showRegister: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The click lambda is remembered with scope as its only key, so it is rebuilt only when a
    // different scope is passed.
    TextButton(onClick = remember(scope) {
        {
            scope.launch {
                consoleRegister(
                    regInvite, regUser, regName, regPwd,
                    regKey, username, password, showRegister, error
                )
            }
        }
    }) { Text("注册") }
}
