/*
 * Runs the symbol search from the settings menu through to the charts. A tapped result becomes the
 * chart's default symbol and loads with the chart's interval kept, and All charts applies it to
 * every chart. Newer text replaces a pending search. Results arrive asynchronously, so rows are
 * awaited rather than read at once.
 */
package com.example.multichartview

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Needs the symbol-search stand-in: run through stubs/with-symbol-search (see README.md). */
@RunWith(RobolectricTestRunner::class)
class SymbolSearchTest {
    private lateinit var activity: MainActivity

    /** Settings, Default symbols, [chart], then [query] typed; gives the search dialog's view. */
    private fun searchFor(chart: String, query: String): View {
        // The activity is kept so that the tests can read its charts afterwards.
        activity = launch()
        activity.findViewById<View>(R.id.cardSettings).performClick()
        chooseInDialog("Default symbols")
        chooseInDialog(chart)
        // After the chart is chosen, the search dialog is the newest dialog.
        val search = latestDialog().window!!.decorView
        search.descendants().filterIsInstance<EditText>().single().setText(query)
        return search
    }

    /**
     * Matches the text exactly; returns null while no such row is shown.
     */
    private fun View.text(text: String) = descendants().firstOrNull { it is TextView && it.text == text }

    private fun tapRow(search: View, text: String) {
        waitUntil { search.text(text) != null }
        (search.text(text)!!.parent as View).performClick()
        idle()
    }

    /**
     * Reads the newest list dialog, which is expected to be the default-symbols list shown again
     * after the tap.
     */
    private fun defaultSymbolsShown() = latestDialog().listView.adapter.let { list -> (0 until list.count).map { list.getItem(it).toString() } }

    @Test
    fun tappedResultIsSavedAndLoadedIntoThatChart() {
        // This saved interval is expected to survive into chart 2's new URL.
        prefs().edit().putString("last_url_1", "https://www.tradingview.com/chart/?interval=60").commit()
        tapRow(searchFor("Chart 2", "apple"), "AAPL (NASDAQ)")

        assertEquals("NASDAQ:AAPL", prefs().getString("default_symbol_1", null))
        assertEquals("https://www.tradingview.com/chart/?symbol=NASDAQ%3AAAPL&interval=60", activity.webViews[1].url)
        // Chart 1 is untouched and keeps the bare chart URL.
        assertEquals("https://www.tradingview.com/chart/", activity.webViews[0].url)
        assertEquals(listOf("Chart 1: not set", "Chart 2: NASDAQ:AAPL", "All charts"), defaultSymbolsShown())
    }

    @Test
    fun allChartsGetTheTappedSymbol() {
        tapRow(searchFor("All charts", "bitcoin"), "BTCUSDT (BINANCE)")

        activity.webViews.forEach { assertEquals("https://www.tradingview.com/chart/?symbol=BINANCE%3ABTCUSDT", it.url) }
        assertEquals(listOf("Chart 1: BINANCE:BTCUSDT", "Chart 2: BINANCE:BTCUSDT", "All charts"), defaultSymbolsShown())
    }

    @Test
    fun newTextCancelsPendingSearchAndNoMatchSaysSo() {
        val search = searchFor("Chart 1", "msft")
        idle(300)
        search.descendants().filterIsInstance<EditText>().single().setText("zzz")
        idle(300)
        // Had it not been cancelled, the search for "msft" would be loading by now.
        assertEquals(View.GONE, search.descendants().filterIsInstance<ProgressBar>().single().visibility)

        waitUntil { search.text("No symbols found.") != null }
        assertTrue(search.descendants().none { it is TextView && it.text.startsWith("MSFT") })
    }
}
