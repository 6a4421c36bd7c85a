/*
 * Watches the device light sensor and keeps one flag saying whether a torch should be lit. start
 * registers for readings only when a light sensor exists, stop unregisters and clears the flag,
 * and isTorchOn reads the flag at any time.
 */
package com.peldatra.mobilepatrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Tracks ambient light to tell whether the torch should be on
final class AmbientLightManager implements SensorEventListener {

    /**
     * The two thresholds form a hysteresis band: 45 lux or less turns the flag on, 450 or more
     * turns it off, and a reading such as 200 lux leaves it as it was.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    private Sensor lightSensor;
    private boolean set_torch;

    public boolean isTorchOn() {
        return set_torch;
    }

    AmbientLightManager(Context context) {
        this.context = context;
        this.set_torch = false;
    }

    void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            // Clearing here means no stale true is reported while no readings arrive.
            this.set_torch = false;
            lightSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a light sensor, the first value is the illuminance in lux.
        float ambientLightLux = sensorEvent.values[0];
        if (ambientLightLux <= TOO_DARK_LUX) {
            set_torch = true;
        } else if (ambientLightLux >= BRIGHT_ENOUGH_LUX) {
            set_torch = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
