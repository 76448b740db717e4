package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.ITrip;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.tracking.ITrackingHandler;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TripService;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Trip computer: speeds, distance, times and altitudes of the current trip, taken from the trip
 * service when it runs, otherwise from the map's tracker, and refreshed every second; the trip can
 * be paused and reset. With the extra "cmd_trip" it shows that saved trip instead.
 */
public class ActivityTripComputer extends BaseActivity {

    private static final int REFRESH = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NumberFormat format = NumberFormat.getInstance();
    private ITrip trip;
    private ITrackingHandler source;
    private TextView txtSpeed, txtSpeedAvg, txtSpeedMax, txtDistance, txtTime, txtTimeMoving, txtTimeStill;
    private TextView txtAltitude, txtAltitudeMax, txtAltitudeMin, txtAscent, txtDescent;
    private Button btnPause;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            show();
            handler.postDelayed(this, REFRESH);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from the trip service's notification or stop, the screen appears without sliding.
        if (!super.getIntent().getBooleanExtra("no_anim", false))
            super.setTransition();
        super.setTitle(R.string.action_trip_computer);
        super.setHomeButtonEnabled();
        // The unit texts are static and only set once tracking data exists, which a saved trip may precede.
        TrackingData.settingsChanged(this);
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        txtSpeed = addRow(rows, R.string.label_trip_speed);
        txtSpeedAvg = addRow(rows, R.string.label_trip_speed_avg);
        txtSpeedMax = addRow(rows, R.string.label_trip_speed_max);
        txtDistance = addRow(rows, R.string.label_trip_distance);
        txtTime = addRow(rows, R.string.label_trip_time);
        txtTimeMoving = addRow(rows, R.string.label_trip_time_moving);
        txtTimeStill = addRow(rows, R.string.label_trip_time_still);
        txtAltitude = addRow(rows, R.string.label_altitude);
        txtAltitudeMax = addRow(rows, R.string.label_trip_altitude_max);
        txtAltitudeMin = addRow(rows, R.string.label_trip_altitude_min);
        txtAscent = addRow(rows, R.string.label_trip_ascent);
        txtDescent = addRow(rows, R.string.label_trip_descent);

        long tripId = super.getIntent().getLongExtra("cmd_trip", 0);
        if (tripId > 0) {
            Trip saved = new Trip(tripId);
            trip = saved;
            super.setSubtitle(saved.getName());
        } else {
            source = TripService.instance() != null ? TripService.instance() : Tracker.getInstance();
            if (source != null)
                addButtons(rows);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        super.setContentView(scroll);
        show();
    }

    /**
     * One line of the screen: the label, then the value in a larger font; returns the value view.
     */
    static TextView addRow(LinearLayout rows, int labelId) {
        Context context = rows.getContext();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        TextView label = new TextView(context);
        label.setText(labelId);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(context);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        row.addView(value);
        rows.addView(row);
        return value;
    }

    private void addButtons(LinearLayout rows) {
        LinearLayout buttons = new LinearLayout(this);
        btnPause = new Button(this);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITrip data = source.getTrackingData();
                if (data.isPaused())
                    data.resume();
                else
                    data.pause();
                show();
            }
        });
        Button btnReset = new Button(this);
        btnReset.setText(R.string.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source.getTrackingData().resetData();
                show();
            }
        });
        buttons.addView(btnPause, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(btnReset, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rows.addView(buttons);
    }

    /**
     * A live source is read again on every refresh: the trip part of its data can be reset or
     * replaced while the screen is open.
     */
    private void show() {
        if (source != null) {
            ITrip data = source.getTrackingData();
            trip = data.getTripData();
            btnPause.setText(data.isPaused() ? R.string.label_resume : R.string.label_trip_pause);
        }
        if (trip == null)
            return;
        txtSpeed.setText(getSpeed(trip.getSpeed()));
        txtSpeedAvg.setText(getSpeed(trip.getSpeedAvg()));
        txtSpeedMax.setText(getSpeed(trip.getSpeedMax()));
        txtDistance.setText(TrackingData.getDistanceStringK(trip.getDistance2D(), false));
        txtTime.setText(getTime(this, trip.getTimeAll()));
        txtTimeMoving.setText(getTime(this, trip.getTimeMoving()));
        txtTimeStill.setText(getTime(this, trip.getTimeStill()));
        txtAltitude.setText(TrackingData.getAltitudeString(trip.getElevation()));
        txtAltitudeMax.setText(TrackingData.getAltitudeString(trip.getElevationMax()));
        txtAltitudeMin.setText(TrackingData.getAltitudeString(trip.getElevationMin()));
        txtAscent.setText(TrackingData.getAltitudeString(trip.getElevationAscent()));
        txtDescent.setText(TrackingData.getAltitudeString(trip.getElevationDescent()));
    }

    private String getSpeed(float speed) {
        return format.format(speed) + TrackingData.getSpeedString();
    }

    /**
     * Seconds as hours, minutes and seconds, e.g. 3725 gives 1:02:05.
     */
    static String getTime(Context context, long seconds) {
        return context.getString(R.string.label_duration_time, (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (source != null)
            handler.postDelayed(refresher, REFRESH);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    protected boolean navigateUp() {
        return closeForm();
    }
}
