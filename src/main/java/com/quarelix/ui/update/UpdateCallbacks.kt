package com.quarelix.ui.update

import com.quarelix.data.AppVersion

/**
 * 升级弹窗回调。
 *
 * - 默认所有方法都是 no-op：UI 实现只需要 override 自己关心的事件
 */
interface UpdateCallbacks {
    /** 开始检查更新。 */
    fun onCheckStart() {}

    /**
     * 检查结果回调。
     * @param version 检查到的版本
     * @param error 检查失败时的异常
     */
    fun onCheckResult(version: AppVersion?, error: Throwable?) {}

    /**
     * 开始下载。
     * @param version 待下载的目标版本
     */
    fun onDownloadStart(version: AppVersion) {}

    /**
     * 下载进度回调。
     * @param progress 进度比例
     * @param downloaded 已下载字节数
     * @param total 总字节数
     * @param speed 当前下载速度
     */
    fun onDownloadProgress(
        progress: Float,
        downloaded: Long,
        total: Long,
        speed: Long
    ) {}

    /** 下载暂停。 */
    fun onDownloadPaused() {}

    /**
     * 下载完成。
     * @param path 下载文件路径
     */
    fun onDownloadCompleted(path: String) {}

    /** 下载取消。 */
    fun onDownloadCancelled() {}

    /** 拉起安装器后触发。 */
    fun onInstallLaunched() {}
}
