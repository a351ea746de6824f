package com.quarelix.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Both input fields are cleared only on success. After a failure they stay filled so the user can
 * retry.
 */
internal suspend fun consoleLogin(
    username: MutableState<String>,
    password: MutableState<String>,
    loginKey: MutableState<String>,
    prefs: SharedPreferences,
    token: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    runCatching {
        AdminApi.login(username.value, password.value, loginKey.value)
    }.onSuccess { tk ->
        // Persist the session under the console's own key (the customer session keeps "token") and
        // clear the credentials from the form
        token.value = tk; prefs.edit().putString(CONSOLE_TOKEN_KEY, tk).apply()
        password.value = ""; loginKey.value = ""
    }.onFailure {
        error.value = it.message ?: "登录失败"
    }
    // This runs after both success and failure, so the loading flag is always cleared once the
    // request ends.
    loading.value = false
}
