/*
 * Drives the wallpaper engine as the system would and checks what its WebView loads. It covers the
 * saved last_url_0 or the bare chart URL, and a chart 0 that the app saves later. It also covers
 * touch gestures that step the interval, refresh with the default timeframe, or are ignored when
 * held too long.
 */
package com.example.multichartview

import android.Manifest
import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveWallpaperTest {
    private val chart = "https://www.tradingview.com/chart/?symbol=FX%3AEURUSD"

    private fun touch(action: Int, fingers: Int, y: Float): MotionEvent {
        // Pointer ids run from 0, spaced 200 px apart on x, all at the same y; each event reports
        // every finger listed.
        val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 200f * it; this.y = y } }
        return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /** Fingers down one by one, all moved by [moveY] and lifted after [holdMillis]. */
    private fun MultiChartLiveWallpaperService.MultiChartEngine.gesture(fingers: Int, moveY: Float = 0f, holdMillis: Long = 0) {
        onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 500f))
        for (n in 2..fingers) onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, n, 500f))
        Thread.sleep(holdMillis)
        for (n in fingers downTo 2) onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, n, 500f + moveY))
        onTouchEvent(touch(MotionEvent.ACTION_UP, 1, 500f + moveY))
        // Lets posted loads and toasts run before the test looks at them.
        idle()
    }

    @Test
    fun loadsSavedChartThenTheNewChart0ThatTheAppSaves() {
        prefs().edit().putString("last_url_0", chart).commit()
        val engine = startWallpaper()
        assertEquals(chart, engine.webView!!.url)

        val activity = launch()
        // Makes the shadow run onPageFinished on later loads, so the activity saves the new URL as
        // last_url_0.
        shadowOf(activity.webViews[0]).performSuccessfulPageLoadClientCallbacks()
        activity.webViews[0].loadUrl("https://www.tradingview.com/chart/?symbol=NASDAQ%3AAAPL")
        idle()
        // The running wallpaper is expected to pick up the newly saved URL without being
        // restarted.
        assertEquals("https://www.tradingview.com/chart/?symbol=NASDAQ%3AAAPL", engine.webView!!.url)
    }

    @Test
    fun systemFindsTheWallpaperAndWithoutSavedUrlItLoadsTheChartPage() {
        val app = RuntimeEnvironment.getApplication()
        // single() fails unless exactly one service answers the wallpaper interface.
        val found = app.packageManager.queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.serviceInfo.permission)
        assertEquals(app.getString(R.string.wallpaper_description), WallpaperInfo(app, found).loadDescription(app.packageManager))
        assertEquals("https://www.tradingview.com/chart/", startWallpaper().webView!!.url)
    }

    @Test
    fun twoFingerTapIsNextTimeframeAndThreeFingerTapPreviousWrappingAtBothEnds() {
        prefs().edit().putString("last_url_0", "$chart&interval=M").commit()
        val engine = startWallpaper()

        // Starting from interval M, two fingers step forward and wrap to 1, toasted as M1; three
        // fingers step back and wrap to M, toasted as MN.
        engine.gesture(2)
        assertEquals("$chart&interval=1", engine.webView!!.url)
        assertEquals("Timeframe: M1", ShadowToast.getTextOfLatestToast())
        engine.gesture(3)
        assertEquals("$chart&interval=M", engine.webView!!.url)
        assertEquals("Timeframe: MN", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twoFingerSwipeDownRefreshesWithDefaultTimeframe() {
        prefs().edit().putString("last_url_0", chart).putString("default_tf_0", "60").commit()
        val engine = startWallpaper()
        engine.gesture(2, moveY = 200f)
        // The saved symbol is dropped, and only the default interval from default_tf_0 is kept.
        assertEquals("https://www.tradingview.com/chart/?interval=60", engine.webView!!.url)
        assertEquals("Refreshing Chart...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapHeldLongerThan500msChangesNothing() {
        prefs().edit().putString("last_url_0", chart).commit()
        val engine = startWallpaper()
        // 600 ms is longer than the 500 ms that the test name allows for a tap.
        engine.gesture(2, holdMillis = 600)
        assertEquals(chart, engine.webView!!.url)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
