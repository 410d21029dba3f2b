package com.belsarel.crewbob;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Turns accelerometer and magnetometer readings into a smoothed compass azimuth in degrees (0 to
 * 360) and passes it to the listener every 100 ms.
 */
public class OrientationSensor implements SensorEventListener {

    Context context;

    public interface OrientationListener {
        void onAzimuthChanged(double azimuth);
    }
    OrientationListener listener;

    SensorManager sensorManager; // the android sensor manager
    
    private Sensor accelSensor;
    private Sensor magSensor;

    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    private boolean hasAccel = false;
    /**
     * No azimuth is computed until both sensors have reported once; until then the listener
     * receives 0.
     */
    private boolean hasMag = false;

    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];

    private double sinSmoothed = 0;
    private double cosSmoothed = 0;
    private double azimuthDegrees = 0;

    Handler handler;

    /*
    The Update Runnable triggers onAzimuthChanged in 100ms intervals.
     */
    final Runnable updateRunnable = new Runnable(){
        // Runs even before any sensor reading, so the first values passed on may be 0.
        @Override
        public void run() {
            // Pass the current azimuth to the assigned activity.
            listener.onAzimuthChanged(azimuthDegrees);

            // Recall the Update Runnable
            handler.postDelayed(this, 100);
        }
    };

    public OrientationSensor(Context context) {
        this.context = context;
        // The context must implement OrientationListener, or this cast throws ClassCastException.
        this.listener = (OrientationListener) context;

        // Android system references and instances
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        handler = new Handler();

        // Listening starts on construction; callers need not call startListening.
        startListening();
    }

    public void startListening() {
        // Register for sensor events
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Start the update runnable
        handler.postDelayed(updateRunnable, 100);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(updateRunnable);
    }

    /*
    Callback for accuracy changed. We don't need it.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no need
    }

    /*
    Callback for sensor changed. Is called rapidly.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // What sensor is sending changed values?
        if (event.sensor == accelSensor) {
            // Copies as many values as the event carries; the arrays hold the three axes.
            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
            hasAccel = true;
        } else if (event.sensor == magSensor) {
            System.arraycopy(event.values, 0, magValues, 0, event.values.length);
            hasMag = true;
        }

        // Just calculate a new orientation if BOTH values have been filled
        if (hasAccel && hasMag) {
            // SensorManager is able to provide a rotation matrix based on normalized
            // earth gravity and magnetic field
            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
            // getting the orientation produces an array of three floats, azimuth,
            // pitch and roll. We only need the azimuth float
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Because azimuth gives us angles, the Sine and Cosine are combined to
            // produce a smoother result and to avoid errors arround the 0-360 region
            sinSmoothed = sinSmoothed * 0.9f + Math.sin(orientation[0]) * 0.1f;
            // Each reading adds 10%, so after a sudden turn about 65% of the change shows after 10
            // readings (1 - 0.9^10 = 0.65). Averaging angles directly would give 180 for 350° and
            // 10°; averaging sine and cosine gives 0.
            cosSmoothed = cosSmoothed * 0.9f + Math.cos(orientation[0]) * 0.1f;
            // the smoothed Sine and Cosine angles are converted back to regular
            // azimuth degrees
            azimuthDegrees = (Math.toDegrees(Math.atan2(sinSmoothed, cosSmoothed)));
            // atan2 yields -180 to 180; negatives are shifted into 0 to 360, so -90 becomes 270.
            if(azimuthDegrees < 0){
                azimuthDegrees = 360 + azimuthDegrees;
            }
        }
    }
}
