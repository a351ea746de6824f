/*
 * Renders a menu button that blocks or unblocks a conversation through the API. The button closes
 * the menu first, then sends the request on the given scope. The shared blocked flag changes only
 * after the request succeeds, so the label, color and notice all follow the server's answer.
 */
package com.quarelix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.ui.theme.CG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatMenuItem(
    scope: CoroutineScope,
    vm: AppViewModel,
    convId: String,
    showMenu: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showMenu.value = false
            scope.launch {
                // Sends the opposite of the current flag; on failure the flag is left as it was
                // and the error message is shown.
                runCatching { vm.api.blockConversation(convId, !blocked.value) }
                    .onSuccess {
                        blocked.value = !blocked.value
                        vm.show(if (blocked.value) "\u5df2\u62c9\u9ed1" else "\u5df2\u89e3\u9664\u62c9\u9ed1")
                    }
                    .onFailure { vm.show(it.message ?: "\u64cd\u4f5c\u5931\u8d25") }
            }
        },
    ) {
        // Label and color are read from the blocked flag, so they switch once a request succeeds.
        Text(
            text = if (blocked.value) "\u89e3\u9664\u62c9\u9ed1" else "\u62c9\u9ed1\u5bf9\u65b9",
            color = if (blocked.value) CG.blue else CG.red,
        )
    }
}
