/*
 * Robolectric tests that place the app's widgets through the shadow AppWidgetManager, tap their
 * buttons and check which URL the running wallpaper engine's WebView ends up on. A test that needs
 * one writes preferences with commit before startWallpaper, then creates widgets and taps. Each
 * tap runs idle() before the URL is read.
 */
package com.example.multichartview

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val chart = "https://www.tradingview.com/chart/?symbol=FX%3AEURUSD"

    /** Places the widget as a home screen does and gives its view. */
    private fun widget(provider: Class<out AppWidgetProvider>, layout: Int): View {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is created from the provider and layout, and the view shown for it is
        // returned, so the buttons are found by id on it.
        return manager.getViewFor(manager.createWidget(provider, layout))
    }

    private fun View.tap(button: Int) {
        findViewById<View>(button).performClick()
        idle()
    }

    @Test
    fun timeframeWidgetsSetIntervalAndToggleRulesBackToTheChart() {
        // The saved URL is the base that every interval tap builds on. For the weekly button, the
        // expected URL is chart plus &interval=W.
        prefs().edit().putString("last_url_0", chart).commit()
        val engine = startWallpaper()
        val widgets = listOf(
            Triple(widget(MultiChartTFWidget::class.java, R.layout.widget_timeframe_layout), R.id.btnWidgetW1, "W"),
            Triple(widget(MultiChartTFHorizontalWidget::class.java, R.layout.widget_timeframe_horizontal_layout), R.id.btnWidgetM3, "3"),
            Triple(widget(MultiChartTFHorizontalMiniWidget::class.java, R.layout.widget_tf_mini_horizontal_layout), R.id.btnWidgetH4, "240"))
        for ((view, button, interval) in widgets) {
            view.tap(button)
            assertEquals("$chart&interval=$interval", engine.webView!!.url)
            // A first Rules tap replaces the chart with the bundled trading rules page.
            view.tap(R.id.btnWidgetRules)
            assertEquals("file:///android_asset/trading_rules.html", engine.webView!!.url)
            view.tap(R.id.btnWidgetD1)
            assertEquals("$chart&interval=D", engine.webView!!.url)
            // Two taps open and then close the rules page, which restores the chart with the D
            // interval last chosen.
            view.tap(R.id.btnWidgetRules)
            view.tap(R.id.btnWidgetRules)
            assertEquals("$chart&interval=D", engine.webView!!.url)
        }
    }

    @Test
    fun directTimeframeWithoutValueChangesNothing() {
        val engine = startWallpaper()
        app.sendBroadcast(Intent("com.example.multichartview.ACTION_WIDGET_DIRECT_TF").setPackage(app.packageName))
        idle()
        // Nothing was saved in this test, so the engine's bare chart address is expected and the
        // broadcast leaves it unchanged.
        assertEquals("https://www.tradingview.com/chart/", engine.webView!!.url)
    }

    @Test
    fun reloadWidgetStepsTimeframeAndRefreshesTheChart() {
        prefs().edit().putString("last_url_0", "$chart&interval=15").putString("default_tf_0", "D").commit()
        val engine = startWallpaper()
        val view = widget(MultiChartWidget::class.java, R.layout.widget_layout)

        view.tap(R.id.btnWidgetNextTF)
        // Stepping from 15 gives 30. Two steps back then go 30 to 15 to 5.
        assertEquals("$chart&interval=30", engine.webView!!.url)
        view.tap(R.id.btnWidgetPrevTF)
        view.tap(R.id.btnWidgetPrevTF)
        assertEquals("$chart&interval=5", engine.webView!!.url)
        view.tap(R.id.btnWidgetReload)
        // Reload drops the symbol and carries default_tf_0, here D, rather than the current 5.
        assertEquals("https://www.tradingview.com/chart/?interval=D", engine.webView!!.url)
    }
}
