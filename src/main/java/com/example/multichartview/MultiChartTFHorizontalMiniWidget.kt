/*
 * Home-screen widget with six timeframe buttons and a rules button. Each click returns to this
 * provider as a broadcast, and onReceive relays it as a broadcast limited to this app's package
 * for another receiver to act on. The buttons do nothing until onUpdate has attached their
 * PendingIntents for that widget instance. A timeframe button carries its value as an extra, while
 * the rules button carries only its action.
 */
package com.example.multichartview

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class MultiChartTFHorizontalMiniWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_tf_mini_horizontal_layout)

            views.setOnClickPendingIntent(R.id.btnWidgetM5, getTFIntent(context, "5"))
            views.setOnClickPendingIntent(R.id.btnWidgetM15, getTFIntent(context, "15"))
            views.setOnClickPendingIntent(R.id.btnWidgetM30, getTFIntent(context, "30"))
            views.setOnClickPendingIntent(R.id.btnWidgetH1, getTFIntent(context, "60"))
            views.setOnClickPendingIntent(R.id.btnWidgetH4, getTFIntent(context, "240"))
            views.setOnClickPendingIntent(R.id.btnWidgetD1, getTFIntent(context, "D"))

            // btnWidgetRules'a tıklayınca widget'a ACTION_WIDGET_TOGGLE_RULES broadcast'i gönderilir
            val toggleIntent = Intent(context, MultiChartTFHorizontalMiniWidget::class.java).apply {
                action = ACTION_WIDGET_TOGGLE_RULES
            }
            // Request code 0 cannot clash with the timeframe intents, because the action differs.
            val togglePending = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btnWidgetRules, togglePending)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * The request code is the value's hashCode plus one, so "5" gives 54 and "240" gives 49711.
     * Distinct codes keep a separate PendingIntent for each button; with a shared code,
     * FLAG_UPDATE_CURRENT would overwrite every button's extra with the last value set.
     */
    private fun getTFIntent(context: Context, tfValue: String): PendingIntent {
        val intent = Intent(context, MultiChartTFHorizontalMiniWidget::class.java).apply {
            action = ACTION_WIDGET_SET_TF
            putExtra(EXTRA_TF_VALUE, tfValue)
        }
        return PendingIntent.getBroadcast(
            context, tfValue.hashCode() + 1, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Other actions, including the standard widget broadcasts handled by super, are not
        // relayed.
        when (intent.action) {
            ACTION_WIDGET_SET_TF -> {
                // Null if the extra is absent; it is forwarded unchanged.
                val tfValue = intent.getStringExtra(EXTRA_TF_VALUE)
                // Seçilen zaman dilimini uygulama içi alıcıya ilet
                val chartIntent = Intent("com.example.multichartview.ACTION_WIDGET_DIRECT_TF")
                // Restricts delivery to receivers inside this app's own package.
                chartIntent.setPackage(context.packageName)
                chartIntent.putExtra("TF_VALUE", tfValue)
                context.sendBroadcast(chartIntent)
            }
            ACTION_WIDGET_TOGGLE_RULES -> {
                val chartIntent = Intent("com.example.multichartview.ACTION_WIDGET_TOGGLE_RULES")
                chartIntent.setPackage(context.packageName)
                context.sendBroadcast(chartIntent)
            }
        }
    }

    companion object {
        const val ACTION_WIDGET_SET_TF = "com.example.multichartview.ACTION_WIDGET_SET_TF"
        const val ACTION_WIDGET_TOGGLE_RULES = "com.example.multichartview.ACTION_WIDGET_TOGGLE_RULES"
        const val EXTRA_TF_VALUE = "EXTRA_TF_VALUE"
    }
}
