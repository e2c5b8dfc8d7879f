/*
 * Keeps a bounded, timestamped log of recent user actions and, on any uncaught exception, saves a
 * crash report built from device details, that log and the stack trace, then hands the exception
 * to the handler that was installed before. logAction and the crash handler both lock the same
 * list, so either may run on any thread.
 */
package com.example.multichartview

import android.app.Application
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class MultiChartApp : Application() {

    companion object {
        /**
         * Shared between logAction and the crash handler; every access locks on this list.
         */
        private val breadcrumbs = LinkedList<String>()
        private const val MAX_BREADCRUMBS = 15

        fun logAction(action: String) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe.
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            synchronized(breadcrumbs) {
                breadcrumbs.add("[$time] $action")
                // At most 15 entries are kept: the 16th add drops the oldest, so a report lists
                // the last 15 actions.
                if (breadcrumbs.size > MAX_BREADCRUMBS) {
                    breadcrumbs.removeFirst()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        initCrashHandler()
        logAction("App Started")
    }

    private fun initCrashHandler() {
        // Captured before it is replaced so the crash is still passed on; if it is null, nothing
        // runs after the report is saved.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val sw = StringWriter()
            val pw = PrintWriter(sw)

            pw.println("--- DEVICE INFO ---")
            pw.println("Date: ${Date()}")
            pw.println("Model: ${Build.MODEL}")
            pw.println("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            pw.println("\n--- RECENT ACTIONS ---")

            // Yığını (breadcrumbs) rapora ekle
            synchronized(breadcrumbs) {
                for (action in breadcrumbs) {
                    pw.println(action)
                }
            }

            pw.println("\n--- STACK TRACE ---")
            throwable.printStackTrace(pw)

            val report = sw.toString()

            // Rapor commit() ile senkron olarak kaydedilir
            getSharedPreferences("CrashReport", MODE_PRIVATE).edit()
                .putString("last_crash", report)
                .commit()

            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
