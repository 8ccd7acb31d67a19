/*
 * Turns accelerometer readings into shake events. start registers this helper with the given
 * SensorManager, and each reading is scaled to multiples of standard gravity. A strong enough
 * reading calls showNetworkLog, at most once per second, until stop unregisters the helper.
 */
package sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/** Listens to the accelerometer and tells the listener when the device is shaken. */
class SensorHelper(private val listener: Listener) : SensorEventListener {

    interface Listener {
        fun showNetworkLog()
    }

    private var manager: SensorManager? = null
    /**
     * Starts at 0, so the first strong reading passes the one-second gap.
     */
    private var lastShake = 0L

    /** Starts listening; a null manager or a device without accelerometer is ignored. */
    fun start(manager: SensorManager?, sensorDelay: Int) {
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        this.manager = manager
        manager.registerListener(this, sensor, sensorDelay)
    }

    fun stop() {
        manager?.unregisterListener(this)
        manager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // At rest the magnitude is about 9.81, which gives about 1, so the 2.7 threshold needs
        // roughly 26.5 m/s².
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = SystemClock.elapsedRealtime()
        // one shake per second at most
        if (gForce > SHAKE_THRESHOLD && now - lastShake > 1000) {
            lastShake = now
            listener.showNetworkLog()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val SHAKE_THRESHOLD = 2.7f
    }
}
