/*
 * Reads a picked image, converts it to a data URL and uploads it, storing the returned URL in
 * shared cover state and then clearing the uploading flag.
 */
package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ImagePicker

internal class CoverImageUpload(
    private val vm: AppViewModel,
    private val context: Context,
    private val uri: Uri,
    private val uploadingState: MutableState<Boolean>,
    private val coverUrlState: MutableState<String>,
) {
    suspend fun upload() {
        // A read exception or null stream leaves bytes null, reaching the failure branch below.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        val dataUrl = bytes?.let { ImagePicker.toDataUrl(it) }
        if (dataUrl == null) {
            vm.show("图片读取失败")
            uploadingState.value = false
            return
        }
        runCatching { vm.api.uploadImage(dataUrl) }
            .onSuccess {
                // Only state changes here; the message says the cover takes effect after saving.
                coverUrlState.value = it
                vm.show("封面已上传，保存后生效")
            }
            .onFailure { vm.show(it.message ?: "上传失败") }
        uploadingState.value = false
    }
}
