/*
 * Follows the device orientation sensor and reports a smoothed heading in degrees to a single
 * listener. start registers for sensor events and stop unregisters. Each event adds the display
 * rotation and moves a running value 5% of the way toward the result along the shorter arc.
 * Readings that differ from the last reported value by less than the minimum change are dropped.
 */
package sollerix.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Display;

/** @brief Sensor orientation
 *
 */
public class Orientation implements SensorEventListener {

    /** @brief Listener for orientation changes, value in degrees.
     *
     */
    public interface onChangeListener {
        /** @brief Triggered whenever the sensor reports a new orientation, in degrees.
         *
         * @param degrees Orientation in degrees.
         */
        void onOrientationChange(float degrees);
    }
    /**
     * A non-null value means the listener is registered. start and stop use this field as their
     * on/off flag.
     */
    private Sensor           orientation;     // Sensor
    private final Activity           activity;

    private final float      delay;
    /**
     * Float.MIN_VALUE marks that nothing has been reported yet, so the first reading always
     * reaches the listener. Until then getValue returns this marker.
     */
    private float            oldRotation = Float.MIN_VALUE;
    private final float[]    mRotationV = new float[3];
    private final onChangeListener mChangeListener;
    /**
     * The smoothed heading, kept between -180 and 180 degrees.
     */
    private float            mCurRotation;

    public Orientation(final Activity parent, final onChangeListener listener, float minDelay) {
        activity = parent;
        mChangeListener = listener;
        delay = minDelay;
    }

    public Orientation(final Activity parent, final onChangeListener listener) {
        this(parent, listener, 1.0f);
    }

    public void start() {
        // Returning here makes repeated start calls harmless. If the device has no orientation
        // sensor the field stays null, so a later call will try again.
        if(orientation != null) return;

        if(activity == null) return;

        SensorManager mngr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        orientation = mngr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mngr.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if(orientation == null || activity == null) return;

        SensorManager mngr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Clearing the field lets a later start register again. unregisterListener removes this
        // object from every sensor it was listening to.
        orientation = null;
        mngr.unregisterListener(this);
    }

    /**
     * @brief Gets the last orientation in degrees.
     * @return Returns the last received orientation value.
     */
    public float getValue() { return oldRotation; }

    private void raiseOnRotation(float value) {
        if(mChangeListener == null) return;

        // The value is moved from -180..180 to 0..360; for example, -30 becomes 330.
        if(value < 0.0f) value += 360.0f;

        if(oldRotation > Float.MIN_VALUE) {
            float change = (value - oldRotation);

            if(change < 0.0f) change = -change;
            // The difference is not wrapped. A move from 359.5 to 0.2 counts as 359.3 and is
            // reported, while a move from 330 to 330.5 is dropped when the delay is 1.
            if(change < delay && delay > 0.0f)
                return;
        }

        oldRotation = value;

        mChangeListener.onOrientationChange(value);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    private int setOrientation() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        // The display rotation is 0 to 3 quarter turns and is used as a multiple of 90 degrees.
        return display.getRotation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_ORIENTATION) return;

        int rotation = setOrientation();

        System.arraycopy(event.values, 0, mRotationV, 0, event.values.length);

        float newRot = mRotationV[0] + (rotation * 90);

        // Taking the shorter arc stops the value from swinging the long way round. From 10 toward
        // 350 the difference is 340, wrapped to -20, scaled to -1, which gives 9.
        float dif = newRot - mCurRotation;
        if(dif > 180.0f)
            dif -= 360.0f;
        else
        if(dif < -180.0f)
            dif += 360.0f;

        // Moving 5% of the remaining gap on each event acts as a low-pass filter that smooths
        // sensor jitter.
        dif = (float)(0.05 * dif);
        mCurRotation += dif;

        if(mCurRotation > 180.0f)
            mCurRotation -= 360.0f;
        else
        if(mCurRotation < -180.0f)
            mCurRotation += 360.0f;

        raiseOnRotation(mCurRotation);
    }
}
