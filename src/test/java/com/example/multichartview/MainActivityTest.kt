/*
 * Checks the chart screen: where each chart's first page comes from and the layout around the
 * charts. It also covers reloading, the script and saving on a finished page, and how a sign-in
 * popup opens and closes.
 */
package com.example.multichartview

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsChartsFromSavedUrlOrDefaultSymbol() {
        // Chart 0 has a saved page; chart 1 has only a default symbol, which chartUrl encodes with
        // %3A.
        prefs().edit().putString("last_url_0", "https://www.tradingview.com/chart/?interval=60")
            .putString("default_symbol_1", "NASDAQ:AAPL").commit()
        val activity = launch()

        val container = activity.findViewById<LinearLayout>(R.id.linearLayoutContainer)
        assertSame(activity.findViewById<View>(R.id.scrollContainer), container.parent)
        assertTrue(activity.webViews.size >= 2)
        // The charts are the container's only children, in index order.
        assertEquals(activity.webViews, (0 until container.childCount).map { container.getChildAt(it) })
        assertEquals("https://www.tradingview.com/chart/?interval=60", activity.webViews[0].url)
        assertEquals("https://www.tradingview.com/chart/?symbol=NASDAQ%3AAAPL", activity.webViews[1].url)
        val menu = activity.findViewById<View>(R.id.bottomMenuContainer)
        assertSame(menu, activity.findViewById<View>(R.id.cardReload).parent)
        assertSame(menu, activity.findViewById<View>(R.id.cardSettings).parent)
    }

    @Test
    fun reloadReloadsEveryChart() {
        val activity = launch()
        activity.findViewById<View>(R.id.cardReload).performClick()
        activity.webViews.forEach { assertEquals(1, shadowOf(it).reloadInvocations) }
    }

    @Test
    fun finishedChartPageGetsScriptAndIsSaved() {
        val activity = launch()
        // Only chart 1 runs its client callbacks, so only last_url_1 is written; the first load in
        // launch came before this and saved nothing.
        shadowOf(activity.webViews[1]).performSuccessfulPageLoadClientCallbacks()
        activity.webViews[1].loadUrl("https://www.tradingview.com/chart/?interval=D")
        idle()

        assertEquals(AUTO_CLICK_SCRIPT, shadowOf(activity.webViews[1]).lastEvaluatedJavascript)
        assertEquals("https://www.tradingview.com/chart/?interval=D", prefs().getString("last_url_1", null))
        assertNull(prefs().getString("last_url_0", null))
    }

    private fun openPopup(activity: MainActivity): WebView {
        val chart = activity.webViews[0]
        // Builds the transport and the message that a WebView would pass to onCreateWindow.
        val transport = chart.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(chart).webChromeClient.onCreateWindow(chart, false, true, message))
        // The popup sits in its own FrameLayout, which openPopup adds to mainRoot.
        assertSame(activity.mainRoot, transport.webView.parent.parent)
        return transport.webView
    }

    @Test
    fun signInPopupClosesBackOnTradingViewAndReloadsCharts() {
        val activity = launch()
        val popup = openPopup(activity)
        val client = shadowOf(popup).webViewClient
        assertTrue(client is PopupWebViewClient)

        // The Google sign-in page names tradingview.com only as where it returns to.
        client.onPageStarted(popup, "https://accounts.google.com/o/oauth2/auth?redirect_uri=https://www.tradingview.com/", null)
        idle()
        // A page that names the chart site only in its redirect parameter keeps the popup open.
        assertSame(activity.mainRoot, popup.parent.parent)

        client.onPageStarted(popup, "https://www.tradingview.com/", null)
        idle()
        // Reaching the chart site itself removes the popup's layout and reloads each chart once.
        assertNull(popup.parent.parent)
        activity.webViews.forEach { assertEquals(1, shadowOf(it).reloadInvocations) }
    }

    @Test
    fun popupClosedByItsPageIsRemoved() {
        val activity = launch()
        val popup = openPopup(activity)
        // Calls onCloseWindow the way the WebView does when the page closes its own window.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertNull(popup.parent.parent)
    }
}
