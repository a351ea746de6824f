/*
 * Sends a message and shows an error on failure, then calls refreshMessages and clears the sending
 * flag.
 */
package com.quarelix.ui

import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ChatMessage

internal suspend fun sendChatMessage(
    vm: AppViewModel,
    convId: String,
    text: String,
    msgs: MutableState<List<ChatMessage>>,
    sending: MutableState<Boolean>,
) {
    runCatching { vm.api.sendMessage(convId, text) }
        .onFailure { vm.show(it.message ?: "\u53d1\u9001\u5931\u8d25") }
    // Runs whether or not sending failed.
    refreshMessages(vm, convId, msgs)
    // If refreshMessages throws, this line is skipped and the flag stays set.
    sending.value = false
}
