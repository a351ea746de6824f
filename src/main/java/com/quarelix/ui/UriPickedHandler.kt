/*
 * Adapts a picked-Uri callback to onAdminUriPicked. It holds the scope, view model, context and
 * both key states, so a picker result can be passed as a single (Uri?) -> Unit.
 */
package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** 管理端：处理选中的 uri。 */
internal class UriPickedHandler(
    private val scope: CoroutineScope,
    private val keyFromFile: MutableState<Any?>,
    private val model: AppViewModel,
    private val context: Context,
    private val readingKey: MutableState<Any?>,
) : (Uri?) -> Unit {
    override fun invoke(picked: Uri?) {
        // picked may be null and is passed on unchanged.
        onAdminUriPicked(
            scope = scope,
            keyFromFile = keyFromFile,
            model = model,
            context = context,
            readingKey = readingKey,
            picked = picked
        )
    }
}
