/*
 * App widget offering ten timeframe buttons, from one minute to monthly, plus a rules button.
 * onUpdate attaches a broadcast PendingIntent to each button, aimed back at this provider.
 * onReceive turns those clicks into package-restricted broadcasts: the chosen value goes under
 * "TF_VALUE", and a rules click goes out as a bare toggle action. The action strings are the same
 * as in the other widget providers, but the explicit component keeps this provider's
 * PendingIntents apart from theirs.
 */
package com.example.multichartview

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class MultiChartTFHorizontalWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_timeframe_horizontal_layout)

            views.setOnClickPendingIntent(R.id.btnWidgetM1, getTFIntent(context, "1"))
            views.setOnClickPendingIntent(R.id.btnWidgetM3, getTFIntent(context, "3"))
            views.setOnClickPendingIntent(R.id.btnWidgetM5, getTFIntent(context, "5"))
            views.setOnClickPendingIntent(R.id.btnWidgetM15, getTFIntent(context, "15"))
            views.setOnClickPendingIntent(R.id.btnWidgetM30, getTFIntent(context, "30"))
            views.setOnClickPendingIntent(R.id.btnWidgetH1, getTFIntent(context, "60"))
            views.setOnClickPendingIntent(R.id.btnWidgetH4, getTFIntent(context, "240"))
            views.setOnClickPendingIntent(R.id.btnWidgetD1, getTFIntent(context, "D"))
            views.setOnClickPendingIntent(R.id.btnWidgetW1, getTFIntent(context, "W"))
            views.setOnClickPendingIntent(R.id.btnWidgetMN, getTFIntent(context, "M"))

            // btnWidgetRules'a tıklayınca widget'a ACTION_WIDGET_TOGGLE_RULES broadcast'i gönderilir
            val toggleIntent = Intent(context, MultiChartTFHorizontalWidget::class.java).apply {
                action = ACTION_WIDGET_TOGGLE_RULES
            }
            // Request code 0 matches none of the timeframe codes, and the action differs in any
            // case.
            val togglePending = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btnWidgetRules, togglePending)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * The request code is the plain hashCode: "1" gives 49, "D" gives 68, "60" gives 1722 and
     * "240" gives 49710. All ten values give distinct codes, so each button keeps its own extra
     * instead of sharing one PendingIntent that FLAG_UPDATE_CURRENT would overwrite.
     */
    private fun getTFIntent(context: Context, tfValue: String): PendingIntent {
        val intent = Intent(context, MultiChartTFHorizontalWidget::class.java).apply {
            action = ACTION_WIDGET_SET_TF
            putExtra(EXTRA_TF_VALUE, tfValue)
        }
        return PendingIntent.getBroadcast(
            context, tfValue.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A click on any of this widget's buttons arrives here; other actions pass through super
        // alone.
        when (intent.action) {
            ACTION_WIDGET_SET_TF -> {
                // The extra may be null if absent, and it is relayed as is.
                val tfValue = intent.getStringExtra(EXTRA_TF_VALUE)
                // Seçilen zaman dilimini uygulama içi alıcıya ilet
                val chartIntent = Intent("com.example.multichartview.ACTION_WIDGET_DIRECT_TF")
                // Without a package, an implicit broadcast could reach receivers in other apps.
                chartIntent.setPackage(context.packageName)
                chartIntent.putExtra("TF_VALUE", tfValue)
                context.sendBroadcast(chartIntent)
            }
            ACTION_WIDGET_TOGGLE_RULES -> {
                // The outgoing toggle uses the same action string as the incoming one, but it is
                // not addressed to this provider, so it is not received here again.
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
