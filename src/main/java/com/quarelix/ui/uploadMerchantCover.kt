package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ImagePicker

internal suspend fun uploadMerchantCover(
    model: AppViewModel,
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    coverUrl: MutableState<String>
) {
    // A missing stream or a read error both leave bytes null, ending in the read-failure message.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    val cover = bytes?.let { ImagePicker.toDataUrl(it) }
    if (cover == null) {
        model.show("图片读取失败")
        uploading.value = false
        return
    }

    runCatching { model.api.uploadImage(cover) }
        .onSuccess {
            coverUrl.value = it
            model.show("封面已上传")
        }
        .onFailure { model.show(it.message ?: "上传失败") }
    // Cleared after success or failure alike, matching the early return above.
    uploading.value = false
}
