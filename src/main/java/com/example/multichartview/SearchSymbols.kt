/*
 * Queries the symbol search endpoint with an HTTP GET on the IO dispatcher and turns the JSON
 * reply into SymbolSearchResult items. The body may be a bare array or an object holding the array
 * under symbols or results; entries without a symbol are skipped. Any exception is logged and the
 * list built so far, often empty, is returned, so callers get no error signal besides an empty
 * list.
 */
package com.example.multichartview

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun MainActivity.performSymbolSearch(query: String): List<MainActivity.SymbolSearchResult> = withContext(Dispatchers.IO) {
    val results = mutableListOf<MainActivity.SymbolSearchResult>()
    try {
        // URLEncoder uses form encoding, so a space becomes '+'; for example, "AB C" becomes AB+C.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val urlStr = "https://symbol-search.tradingview.com/symbol_search/?text=$encodedQuery&hl=1&lang=en&domain=production"

        val connection = URL(urlStr).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", CHROME_USER_AGENT)
        connection.setRequestProperty("Referer", "https://www.tradingview.com/")
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
        connection.setRequestProperty("Origin", "https://www.tradingview.com")

        connection.connectTimeout = 8000
        connection.readTimeout = 8000

        val responseCode = connection.responseCode
        // Non-2xx replies still have their body read; the parse below yields results only if that
        // body is JSON in one of the expected shapes.
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        val responseString = stream?.bufferedReader()?.use { it.readText() } ?: ""

        if (responseString.isNotEmpty()) {
            // O endpoint retorna tanto a lista diretamente `[...]` quanto embrulhada em objetos
            val jsonArray = if (responseString.trim().startsWith("[")) {
                JSONArray(responseString)
            } else if (responseString.trim().startsWith("{")) {
                val rootObj = JSONObject(responseString)
                if (rootObj.has("symbols")) rootObj.getJSONArray("symbols")
                else if (rootObj.has("results")) rootObj.getJSONArray("results")
                else JSONArray() // Vazio se tiver estrutura desconhecida
            } else JSONArray()

            for (i in 0 until jsonArray.length()) {
                // A non-object element makes getJSONObject throw, which ends the loop and returns
                // the results added before it.
                val obj = jsonArray.getJSONObject(i)
                val symbolRaw = obj.optString("symbol")
                if (symbolRaw.isNotEmpty()) {
                    // A exchange pode vir em campos diferentes dependendo do item
                    var exchange = obj.optString("exchange")
                    // optString gives "" for a missing key, so the fallback runs exchange, then
                    // source, then prefix. For example, with exchange absent and source "EX", the
                    // result is EX.
                    if (exchange.isEmpty()) exchange = obj.optString("source")
                    if (exchange.isEmpty()) exchange = obj.optString("prefix", "")

                    val description = obj.optString("description")
                    val type = obj.optString("type")

                    results.add(MainActivity.SymbolSearchResult(symbolRaw, description, exchange, type))
                }
            }
        }
    } catch (e: Exception) {
        MultiChartApp.logAction("Search Error: ${e.message}")
    }
    results
}
