package app.scan.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * Waits the light sensor is triggered when our light level changes
 * then applies the torch according to the changed light level
 */
public final class AmbientLightSensor implements SensorEventListener {

	/**
	 * Context used again in stop() to look up the SensorManager for unregistering.
	 */
	public final Context context;

	/**
	 * Null when the device has no light sensor; hasSensor() reports this.
	 */
	public final Sensor lightSensor;
	public CameraManager cameraManager;

	public AmbientLightSensor(Context context) {
		this.context = context;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

	}

	public boolean hasSensor() {
		return lightSensor != null;
	}

	/**
	 * Unregisters only while cameraManager is set; clearing it makes any later sensor event a
	 * no-op.
	 */
	public void stop() {
		if (hasSensor() && cameraManager != null) {
			final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this);
			cameraManager = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Between 45 and 450 lux the torch is left as it is, so a reading near one threshold does
		// not keep toggling it.
		var lux = sensorEvent.values[0];
		if (cameraManager != null) {
			// torch on when dark, off when bright
			if (lux <= 45.0f) {
				cameraManager.setTorch(true);
			} else if (lux >= 450.0f) {
				cameraManager.setTorch(false);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}
}
