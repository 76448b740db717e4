/*
 * Receives Android location fixes and raw NMEA sentences, corrects and filters the fixes, and
 * passes them on as TrackPoints to one ILocationConsumer. startLocationProvider first clears every
 * earlier registration through stopLocationProvider. It then registers this object for GPS fixes,
 * and for network fixes if the preference is on, plus a satellite-status listener chosen by API
 * level and an NmeaManager that feeds onNmeaReceived. onNmeaReceived records the geoid height,
 * speed and DOP values that onLocationChanged later uses to correct altitude and fill in missing
 * speed. When an RMC speed changes, it sends a copy of the stored location back through
 * onLocationChanged. The DOP values and the last Nmea snapshot are static, so every instance
 * shares them.
 */
package sollerix.lib.gps;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.Locale;

public class GpsListener implements ILocationProvider, LocationListener, INmeaListener {
    /**
     * Gets DOP snapshots built from GSA sentences, and a signal whenever an RMC sentence reports a
     * status other than A.
     */
    public interface NmeaListener {
        void onInvalidLocationReceived();

        void onNmeaGpsStatus(GpsListener.Nmea nmea);
    }

    /**
     * Snapshot of GPS quality values. MAX_PDOP, MAX_DOP, -1 and Double.MIN_VALUE are the "not
     * known" markers that the has methods test against.
     */
    public static class Nmea {
        public double pdop;
        public double vdop;
        public double hdop;
        public double speed;
        public double altitude;
        public int fixType;
        private long time;

        /**
         * Built only by onNmeaReceived, from the latest GSA values plus the stored speed, geoid
         * height and RMC timestamp.
         */
        private Nmea(long time, double pdop, double vdop, double hdop, double speed, double altitude, int fixType) {
            this.time = time;
            this.pdop = pdop;
            this.vdop = vdop;
            this.hdop = hdop;
            this.speed = speed;
            this.altitude = altitude;
            this.fixType = fixType;
        }

        /**
         * Every value starts at its "unknown" marker, so isValid and every has method return
         * false, and fixType stays 0.
         */
        private Nmea() {
            this.time = -1;
            this.pdop = GpsListener.MAX_PDOP;
            this.vdop = GpsListener.MAX_DOP;
            this.hdop = GpsListener.MAX_DOP;
            this.speed = -1.0d;
            this.altitude = Double.MIN_VALUE;
        }

        /**
         * True only when all three DOPs are below their caps. For example, pdop 2.1, hdop 1.0 and
         * vdop 99 is invalid, because vdop equals MAX_DOP rather than being below it.
         */
        public boolean isValid() {
            return this.pdop < GpsListener.MAX_PDOP && this.hdop < GpsListener.MAX_DOP && this.vdop < GpsListener.MAX_DOP;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getTime() {
            return this.time;
        }

        public boolean hasTime() {
            return this.time > -1;
        }

        public void setPdop(double pdop) {
            this.pdop = pdop;
        }

        public double getPdop() {
            // Clamped to MAX_PDOP, so a stored value of 150 reads back as 140. The getHdop and
            // getVdop clamps work the same way against MAX_DOP.
            return Math.min(this.pdop, GpsListener.MAX_PDOP);
        }

        public boolean hasPdop() {
            return this.pdop < GpsListener.MAX_PDOP;
        }

        public void setVdop(double vdop) {
            this.vdop = vdop;
        }

        public double getVdop() {
            return Math.min(this.vdop, GpsListener.MAX_DOP);
        }

        public boolean hasVdop() {
            return this.vdop < GpsListener.MAX_DOP;
        }

        public void setHdop(double hdop) {
            this.hdop = hdop;
        }

        public double getHdop() {
            return Math.min(this.hdop, GpsListener.MAX_DOP);
        }

        public boolean hasHdop() {
            return this.hdop < GpsListener.MAX_DOP;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public double getSpeed() {
            return this.speed;
        }

        public boolean hasSpeed() {
            return this.speed > -1.0d;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public double getAltitude() {
            return this.altitude;
        }

        public boolean hasAltitude() {
            return this.altitude > Double.MIN_VALUE;
        }
    }

    public static final double APRROVED_PDOP = 30.0d;
    /**
     * In milliseconds. In isBetterLocation, a time gap larger than this decides the comparison
     * without looking at accuracy.
     */
    private static final int HALF_MINUTE = 30000;
    private static final double MAX_DOP = 99.0d;
    private static final double MAX_PDOP = 140.0d;
    /**
     * In metres per second, compared against Location.getSpeed in onLocationChanged.
     */
    public static final float SPEED_LIMIT = 0.138f;
    /**
     * Static, like pdop, vdop and lastNmea, so the most recent GSA values are shared across all
     * GpsListener instances.
     */
    private static double hdop = MAX_DOP;
    /**
     * Stays null until a GSA arrives while a listener is set, or until a non-A RMC arrives; until
     * then getNmea hands out a fresh empty snapshot.
     */
    private static Nmea lastNmea = null;
    private static double pdop = MAX_PDOP;
    private static double vdop = MAX_DOP;
    private final Context context;
    private final GnssStatusListener gnssStatusListener = new GnssStatusListener();
    private final LocationManager locationCoarseManager;
    private final LocationManager locationFineManager;
    private ILocationConsumer locationConsumer;
    private NmeaListener nmeaListener;
    private NmeaManager nmeaManager;
    private boolean running;
    private long locationUpdateMinTime = 0;
    private float locationUpdateMinDistance = 0f;
    private Location location;
    private final NetworkLocationIgnorer ignorer = new NetworkLocationIgnorer();
    /**
     * The geoid height from the last GGA, or Double.MIN_VALUE when it is unknown.
     */
    private double lastNmeaHeight = Double.MIN_VALUE;
    /**
     * Speed in metres per second from the last accepted RMC; -1 means no usable speed.
     */
    private double lastNmeaSpeed = -1.0d;
    /**
     * The platform timestamp of the last RMC whose speed parsed, in milliseconds; -1 before the
     * first one.
     */
    private long lastNmeaTimeStamp = -1;
    private int nmeaFixType = 0;
    /**
     * Counts consecutive fixes at or below SPEED_LIMIT since speedOverLimit was last set.
     */
    private int switchCount = 0;
    /**
     * Uses the US locale so that RMC speeds written with a '.' decimal separator parse the same
     * way on any device.
     */
    private final NumberFormat format = NumberFormat.getInstance(Locale.US);
    private boolean speedOverLimit = false;

    public GpsListener(Context context) {
        this.context = context;
        this.locationFineManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationCoarseManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Context getContext() {
        return this.context;
    }

    public static Nmea createEmptyNmea() {
        return new Nmea();
    }

    /**
     * Returns the shared lastNmea object itself, so every caller sees the same instance until the
     * next GSA or non-A RMC replaces it.
     */
    public static Nmea getNmea() {
        return lastNmea == null ? createEmptyNmea() : lastNmea;
    }

    /**
     * Stopping first removes earlier registrations and the consumer, so calling this repeatedly
     * does not stack listeners. The ignorer's window is widened by the current minimum update time
     * before GPS updates begin.
     */
    public boolean startLocationProvider(ILocationConsumer consumer) {
        stopLocationProvider();
        this.locationConsumer = consumer;
        this.ignorer.change(this.locationUpdateMinTime);
        this.locationFineManager.requestLocationUpdates("gps", this.locationUpdateMinTime,
                this.locationUpdateMinDistance, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.gnssStatusListener.addListener(this, this.locationFineManager);
        } else {
            GpsStatusListener gpsStatusListener = new GpsStatusListener(this, this.locationFineManager);
            this.locationFineManager.addGpsStatusListener(gpsStatusListener);
        }
        // The NmeaManager's constructor also requests GPS updates for this object and attaches its
        // own NMEA callback.
        this.nmeaManager = NmeaManager.create(this, this);
        // Network fixes are requested only when the coarse-location preference is on, and they go
        // through the ignorer in onLocationChanged. The last known network fix seeds location only
        // if nothing has been stored yet.
        if (Preferences.instance().getGpsUseCoarseLocation()) {
            this.locationCoarseManager.requestLocationUpdates("network", this.locationUpdateMinTime,
                    this.locationUpdateMinDistance, this);
            if (this.location == null) {
                this.location = this.locationFineManager.getLastKnownLocation("network");
            }
        }
        this.running = true;
        return true;
    }

    /**
     * Seconds are converted to milliseconds in long arithmetic before restarting; for example, 5
     * becomes 5000.
     */
    public boolean startLocationProvider(ILocationConsumer consumer, int seconds, float minDistance) {
        this.locationUpdateMinTime = seconds * 1000L;
        this.locationUpdateMinDistance = minDistance;
        return startLocationProvider(consumer);
    }

    /**
     * Restarts with new intervals for the current consumer. If no consumer is set, it passes null.
     */
    public boolean change(int seconds, float minDistance) {
        return startLocationProvider(this.locationConsumer, seconds, minDistance);
    }

    /**
     * Each step checks for a null manager or a missing callback, so this can be called before any
     * start. running becomes false only when a consumer was set.
     */
    public void stopLocationProvider() {
        NmeaManager nmeaManager = this.nmeaManager;
        if (nmeaManager != null) {
            nmeaManager.stop();
            this.nmeaManager = null;
        }
        LocationManager fineManager = this.locationFineManager;
        if (fineManager != null) {
            fineManager.removeUpdates(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.gnssStatusListener.removeListener();
        }
        LocationManager coarseManager = this.locationCoarseManager;
        if (coarseManager != null) {
            coarseManager.removeUpdates(this);
        }
        if (this.locationConsumer != null) {
            this.locationConsumer = null;
            this.running = false;
        }
    }

    public Location getLastKnownLocation() {
        return this.location;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Returns null until a fix has been stored.
     */
    public TrackPoint getLastKnownPoint() {
        if (this.location == null) {
            return null;
        }
        return new TrackPoint(this.location);
    }

    /**
     * Handles every fix, including copies sent back from onNmeaReceived. In order, it drops
     * ignored network fixes, applies the geoid correction, fills in speed, publishes the
     * TrackPoint app-wide, keeps the better location, updates the speed flag, and then notifies
     * the consumer.
     */
    public void onLocationChanged(Location newLocation) {
        if (newLocation == null) {
            return;
        }
        if (!this.ignorer.shouldIgnore(newLocation.getProvider(), System.currentTimeMillis())) {
            // With the geoid preference on, the last GGA geoid height is subtracted from the
            // altitude. An unknown height (Double.MIN_VALUE) leaves the altitude unchanged.
            if (Preferences.instance().getGpsGeoIDFix() && this.lastNmeaHeight != Double.MIN_VALUE) {
                newLocation.setAltitude(newLocation.getAltitude() - this.lastNmeaHeight);
            }
            if (!newLocation.hasSpeed()) {
                double nmeaSpeed = this.lastNmeaSpeed;
                // Speed is derived from distance over time only when no NMEA speed is known
                // (-1).
                if (nmeaSpeed < 0.0d) {
                    // For example, if the previous fix is 50 m away and 10000 ms older, speed is
                    // 50 / 10 = 5 m/s. A zero or negative time gap leaves speed unset.
                    if (this.location != null) {
                        // Location times are milliseconds, so the difference is converted to
                        // seconds.
                        double time = (double) (newLocation.getTime() - this.location.getTime()) / 1000.0d;
                        if (time > 0.0d) {
                            newLocation.setSpeed((float) (this.location.distanceTo(newLocation) / time));
                        }
                    }
                } else {
                    newLocation.setSpeed((float) nmeaSpeed);
                }
            }
            TrackPoint trackPoint = new TrackPoint(newLocation);
            // Published before the duplicate check, so AppBase also sees a fix that is then
            // dropped.
            AppBase.setLastTrackPoint(trackPoint);
            // When the new TrackPoint equals the stored location, processing stops here: the speed
            // flag is not updated and the consumer is not notified.
            if (this.location != null && trackPoint.equals(this.location)) {
                return;
            }
            // The consumer still gets this fix below even when isBetterLocation keeps the stored
            // one.
            if (isBetterLocation(newLocation, this.location)) {
                this.location = newLocation;
            }
            // This is hysteresis. One fast fix sets the flag at once, but the flag clears only on
            // the 20th consecutive slow fix, when switchCount reaches 19 and 19 + 1 >= 20.
            if (newLocation.hasSpeed() && newLocation.getSpeed() > SPEED_LIMIT) {
                this.speedOverLimit = true;
                this.switchCount = 0;
            } else if (this.switchCount + 1 >= 20) {
                this.switchCount = 0;
                this.speedOverLimit = false;
            } else {
                this.switchCount++;
            }
            ILocationConsumer consumer = this.locationConsumer;
            if (consumer != null) {
                consumer.onLocationChanged(this, trackPoint);
            }
        }
    }

    /**
     * This callback and the next two only forward to the current consumer, and they do nothing
     * when none is set.
     */
    public void onProviderDisabled(String provider) {
        ILocationConsumer consumer = this.locationConsumer;
        if (consumer != null) {
            consumer.onProviderDisabled(this, provider);
        }
    }

    public void onProviderEnabled(String provider) {
        ILocationConsumer consumer = this.locationConsumer;
        if (consumer != null) {
            consumer.onProviderEnabled(this, provider);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        ILocationConsumer consumer = this.locationConsumer;
        if (consumer != null) {
            consumer.onStatusChanged(this, provider, status, extras);
        }
    }

    /**
     * Ranks fixes by time first, then by accuracy, where a larger getAccuracy is worse. For
     * example, a new fix 10 s newer with accuracy 25.7 m against 10.2 m gives accuracyDelta (int)
     * 15.5 = 15. It counts as less accurate, so it wins only if it comes from the same provider.
     */
    private boolean isBetterLocation(Location newLocation, Location currentLocation) {
        if (currentLocation == null) {
            return true;
        }
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > HALF_MINUTE;
        boolean isSignificantlyOlder = timeDelta < -HALF_MINUTE;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The cast truncates, so differences under 1 m count as equal accuracy.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isSameProvider = isSameProvider(newLocation.getProvider(), currentLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (!isNewer || isSignificantlyLessAccurate || !isSameProvider) {
            return false;
        }
        return true;
    }

    /**
     * Compares with null in mind: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    /**
     * Dispatches on sentence type: GGA updates the geoid height, GSA updates the fix type and
     * DOPs, and RMC updates the status and speed. Sentences of Unknown type are ignored.
     */
    public void onNmeaReceived(long timestamp, String message) {
        NmeaData nmeaData = new NmeaData(message);
        if (nmeaData.getType() != NmeaData.NmeaType.Unknown) {
            String[] data = nmeaData.getData();
            if (nmeaData.getType() == NmeaData.NmeaType.GGA) {
                // In NMEA 0183, field 10 of a GGA body is the geoid separation. A blank or
                // unparseable value resets it to Double.MIN_VALUE, and a GGA with fewer fields
                // leaves the height as it was.
                if (data.length >= 11) {
                    if (data[10].length() > 0) {
                        try {
                            this.lastNmeaHeight = Double.parseDouble(data[10]);
                        } catch (Exception unused) {
                            this.lastNmeaHeight = Double.MIN_VALUE;
                        }
                    } else {
                        this.lastNmeaHeight = Double.MIN_VALUE;
                    }
                } else {
                    return;
                }
            } else if (nmeaData.getType() != NmeaData.NmeaType.RMC) {
                // String.split drops trailing empty fields, so a GSA with blank trailing DOPs can
                // fall below 17 fields and be skipped. The fix type comes from field 1 and the
                // DOPs from the last three fields.
                if (nmeaData.getType() == NmeaData.NmeaType.GSA && data != null && data.length >= 17) {
                    String fixTypeField = data[1];
                    if (fixTypeField.length() > 0) {
                        this.nmeaFixType = Integer.parseInt(fixTypeField);
                    }
                    pdop = NmeaData.getDopNumber(data[data.length - 3]);
                    hdop = NmeaData.getDopNumber(data[data.length - 2]);
                    vdop = NmeaData.getDopNumber(data[data.length - 1]);
                    // The snapshot is built and stored in lastNmea only while a listener is
                    // registered. The static DOPs are updated either way.
                    if (this.nmeaListener != null) {
                        Nmea nmea = new Nmea(this.lastNmeaTimeStamp, pdop, vdop, hdop, this.lastNmeaSpeed,
                                this.lastNmeaHeight, this.nmeaFixType);
                        lastNmea = nmea;
                        this.nmeaListener.onNmeaGpsStatus(nmea);
                    }
                }
            } else if (data.length > 1) {
                // A status other than A resets the shared snapshot to "unknown" and alerts the
                // listener. Speed is still processed below.
                if (data[1].compareTo("A") != 0) {
                    lastNmea = new Nmea();
                    NmeaListener listener = this.nmeaListener;
                    if (listener != null) {
                        listener.onInvalidLocationReceived();
                    }
                }
                // Index 6 of an RMC body is the speed over ground in knots.
                if (data.length <= 6 || data[6].length() <= 0) {
                    this.lastNmeaSpeed = -1.0d;
                } else {
                    try {
                        // For example, 10 knots * 1.852 = 18.52 km/h, and 18.52 / 3.6 = 5.14 m/s.
                        Number speedKnots = this.format.parse(data[6]);
                        if (speedKnots == null) {
                            return;
                        }
                        // knots to m/s
                        double speed = (speedKnots.doubleValue() * 1.852d) / 3.6d;
                        // A speed implying a change faster than 30 m/s² since the last RMC is
                        // rejected. For example, 5 m/s followed by 40 m/s one second later gives
                        // 35 m/s², so the speed becomes -1.
                        if (this.lastNmeaTimeStamp > -1) {
                            double elapsedSeconds = ((double) (timestamp - this.lastNmeaTimeStamp)) / 1000.0d;
                            // Clamped to 1 ms so that identical timestamps never cause a division
                            // by zero.
                            if (elapsedSeconds < 0.001d) {
                                elapsedSeconds = 0.001d;
                            }
                            if (Math.abs((speed - this.lastNmeaSpeed) / elapsedSeconds) < 30.0d) {
                                boolean speedChanged = this.lastNmeaSpeed != speed;
                                this.lastNmeaSpeed = speed;
                                // A changed speed is sent through onLocationChanged on a copy of
                                // the stored fix. That altitude had the geoid height subtracted
                                // when it came in, so the height is added back here to cancel the
                                // second subtraction in onLocationChanged.
                                if (speedChanged) {
                                    Location lastKnownLocation = getLastKnownLocation();
                                    if (lastKnownLocation != null) {
                                        Location updated = new Location(lastKnownLocation);
                                        updated.setSpeed((float) speed);
                                        if (Preferences.instance().getGpsGeoIDFix()
                                                && this.lastNmeaHeight != Double.MIN_VALUE) {
                                            updated.setAltitude(updated.getAltitude() + this.lastNmeaHeight);
                                        }
                                        onLocationChanged(updated);
                                    }
                                }
                            } else {
                                this.lastNmeaSpeed = -1.0d;
                            }
                        } else {
                            // The first speed has no earlier one to compare against.
                            this.lastNmeaSpeed = speed;
                        }
                        // Reached only when the parse produced a number, so a null parse keeps the
                        // previous timestamp.
                        this.lastNmeaTimeStamp = timestamp;
                    } catch (Exception unused) {
                        // Any parse error marks the speed as unknown and keeps the previous
                        // timestamp.
                        this.lastNmeaSpeed = -1.0d;
                    }
                }
            }
        }
    }

    public boolean isSpeedOverLimit() {
        return this.speedOverLimit;
    }

    public void setNmeaListener(NmeaListener listener) {
        this.nmeaListener = listener;
    }

    /**
     * Called by either satellite-status listener, and dropped when no consumer is set.
     */
    private void raiseSatellitesChanged(Satellites satellites) {
        ILocationConsumer consumer = this.locationConsumer;
        if (consumer != null) {
            consumer.onSatellitesStatusChanged(satellites);
        }
    }

    /**
     * Used below API level N. On each event it re-reads GpsStatus; an exception or a null status
     * skips the notification.
     */
    private static class GpsStatusListener implements GpsStatus.Listener {
        private final GpsListener gpsListener;
        private final LocationManager locationManager;

        GpsStatusListener(GpsListener gpsListener, LocationManager locationManager) {
            this.gpsListener = gpsListener;
            this.locationManager = locationManager;
        }

        public void onGpsStatusChanged(int event) {
            GpsStatus gpsStatus = null;
            try {
                gpsStatus = this.locationManager.getGpsStatus(null);
            } catch (Exception unused) {
            }
            if (gpsStatus != null) {
                this.gpsListener.raiseSatellitesChanged(new Satellites(gpsStatus.getSatellites().iterator()));
            }
        }
    }

    /**
     * An inner class, so it can reach the enclosing instance. It holds the registered callback so
     * removeListener can unregister it, and removeListener does nothing when no callback is held.
     */
    private class GnssStatusListener {
        private GpsListener gpsListener;
        private LocationManager locationManager;
        private GnssStatus.Callback callback;

        public void removeListener() {
            if (this.callback != null) {
                this.locationManager.unregisterGnssStatusCallback(this.callback);
                this.callback = null;
            }
        }

        public void addListener(GpsListener gpsListener, LocationManager locationManager) {
            this.gpsListener = gpsListener;
            this.locationManager = locationManager;
            GnssStatus.Callback callback = new GnssStatus.Callback() {
                public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
                    GnssStatusListener.this.gpsListener.raiseSatellitesChanged(new Satellites(gnssStatus));
                }
            };
            // The callback is unregistered by stopLocationProvider.
            this.locationManager.registerGnssStatusCallback(callback);
            this.callback = callback;
        }
    }
}
