/*
 * Draws the home-screen widget from the Store. The system calls onUpdate with the ids it wants
 * redrawn, and other code calls updateAll after a change, which looks up every placed widget of
 * this provider. Both routes go through draw, which builds one RemoteViews and applies it to all
 * the given ids.
 */
package com.garvevex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.garvevex.app.MainActivity
import com.garvevex.app.R
import com.garvevex.app.data.Store

/** Home-screen widget: the person's name and the card's summary lines; a tap opens the card. */
class EmergencyWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        draw(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        /** Redraws every placed widget from the Store. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Looks up ids by this provider's component, so widgets of any other provider are
            // never touched.
            draw(context, manager, manager.getAppWidgetIds(ComponentName(context, EmergencyWidgetProvider::class.java)))
        }

        /**
         * Reads the profile again on each call, so the widget shows the latest save. Every id
         * receives the same views, so all placed widgets look alike.
         */
        private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val p = Store(context).getProfile()
            val views = RemoteViews(context.packageName, R.layout.widget_emergency)
            // A blank name falls back to the app name, the same rule the notification title
            // follows.
            views.setTextViewText(R.id.widget_name, p.fullName.ifBlank { context.getString(R.string.app_name) })
            views.setTextViewText(R.id.widget_summary, p.summaryLines().joinToString("\n"))
            // A tap anywhere on the root view opens MainActivity through the same pending intent
            // the notification uses.
            views.setOnClickPendingIntent(R.id.widget_root, MainActivity.pendingIntent(context))
            manager.updateAppWidget(ids, views)
        }
    }
}
