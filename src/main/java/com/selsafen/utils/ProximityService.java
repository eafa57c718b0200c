/*
 * Holds a proximity screen-off wake lock while the sensor reads near and releases it when the
 * sensor reads far. The listener is registered in onCreate and removed in onDestroy, which also
 * drops the lock. A device with no proximity sensor registers nothing, so the lock is never
 * acquired.
 */
package com.selsafen.utils;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

/** While a call is connected, turns the screen off when something is near the proximity sensor. */
public class ProximityService extends Service implements SensorEventListener {
	private SensorManager sensorManager;
	private PowerManager.WakeLock screenOff;

	@Override
	public void onCreate() {
		super.onCreate();
		screenOff = getSystemService(PowerManager.class)
				.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dialer:proximity");
		// The lock is not reference counted, so a single release undoes any number of near
		// readings, each of which calls acquire.
		screenOff.setReferenceCounted(false);
		sensorManager = getSystemService(SensorManager.class);
		Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null) {
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Near means below the sensor's maximum range; a reading at or above it counts as far.
		if (event.values[0] < event.sensor.getMaximumRange()) {
			screenOff.acquire();
		} else if (screenOff.isHeld()) {
			screenOff.release();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		if (screenOff.isHeld()) {
			screenOff.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
