package com.example.multichartview

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Reload, previous and next timeframe for the wallpaper chart. Clicks loop back here and are
 * relayed as in-app broadcasts.
 */
class MultiChartWidget : AppWidgetProvider() {

    /**
     * Every instance of the widget gets the same three click intents.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setOnClickPendingIntent(R.id.btnWidgetReload, getActionIntent(context, ACTION_WIDGET_RELOAD))
            views.setOnClickPendingIntent(R.id.btnWidgetPrevTF, getActionIntent(context, ACTION_WIDGET_PREV_TF))
            views.setOnClickPendingIntent(R.id.btnWidgetNextTF, getActionIntent(context, ACTION_WIDGET_NEXT_TF))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /** The actions differ, so the three PendingIntents stay apart with one request code. */
    private fun getActionIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, MultiChartWidget::class.java).apply {
            this.action = action
        }
        // The three intents differ only by action. Immutable, because the receiver reads nothing
        // added on the sending side.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts to onUpdate; the custom actions are handled
        // below.
        super.onReceive(context, intent)
        when (intent.action) {
            // Other actions get only what super does.
            ACTION_WIDGET_RELOAD, ACTION_WIDGET_PREV_TF, ACTION_WIDGET_NEXT_TF -> {
                // The same action, sent to the app's package, reaches the wallpaper's receiver.
                val chartIntent = Intent(intent.action)
                chartIntent.setPackage(context.packageName)
                context.sendBroadcast(chartIntent)
            }
        }
    }

    companion object {
        const val ACTION_WIDGET_RELOAD = "com.example.multichartview.ACTION_WIDGET_RELOAD"
        const val ACTION_WIDGET_PREV_TF = "com.example.multichartview.ACTION_WIDGET_PREV_TF"
        const val ACTION_WIDGET_NEXT_TF = "com.example.multichartview.ACTION_WIDGET_NEXT_TF"
    }
}
