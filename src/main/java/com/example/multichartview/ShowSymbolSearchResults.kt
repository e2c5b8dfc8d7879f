/*
 * Fills a dialog's results list for one search query. After a half-second wait it shows the
 * spinner and runs performSymbolSearch. It then replaces the list with either a single empty-state
 * line or one tappable row and a one-pixel divider per result. A tap dismisses the dialog, saves
 * and applies the exchange-qualified symbol to one chart or to all of them, then reopens the
 * default symbols dialog.
 */
package com.example.multichartview

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.delay

suspend fun showSymbolSearchResults(loadingIndicator:ProgressBar,activity: MainActivity, query: String, resultsContainer: LinearLayout, dialog: AlertDialog, chartIndex: Int) {
    // A cancellation during this wait stops the call before the spinner shows or the list changes.
    delay(500) // Debounce
    loadingIndicator.visibility = View.VISIBLE
    val results = activity.performSymbolSearch(query)
    loadingIndicator.visibility = View.GONE

    resultsContainer.removeAllViews()

    if (results.isEmpty()) {
        val emptyText = TextView(activity).apply {
            text = "No symbols found."
            setPadding(20, 40, 20, 40)
            gravity = Gravity.CENTER
        }
        resultsContainer.addView(emptyText)
    } else {
        results.forEach { result ->
            val item = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(30, 25, 30, 25)
                isClickable = true
                val outValue = TypedValue()
                activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                setOnClickListener {
                    dialog.dismiss()
                    // Search text may carry <em> markers. After stripping, <em>AB</em>C on
                    // exchange EX becomes EX:ABC, or just ABC when the exchange is empty.
                    val cleanSymbol = result.symbol.replace("<em>", "").replace("</em>", "")
                    val cleanExchange = result.exchange.replace("<em>", "").replace("</em>", "")
                    val fullSymbol = if (cleanExchange.isNotEmpty()) "$cleanExchange:$cleanSymbol" else cleanSymbol

                    // -1 means every chart: each index below webViews.size gets the symbol saved
                    // and applied, and one toast covers them all.
                    if (chartIndex == -1) {
                        for (i in 0 until activity.webViews.size) {
                            activity.saveDefaultSymbol(i,fullSymbol)
                            activity.applySymbolToWebView(i, fullSymbol)
                        }
                        Toast.makeText(activity, "Applied $fullSymbol to all charts", Toast.LENGTH_SHORT).show()
                        activity.showDefaultSymbolsDialog()
                    } else {
                        activity.saveDefaultSymbol(chartIndex,fullSymbol)
                        activity.applySymbolToWebView(chartIndex, fullSymbol)
                        activity.showDefaultSymbolsDialog()
                    }
                }
            }

            // Same stripping as in the click handler, here for the row labels; an empty exchange
            // still shows as "ABC ()".
            val cleanSymbol = result.symbol.replace("<em>", "").replace("</em>", "")
            val cleanExchange = result.exchange.replace("<em>", "").replace("</em>", "")

            val symbolText = TextView(activity).apply {
                text = "$cleanSymbol ($cleanExchange)"
                setTextColor(Color.BLACK)
                setTypeface(null, Typeface.BOLD)
                textSize = 15f
            }

            val descText = TextView(activity).apply {
                text = result.description.replace("<em>", "").replace("</em>", "")
                setTextColor(Color.GRAY)
                textSize = 12f
            }

            item.addView(symbolText)
            item.addView(descText)
            resultsContainer.addView(item)

            // A divider follows every row, the last one included. Its height is 1 px because the
            // value is not scaled by density.
            val line = View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(Color.parseColor("#EEEEEE"))
            }
            resultsContainer.addView(line)
        }
    }
}
