/*
 * Widget provider with nine timeframe buttons and a rules button. It follows the same pattern as
 * the other timeframe widgets: onUpdate wires each button to a broadcast back to this class, and
 * onReceive relays the choice to an in-app receiver through a package-limited broadcast. Because a
 * PendingIntent's identity includes its component, these intents stay separate from the other
 * widgets' even where action and request code match.
 */
package com.example.multichartview

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class MultiChartTFWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // A fresh RemoteViews is built for each instance, and updateAppWidget replaces that
            // instance's whole layout.
            val views = RemoteViews(context.packageName, R.layout.widget_timeframe_layout)
            views.setOnClickPendingIntent(R.id.btnWidgetM1, getTFIntent(context, "1"))
            views.setOnClickPendingIntent(R.id.btnWidgetM5, getTFIntent(context, "5"))
            views.setOnClickPendingIntent(R.id.btnWidgetM15, getTFIntent(context, "15"))
            views.setOnClickPendingIntent(R.id.btnWidgetM30, getTFIntent(context, "30"))
            views.setOnClickPendingIntent(R.id.btnWidgetH1, getTFIntent(context, "60"))
            views.setOnClickPendingIntent(R.id.btnWidgetH4, getTFIntent(context, "240"))
            views.setOnClickPendingIntent(R.id.btnWidgetD1, getTFIntent(context, "D"))
            views.setOnClickPendingIntent(R.id.btnWidgetW1, getTFIntent(context, "W"))
            views.setOnClickPendingIntent(R.id.btnWidgetMN, getTFIntent(context, "M"))

            // btnWidgetRules'a tıklayınca widget'a ACTION_WIDGET_TOGGLE_RULES broadcast'i gönderilir
            val toggleIntent = Intent(context, MultiChartTFWidget::class.java).apply {
                action = ACTION_WIDGET_TOGGLE_RULES
            }
            // Fixed request code 0; the rules action keeps it distinct from every timeframe
            // PendingIntent.
            val togglePending = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btnWidgetRules, togglePending)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Request codes equal the hashCode of the value: "1" gives 49, "W" gives 87, "M" gives 77 and
     * "15" gives 1572. None of the nine repeats or equals 0, so each button resolves to its own
     * PendingIntent and keeps its own extra under FLAG_UPDATE_CURRENT.
     */
    private fun getTFIntent(context: Context, tfValue: String): PendingIntent {
        val intent = Intent(context, MultiChartTFWidget::class.java).apply {
            action = ACTION_WIDGET_SET_TF
            putExtra(EXTRA_TF_VALUE, tfValue)
        }
        return PendingIntent.getBroadcast(context, tfValue.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Only the two actions built by this class are relayed; anything else is left to super.
        when (intent.action) {
            ACTION_WIDGET_SET_TF -> {
                val tfValue = intent.getStringExtra(EXTRA_TF_VALUE)
                // The timeframe is sent on under the key "TF_VALUE", not EXTRA_TF_VALUE, and may
                // be null if the incoming extra was missing.
                val chartIntent = Intent("com.example.multichartview.ACTION_WIDGET_DIRECT_TF")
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
