/*
 * Runs as a started, bound Android service that owns the GPS listener, receives its fixes, and
 * records them into a track while tracking runs. Each fix goes through setLocation, which checks
 * it, gives it a bearing, tells every registered listener, and buffers it. The buffer is written
 * to the temp database in batches. A foreground notification shows distance, time and altitude,
 * refreshed every five seconds by a handler loop. Registered handlers, running tracking, battery
 * charging and the smart-GPS preference decide whether GPS is stopped or only slowed. The static
 * helpers reach the running instance through _instance, which exists only between onStartCommand
 * and onDestroy.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;

public class TrackingService extends Service implements ILocationConsumer, GpsListener.NmeaListener, INotificationService {
    private float lastBearing = 0;
	private boolean paused = false;
    /**
     * Set in onStartCommand and cleared in onDestroy; until then the static refreshStatus, pause
     * and resume return without doing anything.
     */
    private static TrackingService _instance = null;
    public static final String SERVICE_NAME = "sollerix.toponavigator.gps.GPS_TRACING_SERVICE";
	public static void refreshStatus() {   		
		if (_instance == null)
			return;
		_instance.refreshService();
	}
	
    public static void pause() {
    	if (_instance == null)
    		return;
    	_instance.onPause();
    }
    
    public static void resume() {
    	if (_instance == null)
    		return;
    	_instance.onResume();
    }		
	
    //region Notification    
    private RemoteViews notificationLayout;
    private boolean notifyStarted;    
    private Notification.Builder builder;
    @Override
	public String getNotificationId() {		
    	return "service_tracking";
	}
	@Override
	public String getNotificationName() {
		return super.getString(R.string.name_service_tracking);
	}
	
    /**
     * After this call onBind returns null, so clients that bind later get no binder.
     */
    public void release() {
    	binder = null;
    }
    
    /**
     * Callbacks from the service; each dispatch loop catches an exception per listener, so one
     * failing listener does not stop the others.
     */
    public interface TrackingServiceListener {
		void onLocationChanged(TrackPoint location);
		void onSateliitesStatusChanged(Satellites satellites);
		void onNmeaGpsStatus(GpsListener.Nmea nmea);
		void onGpsDisabled();
	}
    
	public class LocalBinder extends Binder {
    	public TrackingService getService() {
            return TrackingService.this;
        }
	}    	
	
    // Binder given to clients
    private LocalBinder binder = new LocalBinder(); 
    /**
     * Iterated on every fix and satellite update, so listeners should be added and removed on the
     * same thread that delivers locations.
     */
    private final ArrayList<TrackingServiceListener> serviceListeners = new ArrayList<TrackingServiceListener>();    
    
    
    
    private GpsListener gpsProvider;
    private boolean gpsRunning;    
    private ActivityProfile profile;
    
    private boolean trackingRunning;
    private boolean trackingPaused;
    private TrackingData trackingData;
   
    private Track track;    
    private Adventure adventure;
    private TrackPoint lastPoint;
    private String timeFormat;

    private Validator validator;
    /**
     * Number of buffered points that triggers a background write; for example, the 25th recorded
     * point starts a flush and a fresh buffer.
     */
    private static final int BUFFER_SIZE = 25;
    private TrackPoints points;
    /**
     * Registered while recording: tells the user which POI was reached.
     */
    private final TrackingEvents.TrackingEventsListener poiListener = new TrackingEvents.TrackingEventsListener() {
    	public void onStartTracking(long id) {}
    	public void onStopTracking(long id, long distance) {}
    	public void onFinishAdventure(long id) {}
    	public void onPoiArrived(long id, int index) {
    		NQToast.makeText(TrackingService.this, new Poi(id).getName(), Toast.LENGTH_LONG).show();
    	}
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
	// Any start command replaces the static instance and the validator, which also clears the
	// validator's state.
	_instance = this;
	
	Thread.setDefaultUncaughtExceptionHandler(AppBase.instance().getCustomExceptionHandler());	
	validator = new Validator();
	
	// START_STICKY asks the system to recreate the service after it is killed; the intent may then
	// be null, which this method never reads.
	return Service.START_STICKY;
    }   
    
    @Override
    public IBinder onBind(Intent intent) {
    	return binder;
    }
    
    @Override
    public void onDestroy() 
    {
    	// Recording is stopped first so buffered points are flushed synchronously while GPS and
    	// the notification still exist.
    	if (trackingRunning)
    		stopTracking();
    	stopTimer();
    	// Forced, but stopGpsValid still returns early while any handler is registered.
    	stopGps(true);

    	try
    	{
    		// Wrapped in a catch because the service may never have entered the foreground.
    		stopForeground(true);		    		
    	}
		catch (Exception ex) { }

		stopBatteryService();
    	_instance = null;
    }
    
    /**
     * Class names of components that need GPS kept on; while the list is non-empty stopGpsValid
     * leaves GPS running.
     */
    private ArrayList<String> handlers = new ArrayList<String>(); 
    /**
     * Keyed by class name, so adding the same class twice keeps one entry and a single
     * removeHandler releases it.
     */
    public synchronized void addHandler(Class<?> handler) {
    	String handlerName = handler.getName();
    	for (String h : handlers) {
    		if (h.equals(handlerName))
    			return;
    	}
    	handlers.add(handlerName);
    }

    /**
     * Removes the first entry with a matching name; an unknown class is ignored.
     */
    public synchronized void removeHandler(Class<?> handler) {
    	int index = -1;
    	String handlerName = handler.getName();
    	int i;
    	for (i= 0; i < handlers.size(); i++) {
    		if (handlers.get(i).equals(handlerName)) {
    			index = i;
    			break;
    		}
    	}
    	if (index < 0)
    		return;
    	handlers.remove(index);
    }
    
    private void initNotification() {
    	// Drops any earlier foreground state before a fresh notification and layout are built for
    	// a new recording.
    	this.stopForeground(true);

		String message;
		message = super.getString(R.string.menu_tracking_notification);
		notificationLayout = new RemoteViews(this.getPackageName(), R.layout.tracking_service_notification);
			
		this.builder = NotificationManager.createBuilder(this, NotificationManager.VISIBILITY_PUBLIC, NotificationManager.IMPORTANCE_MAX, NotificationManager.PRIORITY_MAX)
			.setSmallIcon(R.drawable.ic_notify_tracking)
			.setContentTitle(super.getString(R.string.app_name))
			.setContentText(message)    		
    		
			.setCustomBigContentView(notificationLayout)
    		.setContent(notificationLayout)
    		.setStyle(new Notification.DecoratedCustomViewStyle())
    		
    		.setContentIntent(getNotificationForm())
    		.setAutoCancel(false)
			.setWhen(System.currentTimeMillis());
		// The large icon is set only below Android R.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			this.builder.setLargeIcon(ResourceImage.getBitmap(this));

		// Starts the layout at zero distance, time and altitude until the first setStats tick
		// fills in real values.
		notificationLayout.setTextViewText(R.id.txtLength, TrackingData.getDistanceStringK(0, false));
		notificationLayout.setTextViewText(R.id.txtTime, this.getTime(0));
		notificationLayout.setTextViewText(R.id.txtAlt, TrackingData.getAltitudeString(0));
		Notification notification= this.builder.build();
		// On Android Q and later the foreground type must be declared as location so GPS keeps
		// working in the background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			super.startForeground(4097, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		else
			super.startForeground(4097, notification);
		// The same id 4097 is used by setStats, so later updates replace this notification instead
		// of adding new ones.
		NotificationManager.notify(this, 4097, builder);    		
    }
    
    private Handler timerHandler;
    /**
     * Each run calls setStats, which posts this runnable again, so one post keeps a five-second
     * loop going until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
    	public void run() {
    		setStats();
    	}
    };

    /**
     * Creates the Handler lazily on the calling thread's looper and posts a single delayed tick.
     */
    private void startTimer() {
    	if (timerHandler == null)
    		timerHandler = new Handler();
    	final int interval = 5000;
    	
    	timerHandler.postDelayed(timerRunnable, interval);
    }

    private void stopTimer() {
    	if (timerHandler != null)
    		timerHandler.removeCallbacks(timerRunnable);
    }
    
    /**
     * Only the first call after a recording starts begins the timer loop; later calls just swap
     * the data that the next tick reads.
     */
    public void setStats(TrackingData data) {
    	trackingData = data;
    	if (notifyStarted)
    		return;
    	notifyStarted = true;
    	setStats();
    }
    
    private void setStats() {
    	// The next tick is posted before the null checks, so the loop survives ticks that have no
    	// data or no layout yet.
    	startTimer();
    	if (trackingData == null)
    		return;
    	
    	if (notificationLayout == null)
    		return;

    	double length = trackingData.getDistance2D();
    	try {		    		
    		String display;
    		// Under 1000 the plain distance string is used, and from 1000 up the kilometre form; a
    		// length of 1500 takes the kilometre branch.
    		if (length < 1000)
    			display= TrackingData.getDistanceString(length);
    		else
    			display = TrackingData.getDistanceStringK(length, false);
       		
    		notificationLayout.setTextViewText(R.id.txtLength, display);
    		display = this.getTime(trackingData.getTimeAll());
    		notificationLayout.setTextViewText(R.id.txtTime, display);
    		double elevation = trackingData.getElevation();
    		display = TrackingData.getAltitudeString(elevation);
			notificationLayout.setTextViewText(R.id.txtAlt, display);
		}
    	catch (Exception ex) { }
		// Notification errors are swallowed so a failed update cannot break the timer loop.
		try {
    		NotificationManager.notify(this, 4097, builder);
		}
    	catch (Exception ex) { }
    }
    
    /**
     * Splits seconds into hours, minutes and seconds for the localized format; for 3725, secs is
     * 5, remainder (3725-5)/60 = 62, mins 2, and hours 1.
     */
    private String getTime(long seconds) {
    	if (timeFormat == null) {
	    	timeFormat = super.getString(R.string.label_duration_time);
    	}
    	long remainder = seconds;
    	int secs = (int)(remainder % 60);
    	remainder = (seconds - secs)/60;
    	
    	int mins = (int)(remainder % 60);
    	remainder = (remainder - mins)/60;

    	int hours = (int)remainder;
    	return String.format(timeFormat, hours, mins, secs);
    }
    
    private PendingIntent getNotificationForm() {
		Context context = this;
    	Intent intent = Shared.createMapIntent(context);
		return PendingIntent.getActivity(context, 0 , intent, NotificationManager.getIntentFlags());
    }    
    //endregion    
	//region Gps
    public void startGps() {
    	startGpsValid();    
    }
    
    public void stopGps(boolean force) {
    	stopGpsValid(force);    
    }

    
    /**
     * A running GPS is only retuned to the preference intervals, and only when not recording, so a
     * recording keeps its profile intervals.
     */
    private void startGpsValid() {
    	
    	Preferences p = Preferences.instance();
    	if (this.gpsRunning) {
    		if (!this.trackingRunning) {
	    		gpsProvider.change(p.getGpsTimeInterval(), p.getGpsDistanceInterval());    			
    		}
    	}
    	else {
	    	LocationManager locator = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    	if (locator != null) {
	    		boolean enabled = locator.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    		// Listeners are told that GPS is disabled, but the provider is still created and
	    		// started below.
	    		if (!enabled) {
	    			for (TrackingServiceListener serviceListener: serviceListeners) {
		    			try {
		    				serviceListener.onGpsDisabled();
		    			}
		    			catch (Exception ex) { }
	    			}
	    		}
	    	}	    	    	
	    	gpsProvider = new GpsListener(this);
	    	gpsProvider.setNmeaListener(this);
	    	// Starts with the idle time interval; tracking later switches to profile intervals
	    	// through change.
	    	gpsProvider.startLocationProvider(this, p.getGpsIdleTimeInterval(), p.getGpsDistanceInterval());
	    	// Seeds lastPoint with the last known location so bearing and validation have a
	    	// previous point from the first fix. A new listener often knows none yet; then
	    	// lastPoint stays as it was and GPS still counts as running.
	    	if (gpsProvider.getLastKnownLocation() != null)
	    		lastPoint = new TrackPoint(gpsProvider.getLastKnownLocation());
	    	gpsRunning = true;
    	}
    }
    
    public void terminate() {
    	stopGps(true);
    }
    //endregion

    
    //region GPS    
    private void stopGpsValid(boolean force) {
    	// GPS stays on while any handler is registered, while tracking runs, or if it is already
    	// off.
    	if (handlers.size() > 0)
    		return;
    	if (this.trackingRunning)
    		return;
    	if (!this.gpsRunning)
    		return;
    	// With force the remaining checks are skipped and GPS stops. Without it, GPS stays on
    	// while charging, and with smart GPS off it is only slowed to 30 and 15.0 instead of
    	// stopped.
    	if (force)
    		{ }
    	else if (batteryChanging)
    		return;
    	else if (!Preferences.instance().getSmartGps()) {
    		gpsProvider.change(30, 15.0F);    			
    		return;
    	}
    	
    	gpsProvider.stopLocationProvider();
    	this.gpsRunning = false;
    }

    public void startTracking(ActivityProfile profile) {
    	startTrackingValid(profile, new Track());
    }
    
    public void startTracking(ActivityProfile profile, Track t) {
    	startTrackingValid(profile, t);
    }
    
    /**
     * A second start while recording is ignored. gpsProvider is used without a check, so startGps
     * must have run first.
     */
    private void startTrackingValid(ActivityProfile profile, Track t) {
    	if (trackingRunning)
    		return;
    	if (t == null)
    		track = new Track();
    	else
    		track = t;
    	trackingPaused = false;
    	this.profile = profile;
    	// Switches GPS to the profile's intervals; the profile is stored first because setStatus
    	// reads its colour and width.
    	gpsProvider.change(profile.getTimeInterval(), this.profile.getDistanceInterval());
    	this.initNotification();
    	
    	// setStatus builds the track settings and sets trackingRunning last, so setLocation only
    	// records once setup is done.
    	this.setStatus(true, track);
    }
    
    public void stopTracking() {
    	stopTrackingValid();
    	// Removes the pending tick so the timer loop ends, and clears the layout.
    	stopTimer();
    	notificationLayout = null;
    	notifyStarted = false;
    }
    
    private void stopTrackingValid() 
    {
    	// Stopping when not recording does nothing. Otherwise GPS goes back to the preference
    	// intervals and the buffer is written synchronously before the status changes.
    	if (!trackingRunning)
    		return;

       	Preferences settings = Preferences.instance();
    	gpsProvider.change(settings.getGpsTimeInterval(), settings.getGpsDistanceInterval());
    	this.flushPoints(true);    		

    	// Clears the adventure and the POI listener, and leaves an empty buffer.
    	this.setStatus(false);
    	validator.reset();
    	stopForeground(true);
    }
    
    /**
     * The adventure is stored before starting so setStatus can copy its type and difficulty onto
     * the new track.
     */
    public void startTrackingAdventure(ActivityProfile profile, long adventureId) {
    	this.adventure = new Adventure(adventureId);
    	startTracking(profile);
    }
    
    public void pauseTracking() {
    	trackingPaused = true;
    }

    public void resumeTracking() {
    	trackingPaused = false;
    }

    /**
     * Marks tracking running and sets the track directly without calling setStatus, so no profile,
     * notification, validator reset or POI listener is set up here.
     */
    public void resumeTracking(Track t) {
    	if (validator == null)
			validator = new Validator();
		
		resumeTracking();
		this.trackingRunning = true;
		if (t == null)
    		track = new Track();
    	else
    		track = t;
    }

    /**
     * Dropping the buffer here discards points not yet flushed; getCurrentTrack then creates a new
     * empty Track on demand.
     */
    public void clear() {
    	this.track = null;
    	this.points = null;    	
    }

    public Track getCurrentTrack() {
    	if (this.track == null)
    		this.track = new Track();
    	return this.track;
    }

    public TrackPoint getCurrentPoint() {
    	return this.lastPoint;
    }

    public boolean isTracking() {
    	return this.trackingRunning; 
    }    
    
    private void setStatus(boolean running) {
    	setStatus(running, null);
    }
    
    /**
     * A given track keeps its points: they are written to the temp database first, so a resumed
     * recording is saved whole.
     */
    private void setStatus(boolean running, Track track) {
    	// Starting resets the validator so checks do not compare against fixes from an earlier
    	// recording.
    	if (running) {
    		if (validator == null)
    			validator = new Validator();
    		validator.reset();
    		if (track == null)
    			this.track = new Track();
    		else {
    			this.track = track;
            	points= track.getPoints();                	
            	// The given track's existing points are taken as the buffer and flushed in the
            	// background, so they reach the temp database before new fixes.
            	flushPoints();
    		}
    		
    		Preferences p = Preferences.instance();
    		TrackingActivity.ActivityType at = p.getActivityType();
    		this.track.setActivityType(at.getValue());
			// The activity type from preferences is mapped to the adventure type, and difficulty
			// defaults to 1.
			this.track.setAdventureType(Adventure.ActivityType.getType(at).getIntValue());
			this.track.setTypeDifficulty(1);
			this.track.setColor(profile.getTrackColor());
			this.track.setWidth(profile.getWidth());
    		// With an adventure, its type and difficulty replace the preference-based values and
    		// the track is linked to its id.
    		if (this.adventure != null) {
    			this.track.setAdventure(this.adventure.getId());
    			Adventure.ActivityType atype = this.adventure.getType();
				this.track.setActivityType(TrackingActivity.ActivityType.getValue(atype).getValue());
				this.track.setAdventureType(atype.getIntValue());
				
    			this.track.setTypeDifficulty(this.adventure.getDifficulty());
    		}
    		TrackingEvents.addTrackingListener(poiListener);
    	}
    	else {
    		this.adventure = null;
    		TrackingEvents.removeTrackingListener(poiListener);
    	}
    	
    	// Both starting and stopping end with an empty buffer, and the running flag is flipped
    	// only after everything else.
    	this.points = new TrackPoints();
    	this.trackingRunning = running;    	
	}
    
	/**
	 * While recording, fixes without an approved PDOP or rejected by the validator are dropped
	 * before they reach listeners.
	 */
	public void setLocation(TrackPoint trackPoint) {
   		if (trackPoint == null)
   			return;   		
    	if (this.trackingRunning) {
    		if (!trackPoint.hasApprovedPdop())
    			return;
    		if (!validator.validate(trackPoint))
    			return;
    	}
    	// With no previous point, the fix's own bearing is kept if it has one. Otherwise the
    	// bearing comes from the previous point and falls back to the fix's own bearing when that
    	// is zero.
    	if (lastPoint == null) {
    		if (trackPoint.hasBearing())
	    		lastBearing = trackPoint.getBearing();
    	}
    	else {
    		// A fix equal to the previous one is ignored entirely, including listener
    		// notification.
    		if (lastPoint.equals(trackPoint))
    			return;
    		
    		float bearing = this.lastPoint.bearingTo(trackPoint);
    		if (bearing == 0)
    			bearing = trackPoint.getBearing();
    		if (bearing != 0)
    			this.lastBearing = this.lastPoint.bearingTo(trackPoint);
    		trackPoint.setBearing(this.lastBearing); 				
    	}
    		
    	// Listeners get every accepted fix even when not recording or while recording is paused.
    	this.lastPoint = trackPoint;
   	
       	raiseOnLocationChanged(this.lastPoint);
   	
    	if (!this.trackingRunning)
    		return;
    	if (this.trackingPaused)
    		return;

    	if (this.points == null)
    		this.points = new TrackPoints();

       	this.points.add(trackPoint);
    	// Points are buffered and a background flush starts once the buffer holds BUFFER_SIZE.
    	if (this.points.size() < BUFFER_SIZE)
    		return;
    	
    	flushPoints(false);
    }
    
    public void flushPoints() {
    	flushPoints(false);
    }
    
    /**
     * Synchronized so the buffer swap and the start of a write cannot interleave with another
     * flush.
     */
    public synchronized void flushPoints(boolean sync) {
    	if (this.points == null || this.points.size() == 0)
    		return;
    	final TrackPoints pts = this.points;
	   	// A sync flush writes on the calling thread and leaves the buffer null; setLocation
	   	// recreates it on the next point.
	   	if (sync) {
    		this.points = null;
	    	flushSaveToDb(pts);
    	}
    	else {
		   	// The async path hands the old buffer to a new thread and installs a fresh one at
		   	// once, so recording can go on while the write runs.
		   	final Runnable r = new Runnable() {
		   	    public void run() {
		   	    	flushSaveToDb(pts);		   	    	
		   	    }
		   	};
		   	Thread thread = new Thread(r);
		   	thread.start();
		   	
    		this.points = new TrackPoints();
    	}
    }
    
    /**
     * Opens the temp database for writing, saves each point, and closes it on every flush.
     */
    private void flushSaveToDb(TrackPoints pts) {
    	SqlDatabase db = Database.openTempWriteble();
    	for (TrackPoint p : pts) {
    		p.save(db, 0);
    	}
    	db.close();    		
    }
    
    /**
     * Stops delivery of fixes but leaves gpsRunning set, so onResume can restart the same
     * provider.
     */
    private void onPause() {
    	if (this.paused)
    		return;
    	this.paused = true;
    	if (this.gpsProvider != null)
    		this.gpsProvider.stopLocationProvider();
    }
    
    private void onResume() {
    	if (!this.paused)
    		return;
    	this.paused = false;
    	
    	// The last known point is passed through setLocation again before the provider restarts.
    	if (this.lastPoint != null)
    		setLocation(this.lastPoint);
    	
    	if (this.gpsProvider != null) {
    		// Restarts the provider and, if a profile was ever set, applies its intervals again.
    		this.gpsProvider.startLocationProvider(this);
    		if (this.profile != null)
    			this.gpsProvider.change(this.profile.getTimeInterval(), this.profile.getDistanceInterval());
    	} 
    }
   
	@Override
	public void onProviderDisabled(ILocationProvider provider, String providerName) {
	}

	@Override
	public void onProviderEnabled(ILocationProvider provider, String providerName) {
	}

	@Override
	public void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(ILocationProvider provider, TrackPoint trackPoint) {
		// Fixes that still arrive while paused are dropped.
		if (this.paused)
			return;
		setLocation(trackPoint);
	}  

	@Override
	public void onInvalidLocationReceived() {
	}
	//endregion
	
	
	@Override
	public void onSatellitesStatusChanged(Satellites status) {
		for (TrackingServiceListener serviceListener: serviceListeners) {
			try {
				serviceListener.onSateliitesStatusChanged(status);
			}
			catch (Exception ex) {
				AppBase.instance().getCustomExceptionHandler().writeException(ex);
			}
		}
	}

	@Override
	public void onNmeaGpsStatus(GpsListener.Nmea status) {
		for (TrackingServiceListener serviceListener: serviceListeners) {
			try {
				serviceListener.onNmeaGpsStatus(status);
			}
			catch (Exception ex) {
				AppBase.instance().getCustomExceptionHandler().writeException(ex);
			}
		}		
	}

    private void raiseOnLocationChanged(TrackPoint trackPoint) {
    	for (TrackingServiceListener serviceListener: serviceListeners) {
    		try {
    			serviceListener.onLocationChanged(trackPoint);
    		}
    		catch (Exception ex) {
    			AppBase.instance().getCustomExceptionHandler().writeException(ex);
    		}
    	}
	}
	
    public void addServiceListener(TrackingServiceListener listener) {
    	serviceListeners.add(listener);
	}

	public void removeServiceListener(TrackingServiceListener listener) {
		this.serviceListeners.remove(listener);
	}
    		
    private boolean batteryRunning;
    private boolean batteryChanging;
    /**
     * Receives battery broadcasts while smart GPS is on and passes the charging status on.
     */
    private final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			showBaterryStatus(status);
		}
	};

	private void refreshService() {
		// With smart GPS on, only the battery receiver is started. With it off, GPS is started if
		// needed and the receiver is stopped.
		if (Preferences.instance().getSmartGps()) {
			if (!batteryRunning)
				startBatteryService();
		}
		else {
			if (!gpsRunning)
				startGpsValid();
			if (batteryRunning)
				stopBatteryService();
		}
	}

	
	private void startBatteryService() {
		if (!Preferences.instance().getSmartGps())
			return;
		if (batteryRunning)
			return;
		try
		{
			// On Android O and later the receiver is registered as not exported; registration
			// errors are swallowed and leave batteryRunning false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				super.registerReceiver(this.batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
			else
				super.registerReceiver(this.batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			this.batteryRunning = true;
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * A receiver that is not registered is ignored, and unregister errors are swallowed so the
	 * flag is always cleared.
	 */
	private void stopBatteryService() {
		if (!this.batteryRunning)
			return;
		try
		{
			super.unregisterReceiver(batteryInfoReceiver);
		}
		catch (Exception ex) { }
		this.batteryRunning = false;
	}

	
	/**
	 * Records whether the device is charging, which makes stopGpsValid keep GPS on unless forced,
	 * and then re-applies the GPS and receiver rules.
	 */
	private void showBaterryStatus(int status) {
		this.batteryChanging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
		this.refreshService();
	}
	
    /**
     * Inner class that reads the service's trackingRunning, lastPoint and profile, so its result
     * depends on the current recording state.
     */
    private class Validator {

    	private final static int MIN_POINTS = 3;
    	private final TrackPoints points = new TrackPoints();
    	private int count;
    	Validator() {
    	}
    	
    	public void reset() {
    		points.clear();
    		count = 0;
    	}
    	
		public boolean validate(TrackPoint point) {
	    	if (!trackingRunning)
	    		return true;
	    	// Once count exceeds MIN_POINTS, fixes from the network provider are rejected.
	    	if (count > MIN_POINTS && LocationManager.NETWORK_PROVIDER.equals(point.getProvider())){
	    		return false;
	    	}
	    	
	    	if (lastPoint != null) {
	    		// When a fix is less accurate than the last one, it is rejected if it moved too
	    		// far. With distanceInterval 5 and 3 s apart, minDelta is 6, so more than 30 m is
	    		// rejected.
	    		if (point.getAccuracy() > lastPoint.getAccuracy()) {
		    		int intervalDistance = profile.getDistanceInterval();
		    		if (intervalDistance > 0) {
		    			long deltaTime = (point.getTime() - lastPoint.getTime())/1000;
		    			if (deltaTime > 0) {
		    				double distance = point.distanceTo(lastPoint);
		    				long minDelta = 2 * deltaTime;
		    				if (distance > intervalDistance * minDelta)
		    					return false;
		    			}
		    		}
	    		}
	    	}
	    	return true;
    	}
 
    }    	    
}
