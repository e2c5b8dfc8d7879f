/*
 * Checks the rules editor: it opens on the bundled page and colours it only after a delay. Saving
 * writes custom_trading_rules.html, which the next editor shows and which reloads only a wallpaper
 * that is on the rules page.
 */
package com.example.multichartview

import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TradingRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file that the editor reads and writes.
     */
    private val customRules = File(app.filesDir, "custom_trading_rules.html")

    private fun openEditor(): EditText {
        launch().findViewById<View>(R.id.cardSettings).performClick()
        chooseInDialog("Trading rules")
        return latestDialog().window!!.decorView.descendants().filterIsInstance<EditText>().single()
    }

    /**
     * Gives the colours of the spans covering the first character of the first place the text
     * occurs.
     */
    private fun EditText.colourAt(text: String) =
        this.text.getSpans(this.text.indexOf(text), this.text.indexOf(text) + 1, ForegroundColorSpan::class.java).map { it.foregroundColor }

    @Test
    fun editorShowsBundledPageColouredAfterDebounceAndSaveWritesIt() {
        val editor = openEditor()
        assertEquals(app.assets.open("trading_rules.html").reader().readText(), editor.text.toString())
        // At 400 ms nothing is coloured yet, and by 600 ms the heading tag is, so highlighting
        // waits somewhere in between.
        idle(400)
        assertTrue(editor.colourAt("<h1>").isEmpty())
        idle(200)
        assertEquals(listOf(Color.parseColor("#1A73E8")), editor.colourAt("<h1>"))

        editor.setText("<h1>Mine</h1>")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("<h1>Mine</h1>", customRules.readText())
        assertEquals("<h1>Mine</h1>", openEditor().text.toString())
    }

    @Test
    fun savedRulesReloadTheWallpaperShowingThemOnly() {
        // Two engines: the first is switched to the rules page, and the second stays on the chart
        // page.
        val rulesWallpaper = startWallpaper()
        rulesWallpaper.toggleRulesUrl()
        val chartWallpaper = startWallpaper()
        idle()
        assertEquals("file:///android_asset/trading_rules.html", rulesWallpaper.webView!!.url)

        openEditor()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the save broadcast, the rules wallpaper loads the custom file by its file URL,
        // while the chart wallpaper keeps its page.
        assertEquals("file://${customRules.absolutePath}", rulesWallpaper.webView!!.url)
        assertEquals("https://www.tradingview.com/chart/", chartWallpaper.webView!!.url)
    }
}
