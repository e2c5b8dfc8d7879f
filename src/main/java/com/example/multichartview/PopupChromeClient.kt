/*
 * Removes the popup container from the activity's root view when the page in its WebView asks to
 * close its window.
 */
package com.example.multichartview

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

class PopupChromeClient(
    private val activity: MainActivity,
    private val popupLayout: FrameLayout
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        activity.mainRoot.removeView(popupLayout)
    }
}
