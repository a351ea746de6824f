/*
 * Reads the image bytes on the IO dispatcher, turns them into a data URL and uploads it. A
 * non-blank returned URL is appended as a slot that holds both the remote URL and the local data
 * URL.
 */
package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ImagePicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadReviewImage(
    vm: AppViewModel,
    ctx: Context,
    uri: Uri,
    images: MutableState<List<ReviewImageSlot>>,
    uploading: MutableState<Boolean>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
        val dataUrl = bytes?.let { ImagePicker.toDataUrl(it, 900, 82) }
        // Null covers both a stream that could not be opened and a failed conversion.
        if (dataUrl == null) {
            vm.show("图片读取失败")
            return
        }
        val url = vm.api.uploadImage(dataUrl)
        if (url.isBlank()) {
            vm.show("图片上传失败，请重试")
            return
        }
        images.value = images.value + ReviewImageSlot(url, dataUrl)
    } catch (e: Exception) {
        vm.show(e.message ?: "图片上传失败")
    } finally {
        // Runs after success, after both early returns and after exceptions.
        uploading.value = false
    }
}
