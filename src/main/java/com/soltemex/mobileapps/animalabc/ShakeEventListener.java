package com.soltemex.mobileapps.animalabc;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** FullScreen registers this for the accelerometer while it is shown; a shake does nothing yet. */
public class ShakeEventListener implements SensorEventListener {

	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
