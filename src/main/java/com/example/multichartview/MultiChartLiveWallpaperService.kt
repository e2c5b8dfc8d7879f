/*
 * Runs a live wallpaper that shows a web chart page on the wallpaper surface. Each engine keeps
 * one WebView that is not added to any window here: it is sized by hand and painted onto the
 * surface canvas every 30 ms while the wallpaper is visible. Two- and three-finger gestures, app
 * broadcasts caught by an inner receiver, and changes to the last-URL preference can change the
 * timeframe, reload the chart, or switch to a local rules page. Each of these posts its work to
 * one main-thread handler, so WebView calls run in posting order on the main thread.
 */
package com.example.multichartview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File

/** Clicks the close buttons of ads and dialogs every 2 seconds; the charts of the app use it too. */
val AUTO_CLICK_SCRIPT = """
                (function() {
                    const targetTexts = ["Close ad", "Restore connection", "Tutup iklan", "Dismiss", "Close"];
                    function checkButtons() {
                        const buttons = document.querySelectorAll('button, [role="button"], a.button');
                        buttons.forEach(btn => {
                            const btnText = btn.innerText.trim().toLowerCase();
                            if (targetTexts.some(t => btnText.includes(t.toLowerCase()))) {
                                btn.click();
                            }
                        });
                    }
                    setInterval(checkButtons, 2000);
                })();
            """.trimIndent()

/**
 * The framework creates one engine per wallpaper instance through onCreateEngine, and all chart
 * state lives in that engine.
 */
class MultiChartLiveWallpaperService : WallpaperService() {

    private val PREFS_NAME = "TradingPrefs"
    // The engine loads the URL stored under this key at setup, and reloads when another writer
    // changes it.
    private val KEY_LAST_URL_0 = "last_url_0"
    // Sent as the WebView user agent, so pages see a mobile Chrome browser rather than the default
    // WebView string.
    private val CHROME_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    override fun onCreateEngine(): Engine = MultiChartEngine()

    inner class MultiChartEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
        var webView: WebView? = null
        // Bound to the main looper, so every posted block runs on the UI thread in the order it
        // was posted.
        val handler = Handler(Looper.getMainLooper())
        private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

        // Highest pointer count seen in the current touch sequence. It is reset only on ACTION_UP.
        private var maxFingers = 0
        private var gestureStartTime: Long = 0
        private var initialY1 = 0f
        private var initialY2 = 0f

        // Both stay 0 if the system dimension is not found. In that case the WebView fills the
        // whole surface with no offset.
        private var statusBarHeight = 0
        private var navBarHeight = 0

        // Chart URL saved when switching to the rules page. It stays null until the first toggle,
        // and readers then fall back to the saved preference URL.
        private var lastChartUrlBeforeRules: String? = null

        // Parallel to timeframeLabels: index i of one matches index i of the other. For example,
        // "240" at index 6 is shown as "H4".
        private val timeframes = arrayOf("1", "3", "5", "15", "30", "60", "240", "D", "W", "M")
        private val timeframeLabels = arrayOf("M1", "M3", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN")

        // The receiver and the bar sizes are set up here. The WebView itself is created later, on
        // the first visibility or surface change.
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setTouchEventsEnabled(true)
            prefs.registerOnSharedPreferenceChangeListener(this)

            val filter = IntentFilter().apply {
                addAction("com.example.multichartview.ACTION_WIDGET_RELOAD")
                addAction("com.example.multichartview.ACTION_WIDGET_NEXT_TF")
                addAction("com.example.multichartview.ACTION_WIDGET_PREV_TF")
                addAction("com.example.multichartview.ACTION_WIDGET_DIRECT_TF")
                addAction("com.example.multichartview.ACTION_WIDGET_TOGGLE_RULES")
                addAction("com.example.multichartview.ACTION_WIDGET_RELOAD_RULES")
            }
            // From API 33 on, the receiver must declare that it is not exported, so only this app
            // or the system can deliver these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(widgetReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(widgetReceiver, filter)
            }

            // Dapatkan ukuran bar sistem untuk menyesuaikan viewport WebView
            var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            // A resource id of 0 means the platform lacks that dimension, so the height is left at
            // 0.
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            }
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                navBarHeight = resources.getDimensionPixelSize(resourceId)
            }
        }

        // Klik otomatis tombol tutup iklan/dialog setiap 2 detik
        fun injectAutoClickScript(webView: WebView?) {
            // It is called after each page finishes loading, because a new document drops any
            // earlier script.
            webView?.evaluateJavascript(AUTO_CLICK_SCRIPT, null)
        }

        // Acts only while the wallpaper is visible. A URL written while hidden is picked up by
        // setupWebView or onVisibilityChanged instead.
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == KEY_LAST_URL_0 && isVisible) {
                val newUrl = sharedPreferences?.getString(KEY_LAST_URL_0, null)
                handler.post {
                    // Skips the reload when the WebView already shows the new URL, so writing an
                    // unchanged value does not restart the page.
                    if (newUrl != null && webView?.url != newUrl) {
                        safeLoadUrl(newUrl)
                    }
                }
            }
        }

        // Replaces any existing WebView with a fresh one and starts loading the saved URL. Any
        // exception is printed, and webView may then remain null until the next call.
        private fun setupWebView() {
            if (webView != null) {
                try { webView?.stopLoading(); webView?.destroy() } catch (_: Exception) {}
            }

            try {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                webView = WebView(this@MultiChartLiveWallpaperService).apply {
                    // The initial size is the display minus both system bars. onSurfaceChanged
                    // later resizes it to the real surface.
                    layout(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels - statusBarHeight - navBarHeight)
                    // With no window, the WebView is rendered only through draw(canvas) onto the
                    // locked surface canvas.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                    cookieManager.setAcceptThirdPartyCookies(this, true)

                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        setDatabaseEnabled(true)
                        setSupportZoom(true)
                        builtInZoomControls = true
                        displayZoomControls = false
                        cacheMode = WebSettings.LOAD_DEFAULT
                        userAgentString = CHROME_USER_AGENT
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(false)
                        // Izinkan konten campuran
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        
                        // Izinkan akses file dan konten
                        allowFileAccess = true
                        allowContentAccess = true
                        allowFileAccessFromFileURLs = false
                        allowUniversalAccessFromFileURLs = false
                    }

                    // Once a page finishes, the close-button script is injected and one frame is
                    // drawn at once, without waiting for the 30 ms loop.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            injectAutoClickScript(view)
                            draw()
                        }
                    }

                    setBackgroundColor(Color.BLACK)
                }

                // The first page falls back to the chart page when no URL has been saved.
                val lastUrl = prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/") ?: "https://www.tradingview.com/chart/"
                safeLoadUrl(lastUrl)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Posting keeps every load on the main thread. If the WebView does not exist yet,
        // setupWebView builds it, and that call queues the saved URL as well.
        private fun safeLoadUrl(url: String) {
            handler.post {
                if (webView == null) setupWebView()
                webView?.let { wv ->
                    wv.onResume()
                    // A URL with one of these markers is never loaded as given. A user-saved
                    // custom_trading_rules.html in the app files dir wins; otherwise the bundled
                    // asset page is shown.
                    if (url.contains("guide-pages.example") || url.contains("trading_rules.html") || url.contains("custom_trading_rules.html")) {
                        val customHtml = File(filesDir, "custom_trading_rules.html")
                        if (customHtml.exists()) {
                            wv.loadUrl("file://${customHtml.absolutePath}")
                        } else {
                            wv.loadUrl("file:///android_asset/trading_rules.html")
                        }
                    } else {
                        wv.loadUrl(url)
                    }
                }
            }
        }

        // The surface size can differ from the display metrics used at setup, so the WebView is
        // measured and laid out again here.
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            handler.post {
                if (webView == null) setupWebView()
                webView?.let { wv ->
                    // Sesuaikan ukuran WebView agar tidak tertutup bar sistem
                    val contentHeight = height - statusBarHeight - navBarHeight
                    // The content height drops both bars. For example, a 2400 px surface with a 63
                    // px status bar and a 126 px nav bar gives 2211 px.
                    wv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 
                              View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY))
                    wv.layout(0, 0, width, contentHeight)
                    draw()
                }
            }
        }

        // Showing the wallpaper resumes or creates the WebView and starts the draw loop. Hiding it
        // stops the loop and pauses the WebView to save work while unseen.
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                handler.post {
                    if (webView == null) {
                        setupWebView()
                    } else {
                        webView?.onResume()
                        // Pastikan halaman tetap dimuat jika sempat blank
                        if (webView?.url == null || webView?.url == "about:blank") {
                            // If the WebView exists but holds no page, the saved URL is loaded
                            // again.
                            safeLoadUrl(prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/") ?: "")
                        }
                    }
                    // startDrawing first removes any queued frame, so repeated visibility changes
                    // never run two loops at once.
                    startDrawing()
                }
            } else {
                handler.post {
                    stopDrawing()
                    webView?.onPause()
                }
            }
        }

        private fun startDrawing() {
            handler.removeCallbacks(drawRunnable)
            handler.post(drawRunnable)
        }

        private fun stopDrawing() {
            handler.removeCallbacks(drawRunnable)
        }

        // Reposts itself only while the engine is visible and a WebView exists. Once either is
        // false, the loop ends until startDrawing runs again.
        private val drawRunnable = object : Runnable {
            override fun run() {
                if (isVisible && webView != null) {
                    draw()
                    // Gambar ulang setiap 30 ms
                    handler.postDelayed(this, 30)
                }
            }
        }

        // Handles a multi-finger gesture. It starts at the last pointer-down that brings the count
        // to two or more, and ends when the first finger lifts while all of them are still down.
        override fun onTouchEvent(event: MotionEvent) {
            when (event.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    val count = event.pointerCount
                    if (count > maxFingers) maxFingers = count
                    // Each extra finger restarts the timer and re-reads pointers 0 and 1. The
                    // gesture is therefore timed from the last finger down.
                    if (count >= 2) {
                        gestureStartTime = System.currentTimeMillis()
                        initialY1 = event.getY(0)
                        initialY2 = event.getY(1)
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    val count = event.pointerCount
                    // The lifting pointer is still counted here, so this branch runs only for the
                    // first finger raised. Later lifts see fewer pointers and are ignored.
                    if (maxFingers >= 2 && count == maxFingers) {
                        val duration = System.currentTimeMillis() - gestureStartTime
                        val deltaY1 = event.getY(0) - initialY1
                        val deltaY2 = event.getY(1) - initialY2
                        
                        // Gestures of 500 ms or longer do nothing. Below that, a finger moving 100
                        // px or more makes it a swipe, and only a swipe with both fingers down
                        // more than 150 px refreshes. For example, deltas of 160 and 170 refresh,
                        // while 120 and 40 count as a swipe that does nothing.
                        if (duration < 500) {
                            val swipeThreshold = 100f
                            // Cek swipe dulu, selain itu dianggap tap
                            if (Math.abs(deltaY1) >= swipeThreshold || Math.abs(deltaY2) >= swipeThreshold) {
                                // Jika kedua jari bergerak ke bawah (positif)
                                if (deltaY1 > 150 && deltaY2 > 150) {
                                    refreshChart()
                                }
                            } else {
                                // Tap (gerakan tiap jari di bawah 100px)
                                when (maxFingers) {
                                    // A tap with two fingers steps the timeframe forward, and a
                                    // tap with three steps it back. Four or more fingers do
                                    // nothing.
                                    2 -> updateTimeframe(true)
                                    3 -> updateTimeframe(false)
                                }
                            }
                        }
                    }
                }
                // Resetting here means the next touch sequence starts counting fingers from zero.
                MotionEvent.ACTION_UP -> {
                    maxFingers = 0
                }
            }
            super.onTouchEvent(event)
        }

        // Rebuilds the chart URL with the given interval and reloads it. While the rules page is
        // shown, the remembered chart URL is used as the base instead.
        fun setDirectTimeframe(tfValue: String) {
            handler.post {
                val currentRaw = webView?.url ?: prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/") ?: ""
                val isRules = currentRaw.contains("guide-pages.example") || currentRaw.contains("trading_rules.html") || currentRaw.contains("custom_trading_rules.html")
                val baseUrlStr = if (isRules) {
                    lastChartUrlBeforeRules ?: prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/")!!
                } else {
                    currentRaw
                }

                val currentUri = Uri.parse(baseUrlStr)
                val uriBuilder = currentUri.buildUpon()
                // The query is cleared and rebuilt without interval and tf, so the URL ends up
                // with a single interval parameter. A key repeated in the query keeps only its
                // first value.
                uriBuilder.clearQuery()
                for (key in currentUri.queryParameterNames) {
                    if (key != "interval" && key != "tf") {
                        uriBuilder.appendQueryParameter(key, currentUri.getQueryParameter(key))
                    }
                }
                uriBuilder.appendQueryParameter("interval", tfValue)
                
                // Get friendly name for toast
                val index = timeframes.indexOf(tfValue)
                // A value not in the table is still loaded. The toast then shows the raw value,
                // such as "120".
                val friendlyName = if (index != -1) timeframeLabels[index] else tfValue
                
                val newUrl = uriBuilder.build().toString()
                safeLoadUrl(newUrl)
                
                val targetUrl = webView?.url ?: ""
                if (targetUrl.contains("guide-pages.example") || targetUrl.contains("trading_rules.html") || targetUrl.contains("custom_trading_rules.html")) {
                    lastChartUrlBeforeRules = newUrl
                }
                showToast("Timeframe: $friendlyName")
            }
        }

        // Switches between a chart and the rules page. The rules address is handed to safeLoadUrl,
        // which swaps it for the local rules file.
        fun toggleRulesUrl() {
            handler.post {
                val currentRaw = webView?.url ?: ""
                if (!currentRaw.contains("guide-pages.example") && !currentRaw.contains("trading_rules.html") && !currentRaw.contains("custom_trading_rules.html")) {
                    // The chart URL is saved only when leaving a chart page, and the next toggle
                    // goes back to it.
                    lastChartUrlBeforeRules = currentRaw
                    val rulesUrl = "https://guide-pages.example/"
                    safeLoadUrl(rulesUrl)
                    showToast("Trading Rules")
                } else {
                    // Going back uses the remembered chart URL, or the saved preference URL if
                    // nothing was remembered.
                    safeLoadUrl(lastChartUrlBeforeRules ?: prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/")!!)
                }
            }
        }

        // Reloads the rules page only if it is already shown, so a changed custom rules file
        // appears without leaving a chart.
        fun reloadRulesIfShowing() {
            handler.post {
                val currentRaw = webView?.url ?: ""
                val isRules = currentRaw.contains("guide-pages.example") || currentRaw.contains("trading_rules.html") || currentRaw.contains("custom_trading_rules.html")
                if (isRules) {
                    val rulesUrl = "https://guide-pages.example/"
                    safeLoadUrl(rulesUrl)
                }
            }
        }

        // Steps the chart one entry through the timeframes table, wrapping at both ends, and keeps
        // every other query parameter.
        fun updateTimeframe(forward: Boolean) {
            handler.post {
                val currentRaw = webView?.url ?: prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/") ?: ""
                val isRules = currentRaw.contains("guide-pages.example") || currentRaw.contains("trading_rules.html") || currentRaw.contains("custom_trading_rules.html")
                val baseUrlStr = if (isRules) {
                    lastChartUrlBeforeRules ?: prefs.getString(KEY_LAST_URL_0, "https://www.tradingview.com/chart/")!!
                } else {
                    currentRaw
                }

                val currentUri = Uri.parse(baseUrlStr)
                // The interval parameter is read first, then tf, and "5" is used when neither is
                // present.
                val currentTf = currentUri.getQueryParameter("interval") ?: currentUri.getQueryParameter("tf") ?: "5"
                var currentIndex = timeframes.indexOf(currentTf)
                // An unknown value is treated as index 2 ("5"). For example, interval=2 stepped
                // forward becomes "15".
                if (currentIndex == -1) currentIndex = 2

                // Both directions wrap around. Forward from "M" (index 9) gives (9+1)%10 = 0,
                // which is "1". Back from "1" gives index 9, which is "M".
                val nextIndex = if (forward) {
                    (currentIndex + 1) % timeframes.size
                } else {
                    if (currentIndex - 1 < 0) timeframes.size - 1 else currentIndex - 1
                }

                val newTf = timeframes[nextIndex]
                val friendlyName = timeframeLabels[nextIndex]

                val uriBuilder = currentUri.buildUpon()
                // Keep other parameters like symbol
                uriBuilder.clearQuery()
                for (key in currentUri.queryParameterNames) {
                    if (key != "interval" && key != "tf") {
                        uriBuilder.appendQueryParameter(key, currentUri.getQueryParameter(key))
                    }
                }
                uriBuilder.appendQueryParameter("interval", newTf)
                
                val newUrl = uriBuilder.build().toString()
                safeLoadUrl(newUrl)
                
                val targetUrl = webView?.url ?: ""
                if (targetUrl.contains("guide-pages.example") || targetUrl.contains("trading_rules.html") || targetUrl.contains("custom_trading_rules.html")) {
                    lastChartUrlBeforeRules = newUrl
                }
                showToast("Timeframe: $friendlyName")
            }
        }

        // Always loads the base chart page with the default interval, so symbol and other query
        // parameters of the current page are not carried over.
        fun refreshChart() {
            handler.post {
                showToast("Refreshing Chart...")
                // Reads the default interval from preferences, and uses "5" when none is stored.
                val defaultTf = prefs.getString("default_tf_0", "5") ?: "5"
                val newUrl = Uri.parse("https://www.tradingview.com/chart/").buildUpon().appendQueryParameter("interval", defaultTf).build().toString()
                safeLoadUrl(newUrl)
            }
        }

        // Maps each registered action to the matching engine method. Each of those methods posts
        // to the handler, so onReceive returns at once.
        inner class WidgetReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "com.example.multichartview.ACTION_WIDGET_RELOAD" -> refreshChart()
                    "com.example.multichartview.ACTION_WIDGET_NEXT_TF" -> updateTimeframe(true)
                    "com.example.multichartview.ACTION_WIDGET_PREV_TF" -> updateTimeframe(false)
                    "com.example.multichartview.ACTION_WIDGET_DIRECT_TF" -> {
                        // A direct-timeframe broadcast without the TF_VALUE extra is ignored.
                        val tfVal = intent.getStringExtra("TF_VALUE")
                        if (tfVal != null) {
                            setDirectTimeframe(tfVal)
                        }
                    }
                    "com.example.multichartview.ACTION_WIDGET_TOGGLE_RULES" -> toggleRulesUrl()
                    "com.example.multichartview.ACTION_WIDGET_RELOAD_RULES" -> reloadRulesIfShowing()
                }
            }
        }
        // Property initializers run when the engine is constructed, so this receiver exists before
        // the framework calls onCreate to register it.
        private val widgetReceiver = WidgetReceiver()


        // Exceptions from unregisterReceiver are swallowed, so a receiver that is not registered
        // does not stop teardown.
        override fun onDestroy() {
            prefs.unregisterOnSharedPreferenceChangeListener(this)
            try { unregisterReceiver(widgetReceiver) } catch (_: Exception) {}
            stopDrawing()
            // The WebView is destroyed in a posted block, so blocks queued earlier still run
            // first. It is then set to null, so later posts see no WebView.
            handler.post { try { webView?.stopLoading(); webView?.destroy(); webView = null } catch (_: Exception) {} }
            super.onDestroy()
        }

        // Paints one frame: the surface is cleared to black and the WebView is drawn below the
        // status bar. It returns early when there is no holder or no valid surface.
        fun draw() {
            val holder = surfaceHolder ?: return
            if (!holder.surface.isValid) return
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK)
                    canvas.save()
                    // The shift matches the status bar height subtracted from the WebView height,
                    // so the page starts below the status bar and ends above the nav bar.
                    canvas.translate(0f, statusBarHeight.toFloat())
                    webView?.draw(canvas)
                    canvas.restore()
                }
            } catch (_: Exception) {
            } finally {
                // A canvas that was locked is always posted back, even if drawing threw, so the
                // next lockCanvas does not fail.
                if (canvas != null) { try { holder.unlockCanvasAndPost(canvas) } catch (_: Exception) {} }
            }
        }

        // Posted to the handler, so callers on any thread show the toast from the main looper. It
        // uses the application context of the service.
        private fun showToast(message: String) {
            handler.post {
                Toast.makeText(this@MultiChartLiveWallpaperService.applicationContext, message, Toast.LENGTH_SHORT).show()
            }
        }

    }
}
