/*
 * Keeps a repeating wake-up alarm that fires `MobilePushAlarmReceiver` after
 * `FlowChatLegacyProfile.pushAlarmIntervalMs`. Each firing calls `schedule` again, so each alarm
 * is one-shot and the chain continues only through the receiver. `schedule` and `cancel` build the
 * same `PendingIntent`, with the same action and request code, so `cancel` removes the alarm that
 * `schedule` set.
 */
package ru.bridelio.flowchat.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

object MobilePushAlarmScheduler {
    private const val TAG = "MobilePushAlarm"
    private const val ACTION = "ru.bridelio.flowchat.action.MOBILE_PUSH_ALARM"
    private const val REQUEST_CODE = 88_031

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = pendingIntent(appContext)
        // Measured on the elapsed-realtime clock, which counts time in sleep and is not affected
        // by wall-clock changes.
        val triggerAt = SystemClock.elapsedRealtime() + FlowChatLegacyProfile.pushAlarmIntervalMs
        runCatching {
            // From API 31, exact alarms need the user's permission, so the inexact idle-allowed
            // alarm is used when it is not granted.
            val canExact = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()
            if (canExact) {
                // setExactAndAllowWhileIdle lets the alarm fire on time while the device is idle.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
            Log.d(TAG, "scheduled in ${FlowChatLegacyProfile.pushAlarmIntervalMs}ms exact=$canExact")
        }.onFailure { error ->
            Log.w(TAG, "schedule failed: ${error.message}")
            // When scheduling throws, it falls back to a plain alarm, which may be delayed while
            // the device is idle; failures here are ignored.
            runCatching {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
        }
    }

    fun cancel(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(appContext))
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MobilePushAlarmReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
