/*
 * Posts a system notification on the "notices" channel. On API 26 and later it creates that
 * channel before each post, because a channel must exist before a notification can appear there.
 */
package com.quarelix.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quarelix.R

/** 站内通知 → 系统通知（"站内通知"渠道）。未获通知权限时静默跳过。 */
object NoticeNotifier {
    private const val CHANNEL = "notices"

    fun show(context: Context, id: Int, title: String, text: String) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL, "站内通知", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.mcs_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        try { NotificationManagerCompat.from(context).notify(id, n) } catch (_: SecurityException) {}
    }
}
