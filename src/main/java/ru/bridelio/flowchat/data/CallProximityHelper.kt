/*
 * Turns the screen off while the proximity sensor reports something near, by holding a proximity
 * screen-off wake lock, and releases it when readings move away. setProximityAllowed gates
 * everything, start and stop register and unregister the listener, and onSensorChanged acquires or
 * releases the one lock kept in proximityWakeLock.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager

class CallProximityHelper(context: Context) : SensorEventListener {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    private var running = false
    /**
     * Checked in start, onSensorChanged and acquireProximityWakeLock, so the listener is not
     * registered and no lock is taken until setProximityAllowed(true).
     */
    private var proximityAllowed = false
    private var proximityWakeLock: PowerManager.WakeLock? = null

    fun setProximityAllowed(allowed: Boolean) {
        proximityAllowed = allowed
        if (!allowed) {
            stop()
        }
    }

    fun start() {
        if (!proximityAllowed || running) return
        // On a device without a proximity sensor, start does nothing and running stays false.
        val sensor = proximitySensor ?: return
        running = true
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        // Returns early only when the listener is not registered and no lock is kept.
        if (!running && proximityWakeLock == null) return
        running = false
        sensorManager.unregisterListener(this)
        releaseProximityWakeLock()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (!proximityAllowed || !running) return
        if (event == null) return
        // Near means closer than 60% of the maximum range: a range of 5 gives a threshold of 3.
        // Coercing the range to at least 1 keeps the threshold at 0.6 or more when the range reads
        // zero, and an event without values counts as far.
        val maxRange = event.sensor.maximumRange.coerceAtLeast(1f)
        val distance = event.values.getOrNull(0)
        val isNear = distance != null && distance < maxRange * 0.6f
        if (isNear) {
            acquireProximityWakeLock()
        } else {
            releaseProximityWakeLock()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun acquireProximityWakeLock() {
        if (!proximityAllowed) return
        // Repeated near readings reuse the held lock instead of creating another.
        if (proximityWakeLock?.isHeld == true) return
        @Suppress("DEPRECATION")
        val lock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "flowchat:call_proximity",
        )
        // The lock times out after 600000 ms, ten minutes, even if no far reading or stop arrives.
        lock.acquire(10 * 60 * 1000L)
        proximityWakeLock = lock
    }

    private fun releaseProximityWakeLock() {
        val lock = proximityWakeLock ?: return
        // The field is cleared before the isHeld check, so a lock that already timed out is also
        // dropped.
        proximityWakeLock = null
        if (!lock.isHeld) return
        try {
            lock.release()
        } catch (_: Throwable) {
        }
    }
}
