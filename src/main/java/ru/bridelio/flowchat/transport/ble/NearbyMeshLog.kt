/*
 * Sends info and warning lines to the Android log under one shared tag, each prefixed with its
 * scope in brackets.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Log

object NearbyMeshLog {
    private const val TAG = "FlowChatNearby"
    fun i(scope: String, msg: String) { Log.i(TAG, "[$scope] $msg") }
    fun w(scope: String, msg: String) { Log.w(TAG, "[$scope] $msg") }
    // Debug output is suppressed.
    fun d(scope: String, msg: String) { }
}
