/*
 * Drives the compass button and, in the compass modes, turns the map to follow the device's
 * orientation sensor. setMode sets which map gestures the event layer allows, swaps the sensor
 * listener through pause and resume, and updates the icon. mListeners is a counter moved by
 * setEnabled; resume and pause act only when the mode is not OFF and the counter is above zero.
 * onSensorChanged smooths the readings and reports rotation and, in C3D, tilt through the
 * ICompassListener callback. In OFF and NORTH, onMapEvent instead turns the arrow to the map's
 * bearing.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.maps.layers.location.LocationNormalRenderer;
import sollerix.lib.os.Handler;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class Compass extends Layer implements SensorEventListener, Map.UpdateListener, LocationNormalRenderer.Callback {

    public enum Mode {
        /**
         * getValue maps these numbers back to modes, and getLastMode steps through them.
         */
        OFF(0), NORTH(1), C2D(2), C3D(3);

        private final int value;

        Mode(int pos) {
            this.value = pos;
        }

        public int getIntValue() {
            return value;
        }

        /**
         * Any number without a mode, such as 7, gives OFF.
         */
        public static Mode getValue(int index) {
            for (Mode mode : Mode.values()) {
                if (mode.getIntValue() == index) {
                    return mode;
                }
            }
            return OFF;
        }
    }

    public interface ICompassListener {
        void OnRotate(Float deg, Float tilt);

    }
    private ICompassListener _callback;
    private int mListeners;
    private boolean rasterMap = false;
    private final Activity activity;
    private Mode mMode = Mode.OFF;
    private Mode mLastMode = Mode.OFF;
    private float mCurRotation;
    private float mCurTilt;
    private final SensorManager mSensorManager;
    private final ImageView mArrowView;
    private int screenRotation;
    private final float[] mRotationV = new float[3];
    /**
     * True in C2D and C3D, where the sensor drives the map and onMapEvent ignores map bearing
     * changes.
     */
    private boolean mControlOrientation;
    /**
     * Gates onSensorChanged; setMode turns it off and posts a runnable with a 1000 delay that
     * turns it on again.
     */
    private boolean enableRotation = false;

    public boolean isEnableRotation() {
        return enableRotation;
    }

    public void setEnableRotation(boolean enableRotation) {
        this.enableRotation = enableRotation;
    }

    public ICompassListener get_callback() {
        return _callback;
    }

    public void set_callback(ICompassListener _callback) {
        this._callback = _callback;
    }


    public Compass(Activity activity, Map map) {
        super(map);

        this.activity = activity;
        // Holds a Surface rotation constant from 0 to 3; onSensorChanged multiplies it by 90 to
        // get degrees.
        screenRotation = setOrientation();

        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mArrowView = activity.findViewById(R.id.compass);
        setIcon();
        // Calling the base setEnabled bypasses the counting override, so mListeners stays 0 after
        // construction.
        super.setEnabled(false);
    }

    @Override
    public void onMapEvent(Event event, MapPosition mapPosition) {
        if (mControlOrientation)
            return;
        // The bearing is negated here and again in adjustArrow; bearing 30 gives
        // RotateAnimation(30, 30), which holds the arrow at 30 degrees without visible motion.
        float deg = -mapPosition.bearing;
        adjustArrow(deg, deg);
    }


    public View getView() {
        return mArrowView;
    }

    private int setOrientation() {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return display.getRotation();
    }

    public synchronized float getRotation() {
        return mCurRotation;
    }

    public boolean isRasterMap() {
        return rasterMap;
    }

    ColorStateList csTint = null;
    public void setRasterMap(boolean rasterMap, ColorStateList defaultTintList) {
        this.rasterMap = rasterMap;
        // The tint is kept only for raster maps, and setIcon applies it only together with the OFF
        // icon.
        csTint = rasterMap ? defaultTintList : null;
        setIcon();
    }

    private void setIcon() {
        mArrowView.setImageResource(
                mMode == Mode.OFF
                ? R.drawable.ic_center_location
                : R.drawable.ic_compass);

        if(rasterMap && mMode == Mode.OFF) {
            mArrowView.setImageTintList(csTint);
        }else {
            mArrowView.setImageTintList(null);
        }

    }

    public void setMode(Mode mode) {
        // Raises the listener count only from zero; reaching count 1 triggers resume.
        if (mListeners == 0)
            setEnabled(true);

        // Choosing the current mode again only refreshes the icon, although the counter may
        // already have been raised above.
        if (mode == mMode) {
            setIcon();
            return;
        }

        if (mode == Mode.OFF) {
            mMap.getEventLayer().enableRotation(true);
            mMap.getEventLayer().enableTilt(true);
            mMap.getEventLayer().enableMove(true);
            mControlOrientation = false;
            // The arrow animates from its current angle back to 0 before the stored rotation is
            // reset.
            adjustArrow(mCurRotation, 0);
            mCurRotation = 0;
        } else if (mode == Mode.NORTH) {
            mMap.getEventLayer().enableRotation(true);
            mMap.getEventLayer().enableTilt(true);
            mMap.getEventLayer().enableMove(true);
            mControlOrientation = false;
            adjustArrow(mCurRotation, 0);
            mCurRotation = 0;
        } else if (mode == Mode.C3D) {
            //use deviceorientation
            mMap.getEventLayer().enableRotation(false);
            mMap.getEventLayer().enableTilt(false);
            mControlOrientation = true;
            mMap.getEventLayer().enableMove(false);

        } else if (mode == Mode.C2D) {
            mMap.getEventLayer().enableRotation(false);
            mMap.getEventLayer().enableTilt(true);
            mControlOrientation = true;
            mMap.getEventLayer().enableMove(true);
        }
        // Records the mode being left, but only when the new mode is not OFF: NORTH to C2D stores
        // NORTH, while C2D to OFF keeps what was there.
        if(mode != Mode.OFF) {
            mLastMode = mMode;
        }
        // Pause under the old mode, then resume under the new one; each skips when its mode is
        // OFF.
        pause();
        mMode = mode;
        resume();
        setEnableRotation(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnableRotation(true);
            }
        }, 1000);
        mMode = mode;
        setIcon();
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * With isPrevious, this steps one mode below mLastMode and wraps past OFF: NORTH (1) becomes
     * 0, which becomes C3D; C3D gives C2D; C2D gives NORTH. OFF stays OFF.
     */
    public Mode getLastMode(boolean isPrevious) {
        if( !isPrevious) {
            return mLastMode;
        }
        if (mLastMode == Mode.OFF) {
            return Mode.OFF;
        }
        int t = mLastMode.getIntValue() -1;
        if(t == Mode.OFF.getIntValue()) {
            t = Mode.C3D.getIntValue();
        }
        return  Mode.getValue(t);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Reaching 1 resumes, reaching 0 pauses, and a negative count is reset to 0. resume and
        // pause also move the counter themselves: from 0, setEnabled(true) makes it 1, and resume
        // then raises it to 2 before registering the sensor.
        mListeners += enabled ? 1 : -1;
        if (mListeners == 1)
            resume();
        else if (mListeners == 0)
            pause();
        else if (mListeners < 0)
            mListeners = 0;
    }

    public void resume() {
        if (mMode == Mode.OFF)
            return;

        if (mListeners <= 0)
            return;

        screenRotation = setOrientation();
        mCurTilt = 0f;
        setEnabled(true);
        // Orientation events carry azimuth, pitch and roll in degrees as values 0 to 2, delivered
        // at the UI rate.
        Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    public void pause() {
        if (mMode == Mode.OFF)
            return;

        if (mListeners <= 0)
            return;

        setEnabled(false);
        mSensorManager.unregisterListener(this);
    }

    public void adjustArrow(float oldValue, float newValue) {

        // Rotates about the view's centre, with both angles negated; fill-after keeps the final
        // angle once the 100 ms animation ends.
        Animation an = new RotateAnimation(-oldValue, -newValue,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(100);
        an.setRepeatCount(0);
        an.setFillAfter(true);
        ImageView v = mArrowView;
        // When there is no arrow view, the animation is built but never started.
        if (v == null)
            return;

        v.startAnimation(an);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        if(!isEnableRotation())
            return;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:

                System.arraycopy(event.values, 0, mRotationV, 0, event.values.length);

                boolean adjustOrientation = true;
                // The target heading is azimuth plus 90 per screen rotation step; the difference
                // from the current heading is wrapped into -180..180. Azimuth 350, rotation 0 and
                // current 10 give 340, which wraps to -20.
                float diff = mRotationV[0] + (screenRotation * 90) - mCurRotation;

                while (diff > 180) {
                    diff -= 360;
                }
                while (diff < -180) {
                    diff += 360;
                }

                // Each reading moves 5% of the way: current 10 with diff -20 gives newValue 9.
                float newValue = (float) (mCurRotation + (diff * 0.05));

                if (newValue > 180)
                    newValue -= 360;
                else if (newValue < -180) {
                    newValue += 360;
                }

                // Low-pass filter with factor 0.2 on pitch or roll, chosen and signed by screen
                // rotation so that tilt follows the same physical axis.
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        mCurTilt += (mRotationV[1] - mCurTilt) * 0.2f;
                        break;
                    case Surface.ROTATION_270:
                        mCurTilt += (mRotationV[2] - mCurTilt) * 0.2f;
                        break;
                    case Surface.ROTATION_180:
                        mCurTilt += (-mRotationV[1] - mCurTilt) * 0.2f;
                        break;
                    case Surface.ROTATION_90:
                        mCurTilt += (-mRotationV[2] - mCurTilt) * 0.2f;
                        break;
                }
                // OFF and NORTH still track mCurRotation but report nothing.
                if (mMode == Mode.OFF || mMode == Mode.NORTH)
                    adjustOrientation = false;

                Float degrees = null, tilt = null;
                if (adjustOrientation) {
                    // The step 0.05 × diff must exceed 0.01, that is |diff| above 0.2, to move the
                    // arrow; diff 0.1 gives a step of 0.005 and no heading.
                    if (Math.abs(diff * 0.05) > 0.01) {
                        adjustArrow(mCurRotation, newValue);
                        degrees = -newValue;

                    }
                    if (mMode == Mode.C3D) {
                        // Tilt is reported only in C3D, negated and scaled by 1.5. The callback is
                        // called without a null check, so set_callback must run before a compass
                        // mode gets readings.
                        tilt = -mCurTilt * 1.5f;
                    }
                    if (degrees != null || tilt != null)
                        _callback.OnRotate(degrees, tilt);
                }

                // Stored even when nothing was reported, so smoothing continues from the latest
                // value.
                mCurRotation = newValue;
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public boolean hasRotation() {
        return true;
    }
}
