/*
 * Uploads a picked image as a data URL, then saves the returned URL as the store logo, showing a
 * message for each outcome.
 */
package com.quarelix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quarelix.AppViewModel
import com.quarelix.data.ImagePicker

// Reads the picked image, uploads it as a data URL and sets it as the store logo.
suspend fun uploadMerchantLogo(vm: AppViewModel, ctx: Context, uri: Uri, uploading: MutableState<Boolean>, reload: MutableState<Int>) {
    // A failed open or read, or a null stream, yields null and takes the read-failure branch.
    val data = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    val img = data?.let { ImagePicker.toDataUrl(it, 512, 88) }
    if (img == null) {
        vm.show("图片读取失败")
        uploading.value = false
        return
    }
    val upRes = runCatching { vm.api.uploadImage(img) }
    if (upRes.isSuccess) {
        val url = upRes.getOrThrow()
        val r = runCatching { vm.api.setStoreLogo(url) }
        if (r.isSuccess) {
            vm.show("店铺 logo 已更新")
            // Incrementing gives reload a new value on each success.
            reload.value = reload.value + 1
        } else {
            vm.show(r.exceptionOrNull()?.message ?: "保存失败")
        }
    } else {
        vm.show(upRes.exceptionOrNull()?.message ?: "上传失败")
    }
    // The early return above clears this flag itself.
    uploading.value = false
}
