/*
 * Watches navigation inside a popup WebView. The first URL that contains the chart domain and not
 * the excluded one removes the popup and reloads the activity's windows. Every finished page gets
 * the activity's auto-click script.
 */
package com.example.multichartview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class PopupWebViewClient(
    private val activity: MainActivity,
    private val popupLayout: FrameLayout
) : WebViewClient() {

    /**
     * Set on the first match so that the two callbacks which both check URLs remove the popup and
     * reload only once.
     */
    private var autoClosed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        checkAutoClose(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        return checkAutoClose(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.injectAutoClickScript(view)
    }

    private fun checkAutoClose(url: String?): Boolean {
        if (autoClosed || url == null) return false
        // Checando se entramos no tradingview.com NORMALMENTE
        if (url.contains("tradingview.com") && !url.contains("google.com")) {
            autoClosed = true
            activity.mainRoot.post {
                activity.mainRoot.removeView(popupLayout)
                activity.reloadAllWindows()
            }
            // When called from shouldOverrideUrlLoading, true stops the popup WebView from loading
            // this URL.
            return true
        }
        return false
    }
}
