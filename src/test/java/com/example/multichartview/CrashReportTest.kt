/*
 * Checks the crash path end to end. A crash given to the installed handler is stored as a report
 * and handed on to the handler that was there before. The next start shows the report once and
 * removes it.
 */
package com.example.multichartview

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * Kept at construction and restored after each test, because the app's start replaces the
     * process-wide handler.
     */
    private val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handlerBefore)

    @Test
    fun crashStoresReportWithLatestActionsPassesItOnAndNextStartShowsItOnce() {
        val passedOn = mutableListOf<Throwable>()
        // Records whatever the app's handler passes on to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        // The app's start installs its handler over the one already there.
        RuntimeEnvironment.getApplication().onCreate()
        val activity = launch()
        // Sixteen reloads and then the settings choice are logged. The expected list holds only
        // the last fourteen reloads, so the report must keep no more than the latest fifteen
        // actions.
        repeat(16) { activity.findViewById<View>(R.id.cardReload).performClick() }
        activity.findViewById<View>(R.id.cardSettings).performClick()
        chooseInDialog("Default symbols")

        val crash = IllegalStateException("chart failed")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertEquals(listOf<Throwable>(crash), passedOn)
        val report = prefs("CrashReport").getString("last_crash", null)!!
        assertTrue(report.startsWith("--- DEVICE INFO ---\nDate: "))
        val actions = report.substringAfter("--- RECENT ACTIONS ---\n").substringBefore("\n\n--- STACK TRACE ---").lines()
        // Each action line has a prefix ending in "] ", which is cut off before comparing.
        assertEquals(List(14) { "Reload all charts" } + "Settings: Default symbols", actions.map { it.substringAfter("] ") })
        assertTrue(report.substringAfter("--- STACK TRACE ---\n").startsWith("java.lang.IllegalStateException: chart failed\n\tat "))

        launch()
        val shown = latestDialog()
        assertEquals(report, shown.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(prefs("CrashReport").getString("last_crash", null))
        // A third start adds no dialog, because the report was removed when it was shown.
        launch()
        assertSame(shown, latestDialog())
    }
}
