/*
 * Builds the chart screen: onCreate stacks CHART_COUNT WebViews in the scrolling container. Each
 * chart loads its saved page or a URL built from its default symbol, and each finished page is
 * written back under that chart's last_url_ key. Charts and popups share one WebView setup, and a
 * page's request for a new window becomes a popup laid over mainRoot. Settings lead to the symbol
 * search, whose text changes relaunch a coroutine on the activity's MainScope, and to the rules
 * editor, which writes a file and broadcasts a reload. Index i names the same chart in webViews
 * and in every preference key.
 */
package com.example.multichartview

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The main screen: a column of chart WebViews. Each chart's last page is kept as last_url_<i>, and
 * last_url_0 is the chart that the live wallpaper follows.
 */
class MainActivity : AppCompatActivity() {

    data class SymbolSearchResult(val symbol: String, val description: String, val exchange: String, val type: String)

    /**
     * Every chart and popup WebView sends this instead of the default user agent, through
     * configureWebView.
     */
    val CHROME_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    private val PREFS_NAME = "TradingPrefs"
    private val CHART_URL = "https://www.tradingview.com/chart/"
    /**
     * Number of charts; webViews, the preference key suffixes and the default-symbols list all
     * follow it.
     */
    private val CHART_COUNT = 2

    /**
     * Set in onCreate before any chart exists; openPopup adds popups to it and the tests read it.
     */
    lateinit var mainRoot: FrameLayout
    /**
     * Filled in index order by onCreate, so webViews[i] is the chart saved under last_url_i and
     * default_symbol_i, and also the container's child i.
     */
    val webViews = mutableListOf<WebView>()
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * Runs searches and highlighting on the main thread; onDestroy cancels it.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainRoot = findViewById(R.id.mainRoot)
        // After the start, only the sign-in popups are added to the root and removed from it.
        mainRoot.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) = MultiChartApp.logAction("Popup opened")
            override fun onChildViewRemoved(parent: View?, child: View?) = MultiChartApp.logAction("Popup closed")
        })

        val container = findViewById<LinearLayout>(R.id.linearLayoutContainer)
        // Each chart is half a screen high; the scroll container shows the others.
        val chartHeight = resources.displayMetrics.heightPixels / 2
        for (i in 0 until CHART_COUNT) {
            val webView = createChartWebView(i)
            container.addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, chartHeight))
            webViews.add(webView)
            // A saved page wins. Otherwise chartUrl adds the default symbol, and with neither set
            // the bare chart URL loads. For example, default_symbol_1 = NASDAQ:AAPL gives
            // chart/?symbol=NASDAQ%3AAAPL for chart 1.
            webView.loadUrl(prefs.getString("last_url_$i", null) ?: chartUrl(getDefaultSymbol(i), null))
        }

        findViewById<View>(R.id.cardReload).setOnClickListener {
            MultiChartApp.logAction("Reload all charts")
            reloadAllWindows()
        }
        findViewById<View>(R.id.cardSettings).setOnClickListener { showSettingsDialog() }
        // Called after the charts are added, so the dialog opens over them.
        showLastCrashReport()
    }

    /** A report that MultiChartApp stored at a crash is shown at the next start, then removed. */
    private fun showLastCrashReport() {
        val crashPrefs = getSharedPreferences("CrashReport", MODE_PRIVATE)
        val report = crashPrefs.getString("last_crash", null) ?: return
        // Removed before the dialog is shown, so each report appears at one start only.
        crashPrefs.edit().remove("last_crash").apply()
        AlertDialog.Builder(this)
            .setTitle("Last crash report")
            .setMessage(report)
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onDestroy() {
        // Stops any pending search or highlighting run before the views go away.
        scope.cancel()
        super.onDestroy()
    }

    /** Set up like the wallpaper's WebView, but a page may open a window (the sign-in popup). */
    private fun configureWebView(webView: WebView) {
        // CookieManager is shared by the whole process, so cookies set while signing in inside a
        // popup are the ones the charts send after they reload.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = CHROME_USER_AGENT
            // Together these let window.open reach onCreateWindow below; without multiple-window
            // support the WebView does not ask the chrome client for a new window.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
    }

    /**
     * index is captured by the client, so each chart saves to its own key.
     */
    private fun createChartWebView(index: Int) = WebView(this).apply {
        configureWebView(this)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Run again on every finished page, because a new page does not keep scripts
                // evaluated in the one before.
                injectAutoClickScript(view)
                if (url != null) prefs.edit().putString("last_url_$index", url).apply()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Without a message no window can be handed back, so false tells the WebView none
                // was created.
                openPopup(resultMsg ?: return false)
                return true
            }
        }
    }

    /** The popup covers the charts until PopupWebViewClient or PopupChromeClient removes it. */
    private fun openPopup(resultMsg: Message) {
        // Both clients get popupLayout, so either one can remove the whole popup from mainRoot.
        val popupLayout = FrameLayout(this)
        val popup = WebView(this)
        configureWebView(popup)
        popup.webViewClient = PopupWebViewClient(this, popupLayout)
        popup.webChromeClient = PopupChromeClient(this, popupLayout)
        popupLayout.addView(popup, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Adding the popup to mainRoot fires the hierarchy listener, which logs the popup as
        // opened.
        mainRoot.addView(popupLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        // The requesting WebView put a WebViewTransport in obj. Giving it popup and sending the
        // message makes the new window's page load in popup, so the clients must be set before
        // this step.
        resultMsg.sendToTarget()
    }

    fun injectAutoClickScript(webView: WebView?) {
        // A null view, which onPageFinished may pass, does nothing; the script's result is
        // ignored.
        webView?.evaluateJavascript(AUTO_CLICK_SCRIPT, null)
    }

    fun reloadAllWindows() {
        // Reloads each chart's current page, not its saved URL.
        webViews.forEach { it.reload() }
    }

    private fun showSettingsDialog() {
        // The dialog's which is an index into entries, so the when branches below must match this
        // order.
        val entries = arrayOf("Default symbols", "Trading rules")
        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setItems(entries) { _, which ->
                MultiChartApp.logAction("Settings: ${entries[which]}")
                when (which) {
                    0 -> showDefaultSymbolsDialog()
                    1 -> showTradingRulesEditor()
                }
            }
            .show()
    }

    /** Edits the wallpaper's rules page: the saved custom_trading_rules.html, else the bundled one. */
    private fun showTradingRulesEditor() {
        // Kept in the app's internal files dir; whether it exists picks the page the editor starts
        // from.
        val customRules = File(filesDir, "custom_trading_rules.html")
        val editor = EditText(this).apply {
            gravity = Gravity.TOP
            typeface = Typeface.MONOSPACE
            textSize = 12f
        }
        // Watched before the text is set, so the page is coloured once the editor opens.
        editor.relaunchOnChange { highlightHtml(it) }
        // Setting the text fires the watcher registered above, which launches the first
        // highlighting run; use closes the asset stream.
        editor.setText(if (customRules.exists()) customRules.readText() else assets.open("trading_rules.html").bufferedReader().use { it.readText() })
        AlertDialog.Builder(this)
            .setTitle("Trading rules")
            .setView(editor)
            .setPositiveButton("Save") { _, _ ->
                customRules.writeText(editor.text.toString())
                MultiChartApp.logAction("Trading rules saved")
                // A wallpaper showing the rules page loads the saved file.
                sendBroadcast(Intent("com.example.multichartview.ACTION_WIDGET_RELOAD_RULES").setPackage(packageName))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun chartUrl(symbol: String?, interval: String?): String {
        // Uri.Builder percent-encodes values, so NASDAQ:AAPL becomes symbol=NASDAQ%3AAAPL. Null
        // parameters are skipped, and when both are null the result is the bare CHART_URL. The
        // symbol comes before the interval, as in ?symbol=NASDAQ%3AAAPL&interval=60.
        val builder = Uri.parse(CHART_URL).buildUpon()
        if (symbol != null) builder.appendQueryParameter("symbol", symbol)
        if (interval != null) builder.appendQueryParameter("interval", interval)
        return builder.build().toString()
    }

    /**
     * Returns null when no default symbol was saved for this chart; saveDefaultSymbol writes the
     * same key.
     */
    private fun getDefaultSymbol(index: Int) = prefs.getString("default_symbol_$index", null)

    fun saveDefaultSymbol(index: Int, symbol: String) {
        prefs.edit().putString("default_symbol_$index", symbol).apply()
    }

    /** Loads the chart page with the symbol into chart [index], keeping the chart's interval. */
    fun applySymbolToWebView(index: Int, symbol: String) {
        MultiChartApp.logAction("Symbol $symbol applied to chart ${index + 1}")
        val webView = webViews[index]
        // The interval comes from the page the chart shows now. With no URL, CHART_URL is parsed
        // and has no interval, so the new URL carries only the symbol. index must name a real
        // chart, because webViews[index] throws for -1.
        val interval = Uri.parse(webView.url ?: CHART_URL).getQueryParameter("interval")
        webView.loadUrl(chartUrl(symbol, interval))
    }

    fun showDefaultSymbolsDialog() {
        // One entry per chart plus All charts, so the last position equals webViews.size.
        val items = webViews.indices.map { "Chart ${it + 1}: ${getDefaultSymbol(it) ?: "not set"}" } + "All charts"
        AlertDialog.Builder(this)
            .setTitle("Default symbols")
            .setItems(items.toTypedArray()) { _, which ->
                // The last entry stands for every chart, which the search takes as index -1.
                showSymbolSearchDialog(if (which == webViews.size) -1 else which)
            }
            .show()
    }

    private fun showSymbolSearchDialog(chartIndex: Int) {
        val input = EditText(this).apply {
            hint = "Search symbol"
            isSingleLine = true
        }
        // Hidden until a search shows it; results go into the scrolling column below.
        val loadingIndicator = ProgressBar(this).apply { visibility = View.GONE }
        val resultsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            addView(input)
            addView(loadingIndicator)
            addView(ScrollView(this@MainActivity).apply { addView(resultsContainer) })
        }
        // Created but not yet shown, so the same dialog object reaches the search handler before
        // show().
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (chartIndex == -1) "All charts" else "Chart ${chartIndex + 1}")
            .setView(content)
            .setNegativeButton("Cancel", null)
            .create()
        // Here this is the activity, not the dialog; each edit passes the latest text along with
        // the chart index, where -1 means all charts.
        input.relaunchOnChange { showSymbolSearchResults(loadingIndicator, this, it.toString(), resultsContainer, dialog, chartIndex) }
        dialog.show()
    }

    /** Each change cancels the run that the one before launched, so only the latest text counts. */
    private fun EditText.relaunchOnChange(block: suspend (Editable) -> Unit) {
        // Each EditText gets its own job variable, shared only with its own watcher.
        var job: Job? = null
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Cancellation is cooperative, so a run that has passed its last suspension point
                // may still finish.
                job?.cancel()
                job = scope.launch { block(s) }
            }
        })
    }
}
