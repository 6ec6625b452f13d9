/*
 * Writes debug lines to logcat under one shared tag, each prefixed as an action, event or state.
 */
package com.example.networkmonitor

import android.util.Log

object DebugLogger {
    private const val TAG = "NetMonDebug"

    fun logAction(action: String) {
        Log.d(TAG, "🟢 [ACTION] $action")
    }

    fun logEvent(event: String) {
        Log.d(TAG, "🔵 [EVENT] $event")
    }

    fun logState(state: String) {
        Log.d(TAG, "🟡 [STATE] $state")
    }
}
