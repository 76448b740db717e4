/*
 * Shows live GPS readings and a compass-rotated satellite view for the tracking service. onCreate
 * binds to the service. When it connects, the activity registers as its listener, adds the
 * TripService handler and starts GPS. Location, satellite and NMEA callbacks then fill the text
 * labels and the GpsStatusView. The orientation sensor is registered in onResume and unregistered
 * in onPause. Each azimuth reading is smoothed by rotationValues, queued in anims as Rotation
 * steps, and played one after another on the status view while the heading label is updated.
 * numberFormat, previousPoint and oldRotation are shared across these callbacks.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.GpsStatusView;
import sollerix.lib.controls.Rotation;
import sollerix.lib.controls.RotationValues;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.gps.Satellites;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TripService;
import sollerix.lib.utils.WakeUp;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityGpsInfo extends BaseActivity implements ServiceConnection, TrackingService.TrackingServiceListener {

	/**
	 * Starting value of oldRotation, used before any smoothed heading has been stored.
	 */
	public static final float NO_ROTATION = -1000f;
	/**
	 * Size classes chosen in initGpsStatus from the screen layout and density, then mapped to the
	 * values passed to GpsStatusView.
	 */
	public static final int SCREEN_SIZE_SMALL = 1;
	public static final int SCREEN_SIZE_NORMAL = 2;
	public static final int SCREEN_SIZE_LARGE = 3;
	public static final int SCREEN_SIZE_XLARGE = 4;
	
	private TextView txtAccuracy;
	private TextView txtFixType;
	private TextView txtHeading;
	private TextView txtSatellites;
	private TextView txtSpeed;
	private TextView txtAltitude;
	private TextView txtLatitude;
	private TextView txtLongitude;
	private TextView txtDop;

	private GpsStatusView status;

	/**
	 * One formatter serves speed, altitude and DOP, so every user first sets its fraction digits
	 * through changeNumberFormat.
	 */
	private NumberFormat numberFormat;

	/**
	 * Last non-null point shown; it is null at creation, so the showGpsPoint call in onCreate
	 * clears the labels.
	 */
	private TrackPoint previousPoint;
	
	private RotationValues rotationValues;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window w = super.getWindow(); 
	    // display must be set before initGpsStatus and getDisplayOrientation read its metrics and
	    // rotation.
	    this.display = ((WindowManager)super.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.setStatusBarColor(Color.BLACK);
		w.setNavigationBarColor(Color.BLACK);
		// Android accepts window features only before setContentView, so this call has to stay
		// above it.
		w.requestFeature(Window.FEATURE_ACTION_BAR);
		super.hideActionbar();
       	// US locale keeps '.' as the decimal separator whatever the device language.
       	numberFormat = NumberFormat.getInstance(Locale.US);
       	
		setContentView(R.layout.activity_gps_info);

		txtAccuracy = super.findViewById(R.id.txtError);
		txtFixType = super.findViewById(R.id.txtFixType);
		txtHeading = super.findViewById(R.id.txtHeading);		
		txtSatellites = super.findViewById(R.id.txtSatellites);
		txtSpeed = super.findViewById(R.id.txtSpeed);
		txtAltitude = super.findViewById(R.id.txtAltitude);
		txtLatitude = super.findViewById(R.id.txtLatitude);
		txtLongitude = super.findViewById(R.id.txtLongitude);
		txtDop = super.findViewById(R.id.txtDop);
		
				
		// If the preference is not a number, the exception is swallowed and the field keeps its
		// initial DMM value.
		try {
			coordinatesType = Shared.CoordinatesType.getValue(Integer.parseInt(Preferences.instance().getCoordinatesOutput()));
		} catch (Exception ex) {}
		setLabel(R.id.txtCoordinatesFormat, super.getString(R.string.label_coordinates_format, super.getString(coordinatesType.getStringId())));
		
		// The unit text from TrackingData is appended to the caption, e.g. "Speed (km/h)".
		setLabel(R.id.lblSpeed, super.getString(R.string.label_trip_speed) + " (" + TrackingData.getSpeedString().trim() + ")");
		setLabel(R.id.lblAltitude, super.getString(R.string.label_altitude) + " (" + TrackingData.getAltitudeString().trim() + ")");
		// Binding is asynchronous, so trackingService stays null until onServiceConnected;
		// startGps and stopGps return early until then.
		super.bindService(AppBase.instance().getTrackingService(), this, Context.BIND_AUTO_CREATE); 
		
		// anims must exist before onResume registers the sensor, because each sensor reading
		// appends to it.
		anims = new ArrayList<Rotation>();
		initGpsStatus();
		rotationValues = new RotationValues();
		setEgnos();
		setRotationSmooth();
		showGpsPoint(previousPoint);
		WakeUp.setScreenOn(this, true);		
	}

	private void setLabel(int labelId, String text)
	{
		// setLabel skips ids that the current layout does not contain.
		TextView txt = this.getTextView(labelId);
		if (txt == null) return;
		txt.setText(text);
	}

	private void initGpsStatus()
	{
		int density = 0;
        // size first holds the raw layout bits and is later overwritten with the level passed to
        // setVariables.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int screenSize = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		this.display.getMetrics(metrics);
		switch(size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = SCREEN_SIZE_SMALL;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				// A normal-size screen at density 1 or lower is treated as small. For example,
				// density 1.0 gives SCREEN_SIZE_SMALL, so density 10 and size 1.
				if (metrics.density > 1) {
					screenSize = SCREEN_SIZE_NORMAL;
				} else {
					screenSize = SCREEN_SIZE_SMALL;
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = SCREEN_SIZE_LARGE;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = SCREEN_SIZE_XLARGE;
				break;
		}
		switch(screenSize) {
			case SCREEN_SIZE_SMALL:
				density = 10;
				size = 1;
				break;
			case SCREEN_SIZE_NORMAL:
				density = 11;
				size = 2;
				break;
			case SCREEN_SIZE_LARGE:
				density = 14;
				size = 2;
				break;
			case SCREEN_SIZE_XLARGE:
				density = 16;
				size = 3;
				break;
			// An undefined layout size leaves screenSize 0, so density stays 0 and size becomes 0.
			default:
				size = 0;
				break;
		}
		// scaledDensity includes the user's font scale. For example, NORMAL at scaledDensity 2.0
		// gives 11 × 2.0 = 22, truncated to int.
		density = (int)(density * metrics.scaledDensity);
		this.status = (GpsStatusView) super.findViewById(R.id.gpsStatusView);
		this.status.setVariables(density, size);
		// An empty Satellites gives the view something to draw before the first satellite callback
		// arrives.
		this.status.setSatellites(new Satellites());
	}
	
	@Override
	public void onWindowFocusChanged(boolean windowAttachedToDecor)
	{
		// The satellite view is emptied on every focus gain or loss and refills on the next status
		// callback.
		super.onWindowFocusChanged(windowAttachedToDecor);
		resetStatus();
	}
	
	private void resetStatus()
	{
		this.status.setSatellites(new Satellites());
	}

	private void setEgnos()
	{
		this.status.setEgnos(true);
		this.status.setEgnosColor(Color.BLUE);
	}
		
	private void resetLabels()
	{
		this.txtSatellites.setText("");
		this.txtFixType.setText("");
		this.txtAccuracy.setText("");
		this.txtHeading.setText("");
		this.txtSpeed.setText("");
		this.txtAltitude.setText("");
		this.txtLatitude.setText("");
		this.txtLongitude.setText("");		
		// The placeholder matches the PDOP/HDOP/VDOP layout written by onNmeaGpsStatus.
		this.txtDop.setText("--/--/--");
	}

	protected void showGpsPoint(TrackPoint point)
	{
		if (point == null) 
		{
			resetLabels();
			return;
		}
		this.previousPoint = point;
		changeNumberFormat(1);
		this.txtAccuracy.setText(TrackingData.getDistanceString(point.getAccuracy()));
		// 3.6 is the factor from metres per second to kilometres per hour; the result goes through
		// TrackingData.getSpeed and is shown with one decimal.
		this.txtSpeed.setText(numberFormat.format(TrackingData.getSpeed(point.getSpeed() * 3.6f)));

		double latitude = point.getLatitude();
		double longitude = point.getLongitude();
		Shared.CoordinatesType coordinateType = coordinatesType;
		// EGSA output is used only inside longitude 19–30 and latitude 34–43. For example,
		// latitude 45.0 falls back to decimal degrees.
		if(coordinateType == Shared.CoordinatesType.EGSA && (longitude < 19 || longitude > 30 || latitude < 34 || latitude > 43)) {
			coordinateType = Shared.CoordinatesType.DD;
		}
		// UTM is shown here as decimal degrees.
		if(coordinateType == Shared.CoordinatesType.UTM) {
			coordinateType = Shared.CoordinatesType.DD;
		}
		if(coordinateType == Shared.CoordinatesType.EGSA) {
			GeoEgsa geo = new GeoEgsa();
			GeoEgsa.XYZ gr87XY = geo.wgs84_philambda_to_gr87_xy(latitude, longitude);
			// The converted Y goes to the latitude label and X to the longitude label. If the
			// conversion returns null, the WGS84 degrees are kept.
			if(gr87XY != null) {
				latitude = gr87XY.Y;
				longitude = gr87XY.X;
			}
		}
		// The text is formatted with the type actually used, including the fallback.
		String latText = GpsUtils.getCoordinate(coordinateType, latitude, true);
		this.txtLatitude.setText(latText);
		String lngText = GpsUtils.getCoordinate(coordinateType, longitude, false);
		this.txtLongitude.setText(lngText);
		
		// The field is blank only when the truncated altitude is 0 and the point has no altitude
		// flag; a non-zero altitude is shown even without the flag.
		if ((int)point.getAltitude() == 0 && !point.hasAltitude()) 
		{
			this.txtAltitude.setText("");
		} else
		{
			changeNumberFormat(0);
			String sAltitude = numberFormat.format(point.getAltitude());
			if (point.getNmeaPdop() > 0)
			{
				// PDOP is multiplied by 3 and shown with no decimals. For example, PDOP 1.6 gives
				// 4.8, formatted as "5".
				sAltitude += " " + String.format(this.getString(R.string.label_altitude_format), numberFormat.format(point.getNmeaPdop() * 3));
			}
			this.txtAltitude.setText(sAltitude);
		}		
	}

	private TextView getTextView(int textId)
	{		
		return (TextView)findViewById(textId);
	}

	
	//
	// Animation
	private ArrayList<Rotation> anims;
	
	/**
	 * rotate plays the head step over |start − stop| milliseconds, so 30° to 90° lasts 60 ms. When
	 * that animation ends, its listener calls rotate again for the next queued step.
	 */
	private void rotate()
	{
		if (anims.size() == 0) return;
		Rotation rotation = anims.get(0);
		anims.remove(0);
		float start = rotation.getStart();
		float stop = rotation.getStop();
		float diff = start - stop;
		if (diff == 0) return;
		if (diff < 0) diff = - diff;
		final GpsStatusView v = this.status;
		RotateAnimation anim = new RotateAnimation(start, stop, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration((long)diff);
		anim.setRepeatCount(0);
		// fillAfter keeps the view at the end angle once the animation finishes.
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		v.startAnimation(anim);
		// setGpsRotation receives the end angle only when this step was the last one queued.
		if (anims.size() < 1) {
			v.setGpsRotation(stop);
		}
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				rotate();
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
	}

	private void setRotationSmooth()
	{
		this.rotationValues.setSmooth(true);
		this.rotationValues.setSmoothLevel(2);		
	}


	//
	// Sensors, rotation
	private float oldRotation = NO_ROTATION;
	
	private Shared.CoordinatesType coordinatesType = Shared.CoordinatesType.DMM;
	
	private Display display;

	private final SensorEventListener sensorEventListener = new SensorEventListener() 
	{		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event) 
		{
			// Only orientation-type events are used. Exceptions are swallowed so that one bad
			// reading does not end the sensor callbacks.
			if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) return;
			try {
				setOrientation(event.values);
			} catch (Exception ex) {}
		}
	};
	
	private void setOrientation(float[] values)
	{
		Thread.setDefaultUncaughtExceptionHandler(AppBase.instance().getCustomExceptionHandler());
		float newRotation = rotationValues.add(values[0]);
		// NO_VALUE from the smoother means there is no new value yet.
		if (newRotation == RotationValues.NO_VALUE) return;
		
		// Angles are negated for the view's rotation and offset by the display rotation, which
		// getDisplayOrientation returns as a negative value.
		float newR = -newRotation;
		float oldR = oldRotation;
		float oldRotation_tmp = -oldR;
		float newRotation_tmp = 0;
		float wrapRotation_tmp = 0;
		boolean forceChange = false;
		// Crossing the 0/360 boundary is split into two animations
		if (oldRotation_tmp != NO_ROTATION)
		{
			// Example with display rotation 0: old 10, new 350. The queue gets −10 → −0.01, then
			// −359.09 → −350, so the view turns the short way across north.
			if (oldR < 90 && newRotation > 270)
			{
				newRotation_tmp = -0.01f;
				wrapRotation_tmp = -359.09f;
				forceChange = true;
			}
			else if (oldR > 270 && newRotation < 90)
			{
				newRotation_tmp = -359.09f;
				wrapRotation_tmp = -0.01f;
				forceChange = true;
			}
		}

		int displayRotation = getDisplayOrientation();
		if (forceChange)
		{
			anims.add(new Rotation(oldRotation_tmp + displayRotation, newRotation_tmp));
			anims.add(new Rotation(wrapRotation_tmp + displayRotation, newR + displayRotation));
		}
		else
		{
			anims.add(new Rotation(oldRotation_tmp + displayRotation, newR + displayRotation));
		}		
		rotate();
		this.oldRotation = newRotation;
		// Heading text trace. Azimuth 100 in portrait gives −(100 − 360) = 260, then −(260 − 360)
		// = 100°. With ROTATION_90 the input becomes 190, then 170, then 190°. An input of 0 gives
		// 360, which is shown as 0.
		newRotation = (int)(newRotation - displayRotation);
		if (newRotation > 0)
		{
			if (newRotation > 180) {
				newRotation = 360 - newRotation;
			} else {
				newRotation = - (newRotation - 360);
			}
		}
		if(newRotation < 0) newRotation += 360;
		newRotation = -(newRotation - 360);
		if(newRotation == 360) newRotation = 0;
		txtHeading.setText(String.valueOf(((int)newRotation)) + "°");
	}
	
	private int getDisplayOrientation()
	{		
		int orientation;
		// Maps Surface constants to degrees and negates them. For example, ROTATION_90 returns
		// −90.
		int displayOrientation = display.getRotation();
		switch (displayOrientation) {
			case Surface.ROTATION_90: orientation = 90; break;
			case Surface.ROTATION_180: orientation = 180; break;
			case Surface.ROTATION_270: orientation = 270; break;
			default: orientation = 0; break;
		}
		return -orientation;
	}
	
	
	protected void stopServices() {
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Called from onPause, so sensor readings stop while the activity is not in the
		// foreground.
		sensorManager.unregisterListener(sensorEventListener);
	}


	@Override
	protected void onResume() {
		super.onResume();
	
		// Labels are cleared on every resume until fresh callbacks fill them again.
		resetLabels();
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// SENSOR_DELAY_UI sets the rate at which readings feed setOrientation.
		sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
    protected void onPause() {
		stopServices();
		super.onPause();
	}

	@Override
	protected boolean onBackKey() {
		// Leaving by the back key stops GPS and removes the TripService handler before the key is
		// handled.
		this.stopGps();
		return false;
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before unbinding, so no callbacks reach the activity after it is
		// destroyed.
		if (this.trackingService != null)
			this.trackingService.removeServiceListener(this);
		super.unbindService(this);
		super.onDestroy();
	}

	
	//
	// TrackingService Connection
	private TrackingService trackingService = null;

	//
	// Start/Stop Gps
	@Override
	public void startGps()	
	{
		if (this.trackingService == null) return;
		try {						
			// The TripService handler is added before GPS starts; any exception from the service
			// is swallowed.
			trackingService.addHandler(TripService.class);
			this.trackingService.startGps();
		} catch (Exception ex) {}
	}

	public void stopGps()
	{
		if (this.trackingService == null) return;		
		try {
			// Mirrors startGps: the handler is removed first, then GPS stops with argument false.
			this.trackingService.removeHandler(TripService.class);
			this.trackingService.stopGps(false);			
		} catch (Exception ex) {}
	}

	

	//
	// TrackingServiceListener
	@Override
	public void onLocationChanged(TrackPoint point) 
	{
		this.showGpsPoint(point);
	}
	@Override
	public void onSateliitesStatusChanged(Satellites satellites) {
		this.status.setSatellites(satellites);
		// Shown as used/total satellites, e.g. "7/12".
		this.txtSatellites.setText(satellites.getUsedCount() + "/" + satellites.size());
	}
	
	@Override
	public void onGpsDisabled() {}

	@Override
	public void onNmeaGpsStatus(GpsListener.Nmea nmea) {
		// A fix type below 2 shows nothing. Otherwise it shows the type number followed by "D",
		// e.g. 3 gives "3D".
		String sFix = (nmea.fixType < 2) ? "" : nmea.fixType + "D";
		this.txtFixType.setText(sFix);
		
		changeNumberFormat(1);
		// Each DOP value is shown with one decimal, or "--" when it is not positive, e.g.
		// "1.2/0.9/--".
		String sPdop = (nmea.pdop > 0) ? numberFormat.format(nmea.pdop) : "--";
		String sHdop = (nmea.hdop > 0) ? numberFormat.format(nmea.hdop) : "--";
		String sVdop = (nmea.vdop > 0) ? numberFormat.format(nmea.vdop) : "--";
		this.txtDop.setText(sPdop + "/" + sHdop + "/" + sVdop);
	}

	private void changeNumberFormat(int decimals)
	{
		// Setting both limits forces exactly this many decimals. For example, 1 turns 5 into
		// "5.0".
		this.numberFormat.setMinimumFractionDigits(decimals);
		this.numberFormat.setMaximumFractionDigits(decimals);
	}

	
	//
	// Service Connection
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		// The binder is cast to the local binder of the in-process TrackingService. GPS is started
		// only after this listener is registered.
		TrackingService.LocalBinder binder = (TrackingService.LocalBinder)service;
		this.trackingService = binder.getService();
		this.trackingService.addServiceListener(this);
		this.startGps();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		if (this.trackingService != null)
		{
			// Clearing the reference turns later startGps and stopGps calls into no-ops and makes
			// onDestroy skip removeServiceListener.
			this.trackingService.removeServiceListener(this);
			this.trackingService.release();
			this.trackingService = null;
		}
	}	
}
