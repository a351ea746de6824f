/*
 * Asks the API to unblock a conversation; only on success does it clear the blocked flag and show
 * a notice, and a failure is dropped without any message.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel

internal suspend fun unblockConversation(
    model: AppViewModel,
    convId: String,
    blocked: MutableState<Boolean>,
) {
    runCatching { model.api.blockConversation(convId, false) }
        .onSuccess {
            blocked.value = false
            model.show("\u5df2\u89e3\u9664\u62c9\u9ed1")
        }
}
