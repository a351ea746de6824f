/*
 * Sends the invite, user, name and password fields to AdminApi.register; on success the returned
 * key goes into regKey, whose earlier value is never sent.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState

internal suspend fun consoleRegister(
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
    runCatching {
        AdminApi.register(regInvite.value, regUser.value, regName.value, regPwd.value)
    }.onSuccess { key ->
        // Prefill the login form with the new account and close the register form
        regKey.value = key; username.value = regUser.value; password.value = regPwd.value; showRegister.value = false
    }.onFailure {
        // The message is stored unchanged, so a failure without a message leaves error null.
        error.value = it.message
    }
}
