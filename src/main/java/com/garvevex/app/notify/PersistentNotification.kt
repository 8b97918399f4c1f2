/*
 * Keeps one ongoing, low-importance notification in step with the Store. Each call to sync reads
 * the enabled setting, the permission and the profile afresh, then either cancels the notification
 * or posts it again under the same id. Nothing in this object watches the Store, so sync must be
 * called again after every save, delete or change of the setting. hasPermission is also used
 * inside sync to decide, by Android version, whether posting can happen at all.
 */
package com.garvevex.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.garvevex.app.MainActivity
import com.garvevex.app.R
import com.garvevex.app.data.Store

/** The always-visible notification: one ongoing notification that shows what the Store holds. */
object PersistentNotification {
    private const val CHANNEL_ID = "emergency_card"
    /**
     * A fixed id means each notify replaces the earlier notification and cancel removes it, so
     * this object never shows more than one.
     */
    private const val NOTIFICATION_ID = 1

    // POST_NOTIFICATIONS is a runtime permission from Android 13; below that posting needs none.
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Shows the notification while its setting is on and posting is allowed, and removes it otherwise. */
    fun sync(context: Context) {
        // The non-null assertion throws if the system returns no NotificationManager.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val store = Store(context)
        // Cancelling when the setting is off or the permission is gone takes down a notification
        // that was posted while both held.
        if (!store.persistentNotificationEnabled || !hasPermission(context)) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        val name = context.getString(R.string.app_name)
        // A channel must exist before posting on Android 8 and later. Creating it again with the
        // same id on every sync makes no second channel, and low importance keeps it silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
        val p = store.getProfile()
        val summary = p.summaryLines().joinToString("\n")
        // Collapsed, the notification shows the content text; expanded, BigTextStyle shows every
        // summary line. A blank name falls back to the app name as the title, and public
        // visibility lets the content show on the lock screen.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cross)
            .setContentTitle(p.fullName.ifBlank { name })
            .setContentText(summary)
            .setStyle(Notification.BigTextStyle().bigText(summary))
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(MainActivity.pendingIntent(context))
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
