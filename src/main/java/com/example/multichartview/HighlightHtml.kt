/*
 * Colors HTML source in an Editable in place. After a half-second wait it strips the color and
 * style spans it sets, then runs regex passes over a snapshot of the text: tags, attribute names,
 * quoted strings, comments and, inside bare <style> blocks, CSS selectors, properties, values and
 * comments. Each pass adds spans at offsets taken from the snapshot. Later passes add their spans
 * after earlier ones over the same characters, so the order of the passes shapes the result.
 */
package com.example.multichartview

import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import java.util.regex.Pattern
import kotlinx.coroutines.delay

suspend fun highlightHtml(editable: Editable) {
    // delay is cancellable, so a caller that cancels this coroutine during the wait leaves the
    // existing spans untouched.
    delay(500)
    // Every offset below indexes this snapshot, and no suspension point follows, so the spans are
    // set against the same text read here.
    val text = editable.toString()
    
    // Remove old spans
    val existingSpans = editable.getSpans(0, editable.length, CharacterStyle::class.java)
    // Only ForegroundColorSpan and StyleSpan are removed. Other character styles on the text are
    // kept, but any bold or italic span set elsewhere is removed too.
    for (span in existingSpans) {
        if (span is ForegroundColorSpan || span is StyleSpan) {
            editable.removeSpan(span)
        }
    }
    
    // 1. Tags (e.g. <div>, </div>)
    val tagMatcher = Pattern.compile("<[^>]+>").matcher(text)
    while (tagMatcher.find()) {
        editable.setSpan(ForegroundColorSpan(Color.parseColor("#1A73E8")), tagMatcher.start(), tagMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        editable.setSpan(StyleSpan(Typeface.BOLD), tagMatcher.start(), tagMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    
    // 2. Attributes (e.g. id=, class=)
    val attrMatcher = Pattern.compile("\\s+([a-zA-Z0-9_-]+)=").matcher(text)
    while (attrMatcher.find()) {
        // Group 1 skips the leading whitespace and the '=', so in <div id="a"> only id is colored.
        editable.setSpan(ForegroundColorSpan(Color.parseColor("#9C27B0")), attrMatcher.start(1), attrMatcher.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 3. Strings (e.g. "#58a6ff")
    val stringMatcher = Pattern.compile("\"[^\"]*\"|'[^']*'").matcher(text)
    while (stringMatcher.find()) {
        editable.setSpan(ForegroundColorSpan(Color.parseColor("#188038")), stringMatcher.start(), stringMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 4. HTML Comments (<!-- ... -->) Spanning multiple lines
    val commentMatcher = Pattern.compile("<!--.*?-->", Pattern.DOTALL).matcher(text)
    while (commentMatcher.find()) {
        editable.setSpan(ForegroundColorSpan(Color.parseColor("#70757A")), commentMatcher.start(), commentMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        editable.setSpan(StyleSpan(Typeface.ITALIC), commentMatcher.start(), commentMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // 5. Embedded CSS inside <style> tags
    val styleTagMatcher = Pattern.compile("<style>(.*?)</style>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE).matcher(text)
    while (styleTagMatcher.find()) {
        // Example: for <style>a{}</style> at the start of the text, start(1) is 7, so a selector
        // found at 0..1 in cssContent is colored at 7..8.
        val offset = styleTagMatcher.start(1) // Position of the CSS content within the whole text
        val cssContent = styleTagMatcher.group(1) ?: ""
        
        // Selectors (e.g. .chart-2 {)
        val selectorMatcher = Pattern.compile("([^{}]+)\\{").matcher(cssContent)
        while (selectorMatcher.find()) {
            editable.setSpan(ForegroundColorSpan(Color.parseColor("#A52A2A")), selectorMatcher.start(1) + offset, selectorMatcher.end(1) + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // CSS Properties (e.g. background-color:)
        val propMatcher = Pattern.compile("([a-zA-Z0-9-]+)\\s*:").matcher(cssContent)
        while (propMatcher.find()) {
            editable.setSpan(ForegroundColorSpan(Color.parseColor("#9C27B0")), propMatcher.start(1) + offset, propMatcher.end(1) + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // CSS Values (e.g. : #ffffff; ou : 100%)
        val valMatcher = Pattern.compile(":\\s*([^;{}]+)").matcher(cssContent)
        while (valMatcher.find()) {
            editable.setSpan(ForegroundColorSpan(Color.parseColor("#188038")), valMatcher.start(1) + offset, valMatcher.end(1) + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // CSS Comments (/* */)
        val commentMatcher = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL).matcher(cssContent)
        while (commentMatcher.find()) {
            editable.setSpan(ForegroundColorSpan(Color.parseColor("#70757A")), commentMatcher.start() + offset, commentMatcher.end() + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            editable.setSpan(StyleSpan(Typeface.ITALIC), commentMatcher.start() + offset, commentMatcher.end() + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
