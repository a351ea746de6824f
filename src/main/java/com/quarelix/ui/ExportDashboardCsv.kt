/*
 * Downloads a dashboard CSV for the from/to range and shares it. exportDashboardCsv fetches the
 * export, passes it to shareCsv and reports the result through vm.show. shareCsv writes the text
 * into the canonical cache directory, exposes it through FileProvider and opens an ACTION_SEND
 * chooser.
 */
package com.quarelix.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.quarelix.AppViewModel
import com.quarelix.data.CsvExport
import java.io.File
import kotlin.text.Charsets

/** 把当前看板区间导出 CSV 文件,通过 ACTION_SEND 分享 */
internal suspend fun exportDashboardCsv(
    vm: AppViewModel,
    fromArg: String?,
    toArg: String?,
    ctx: Context,
    exporting: MutableState<Boolean>,
) {
    try {
        val resp = vm.api.exportDashboard(null, fromArg, toArg)
        shareCsv(ctx, resp, "quarelix-dashboard.csv", "青禾校园购看板导出", "导出看板 CSV")
        vm.show("已生成 ${resp.filename}")
    } catch (e: Exception) {
        vm.show(e.message ?: "导出失败")
    } finally {
        // Clears the caller's exporting flag after success or failure.
        exporting.value = false
    }
}

/** Writes [resp] to the cache directory and offers it through ACTION_SEND (FileProvider). */
internal fun shareCsv(ctx: Context, resp: CsvExport, fallbackName: String, subject: String, chooser: String) {
    val baseDir = ctx.cacheDir.canonicalFile
    val csvFile = File(baseDir, resp.filename.ifBlank { fallbackName }).canonicalFile
    // Blocks names that resolve outside the cache directory, such as ../x.csv; the trailing
    // separator also rejects the directory itself and siblings sharing its prefix.
    if (!csvFile.path.startsWith(baseDir.path + File.separator)) {
        throw IllegalArgumentException("导出文件名无效")
    }
    csvFile.writeText(resp.csv, Charsets.UTF_8)
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", csvFile)
    val share = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(share, chooser))
}
