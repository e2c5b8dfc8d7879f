package com.example.multichartview

import android.graphics.PixelFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Mode 0 is MODE_PRIVATE, the same name and mode as the app uses.
 */
fun prefs(name: String = "TradingPrefs") = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

/**
 * setup() runs create, start, postCreate, resume and visible.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * This moves the looper clock forward by millis and runs everything that falls due. With 0, it
 * runs only what is due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** Taps the entry of the latest dialog's list that starts with [item]. */
fun chooseInDialog(item: String) {
    val list = latestDialog().listView
    // The first entry whose text starts with item. It throws if no entry matches.
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(item) }
    list.performItemClick(null, position, position.toLong())
}

/** Runs the main looper until [condition] holds; background work (the network) goes on meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    // At most 10 s of real time. Each round sleeps 20 ms and moves the looper clock 100 ms.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
        idle(100)
    }
}

/** Creates the wallpaper engine as the system does, with a surface, and makes it visible. */
fun startWallpaper(): MultiChartLiveWallpaperService.MultiChartEngine {
    val service = Robolectric.setupService(MultiChartLiveWallpaperService::class.java)
    return (service.onCreateEngine() as MultiChartLiveWallpaperService.MultiChartEngine).apply {
        onCreate(surfaceHolder)
        // A 1080 × 2400 surface, reported as a phone's would be.
        onSurfaceChanged(surfaceHolder, PixelFormat.RGBA_8888, 1080, 2400)
        // The system sets the flag that isVisible reads, then calls onVisibilityChanged.
        ReflectionHelpers.setField(this, "mReportedVisible", true)
        onVisibilityChanged(true)
        idle()
    }
}
