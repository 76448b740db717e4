/*
 * Extends a platform location with the data a recorded track keeps for each point: its database
 * row id, NMEA precision values, counts of seven path works and three lqt values. Points are built
 * from a GPS fix, bare coordinates, a map point, a trackpoints row or a Parcel, and save writes
 * one row back. Work counts are stored encoded with the track id when the configuration supports
 * signs, and as zeros otherwise.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.signs.PathWorks;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.oscim.core.GeoPoint;

public class TrackPoint extends Location implements Parcelable{

	public static final double ORIENTATION_MIN_DISTANCE = 10.0;
	public static final int MAP_CALC_ZOOM = 28;
	
	/**
	 * ADDER and the MOD_ constants feed encryptWork and decryptWork. Each work column has its own
	 * MOD_ value, so the same count is stored as a different number in each column.
	 */
	private static final int ADDER = 1001;
	private static final int MOD_BUSH = 510;
	private static final int MOD_PRUNING = 520;
	private static final int MOD_BROACHING = 530;
	private static final int MOD_WIDENING = 540;
	private static final int MOD_LEVELING = 550;
	private static final int MOD_FORMATION = 560;
	private static final int MOD_COBBLED = 570;
	
	/**
	 * Row id read from the cursor or set by the last save, and 0 for points that were never loaded
	 * or saved.
	 */
	private long id;
	private boolean dontDelete = false;
	private float distance;
	private long directionId;

	private int bush;
	private int pruning;
	private int broaching;
	private int widening;
	private int leveling;
	private int formation;
	private int cobbled;
	
	private int lqtAx;
	private int lqtA5x;
	private int lqtA7;
	
	/**
	 * When nonzero, save stores this PDOP instead of the one from the NMEA data.
	 */
	private double nmeaPdopValue = 0;
	private GpsListener.Nmea nmea;
	
	//принудительно создаваемый
	public TrackPoint(Location curLoaction){
		// The two-argument constructor replaces the null nmea with the current NMEA data from
		// GpsListener.
		this(curLoaction, null);
	}
	
	//фиктивный
	public TrackPoint(GeoPoint point){ 
		// Only latitude and longitude are set. Altitude, accuracy, bearing and speed are cleared,
		// so the Location has-checks report them as absent.
		super("fake");
		super.setLatitude(point.getLatitude());
		super.setLongitude(point.getLongitude());
		super.removeAltitude();
		super.removeAccuracy();
		super.removeBearing();
		super.removeSpeed();
	}

	//фиктивный
	public TrackPoint(double latitude, double longitude){ 
		super("fake");
		super.setLatitude(latitude);
		super.setLongitude(longitude);
		super.removeAltitude();
		super.removeAccuracy();
		super.removeBearing();
		super.removeSpeed();
	}

	//фиктивный
	public TrackPoint(double latitude, double longitude, double altitude){ 
		this(latitude, longitude);
		setAltitude(altitude);
	}
	
	//из GPS
	public TrackPoint(Location curLoaction, GpsListener.Nmea nmea){
		super(curLoaction);
		if (nmea == null){
			this.nmea = GpsListener.getNmea();
		}else{
			this.nmea = nmea;
		}
	}

	public TrackPoint(Point point){
		// The point's Y becomes latitude, X becomes longitude and Z becomes altitude.
		this(point.getY(), point.getX());
		super.setAltitude(point.getZ());
	}
		
	public TrackPoint(Cursor tPoints, long trackId){
		super("sollerix");
		id = tPoints.getLong(tPoints.getColumnIndex("_id"));
		super.setLatitude(tPoints.getDouble(tPoints.getColumnIndex("lat")));
		super.setLongitude(tPoints.getDouble(tPoints.getColumnIndex("lon")));
		super.setAltitude(tPoints.getDouble(tPoints.getColumnIndex("alt")));
		super.setSpeed(tPoints.getFloat(tPoints.getColumnIndex("speed")));
		super.setBearing(tPoints.getFloat(tPoints.getColumnIndex("bearing")));
		super.setAccuracy(tPoints.getFloat(tPoints.getColumnIndex("accuracy")));
		super.setTime(tPoints.getLong(tPoints.getColumnIndex("time")));
		// Only PDOP is kept in the database, so the other NMEA values of a loaded point stay at
		// whatever createEmptyNmea gives.
		this.nmea = GpsListener.createEmptyNmea();
		this.nmea.setPdop(tPoints.getDouble(tPoints.getColumnIndex("pdop")));
		// Without sign support, the work counts and lqt values stay 0, matching the zeros that
		// save writes in that case.
		if (Shared.getConfig().supportsSigns()){
			// Decoding only returns the stored count when trackId is the same id the row was saved
			// with. A different id yields a different number.
			bush = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_a")), MOD_BUSH, (int)trackId);
			pruning = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_b")), MOD_PRUNING, (int)trackId);
			broaching = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_c")), MOD_BROACHING, (int)trackId);
			widening = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_d")), MOD_WIDENING, (int)trackId);
			leveling = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_e")), MOD_LEVELING, (int)trackId);
			formation = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_f")), MOD_FORMATION, (int)trackId);
			cobbled = decryptWork(tPoints.getInt(tPoints.getColumnIndex("p_g")), MOD_COBBLED, (int)trackId);
	
			lqtAx = tPoints.getInt(tPoints.getColumnIndex("lqt_1"));
			lqtA5x = tPoints.getInt(tPoints.getColumnIndex("lqt_2"));
			lqtA7 = tPoints.getInt(tPoints.getColumnIndex("lqt_3"));
		}
	}
	
	public long save(SqlDatabase db, long trackId){
		ContentValues values = new ContentValues();
		values.put("track_id", trackId);
		values.put("lat", getLatitude());
		values.put("lon", getLongitude());
		values.put("alt", getAltitude());
		values.put("speed", getSpeed());
		values.put("bearing", getBearing());
		values.put("accuracy", getAccuracy());
		values.put("time", getTime());
		// A value given to setNmeaPdop wins. Otherwise the NMEA PDOP is used, which is 0 when the
		// point has no NMEA data.
		if (nmeaPdopValue == 0){
			values.put("pdop", getNmeaPdop());
		}else{
			values.put("pdop", nmeaPdopValue);
		}
		
		// Only the seven work counts are encoded; the lqt values are stored as they are.
		if (Shared.getConfig().supportsSigns()){
			values.put("p_a", encryptWork(bush, MOD_BUSH, (int)trackId));
			values.put("p_b", encryptWork(pruning, MOD_PRUNING, (int)trackId));
			values.put("p_c", encryptWork(broaching, MOD_BROACHING, (int)trackId));
			values.put("p_d", encryptWork(widening, MOD_WIDENING, (int)trackId));
			values.put("p_e", encryptWork(leveling, MOD_LEVELING, (int)trackId));
			values.put("p_f", encryptWork(formation, MOD_FORMATION, (int)trackId));
			values.put("p_g", encryptWork(cobbled, MOD_COBBLED, (int)trackId));
	
			values.put("lqt_1", lqtAx);
			values.put("lqt_2", lqtA5x);
			values.put("lqt_3", lqtA7);
		}else{
			values.put("p_a", 0);
			values.put("p_b", 0);
			values.put("p_c", 0);
			values.put("p_d", 0);
			values.put("p_e", 0);
			values.put("p_f", 0);
			values.put("p_g", 0);
	
			values.put("lqt_1", 0);
			values.put("lqt_2", 0);
			values.put("lqt_3", 0);
		}
		
		id = db.insert("trackpoints", null, values);
		return id;
	}
	
	public long getId() {
		return id;
	}
	
	public GeoPoint getGeoPoint(){
		return new GeoPoint(this.getLatitude(), this.getLongitude());
	}
	
	/**
	 * Equal times alone make two track points equal. Latitude and longitude are compared exactly
	 * only when the times differ.
	 */
	public boolean equals(TrackPoint other){
		if (this.getTime() == other.getTime()) return true;
		if (this.getLatitude() != other.getLatitude()) return false;
		if (this.getLongitude() != other.getLongitude()) return false;
		return true;
	}

	/**
	 * Unlike the TrackPoint overload, latitude, longitude and time must all match exactly. Java
	 * picks the overload from the argument's declared type, so a TrackPoint held as a Location
	 * uses this one.
	 */
	public boolean equals(Location other){
		if (this.getLatitude() != other.getLatitude()) return false;
		if (this.getLongitude() != other.getLongitude()) return false;
		if (this.getTime() != other.getTime()) return false;
		return true;
	}

	public boolean hasCoordinates(){
		// A latitude or longitude of exactly 0 is treated as no position, so a point lying exactly
		// on the equator or the prime meridian also returns false.
		if (this.getLatitude() == 0) return false;
		if (this.getLongitude() == 0) return false;
		return true;
	}
	
	public float distanceTo(GeoPoint other){
		// Wraps the map point in a coordinate-only TrackPoint so the platform distance in metres
		// can be used.
		return super.distanceTo(new TrackPoint(other.getLatitude(), other.getLongitude()));
	}
	
	public boolean getDontDelete() {
		return dontDelete;
	}
	
	public void setDontDelete(boolean value){
		dontDelete = value;
	}

	public float getDistance() {
		return distance;
	}
	
	public void setDistance(float value){
		distance = value;
	}
		
	private TrackPoint(Parcel in) {
		super("service");
		readFromParcel(in);
	}
	
	public long getNmeaTime(){
		// Each NMEA getter returns 0, and each NMEA has-check returns false, when the point
		// carries no NMEA data.
		if (nmea == null) return 0;
		return this.nmea.getTime();		
	}

	public boolean hasNmeaTime(){
		if (nmea == null) return false;
		return this.nmea.hasTime();		
	}

	public double getNmeaPdop(){
		if (nmea == null) return 0;
		return this.nmea.getPdop();
	}

	public boolean hasNmeaPdop(){
		if (nmea == null) return false;
		return this.nmea.hasPdop();
	}

	public void setNmeaPdop(double value){
		this.nmeaPdopValue = value;
	}

	public boolean hasApprovedPdop(){
		// With valid NMEA data, the PDOP must be below GpsListener.APRROVED_PDOP. Otherwise the
		// reported accuracy must be under 100 metres, and a point with no accuracy reports 0 and
		// so passes.
		if (nmea != null && nmea.isValid()){
			return nmea.getPdop() < GpsListener.APRROVED_PDOP;
		}else{
			return this.getAccuracy() < 100f;
		}
	}

	public double getNmeaVdop(){
		if (nmea == null) return 0;
		return this.nmea.getVdop();
	}

	public boolean hasNmeaVdop(){
		if (nmea == null) return false;
		return this.nmea.hasVdop();
	}

	public double getNmeaHdop(){
		if (nmea == null) return 0;
		return this.nmea.getHdop();
	}

	public boolean hasNmeaHdop(){
		if (nmea == null) return false;
		return this.nmea.hasHdop();
	}

	public double getNmeaSpeed(){
		if (nmea == null) return 0;
		return this.nmea.getSpeed();
	}

	public boolean hasNmeaSpeed(){
		if (nmea == null) return false;
		return this.nmea.hasSpeed();
	}

	public double getNmeaAltitude(){
		if (nmea == null) return 0;
		return this.nmea.getAltitude();
	}

	public boolean hasNmeaAltitude(){
		if (nmea == null) return false;
		return this.nmea.hasAltitude();
	}

	public long getDirectionId() {
		return directionId;
	}
	
	public void setDirectionId(long value){
		directionId = value;
	}
	
	/**
	 * Uses only latitude and longitude, so altitude differences are ignored; the result is in
	 * metres.
	 */
	public static float distanceBetween(Location a, Location b){
		float[] dist = new float[1];
		Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), dist);
		return dist[0];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so a new field has to be added
	 * at the same place on both sides.
	 */
	public void readFromParcel(Parcel in) {
		super.setProvider(in.readString());
		super.setTime(in.readLong());
		super.setLatitude(in.readDouble());
		super.setLongitude(in.readDouble());
		super.setAltitude(in.readDouble());
		super.setSpeed(in.readFloat());
		super.setBearing(in.readFloat());
		super.setAccuracy(in.readFloat());
		dontDelete = in.readInt() == 1 ? true : false;
		nmea = GpsListener.getNmea();
		nmea.setTime(in.readLong());
		nmea.setPdop(in.readDouble());
		nmea.setVdop(in.readDouble());
		nmea.setHdop(in.readDouble());
		nmea.setSpeed(in.readDouble());
		nmea.setAltitude(in.readDouble());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// id, distance, directionId, the work counts, the lqt values and any setNmeaPdop value are
		// not written, so a point passed through a Parcel loses them.
		out.writeString(super.getProvider());
		out.writeLong(super.getTime());
		out.writeDouble(super.getLatitude());
		out.writeDouble(super.getLongitude());
		out.writeDouble(super.getAltitude());
		out.writeFloat(super.getSpeed());
		out.writeFloat(super.getBearing());
		out.writeFloat(super.getAccuracy());
		out.writeInt(dontDelete ? 1 : 0);
		// A point without NMEA data takes the current one from GpsListener before writing. This
		// fills all six NMEA slots, and the point keeps that object afterwards.
		if (nmea == null) nmea = GpsListener.getNmea();
		out.writeLong(nmea.getTime());
		out.writeDouble(nmea.getPdop());
		out.writeDouble(nmea.getVdop());
		out.writeDouble(nmea.getHdop());
		out.writeDouble(nmea.getSpeed());
		out.writeDouble(nmea.getAltitude());
	}

	public static final Parcelable.Creator<TrackPoint> CREATOR 
		= new Parcelable.Creator<TrackPoint>() {
		public TrackPoint createFromParcel(Parcel in) {
			return new TrackPoint(in);
		}
		public TrackPoint[] newArray(int size) {
			return new TrackPoint[size];
		}
	};

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("lat=\"");
		sb.append(super.getLatitude());
		sb.append("\" lon=\"");
		sb.append(super.getLongitude());
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * Maps a PathWorks work id to a test of its count; an id not listed returns false.
	 */
	public boolean hasWork(int workId){
		switch (workId){
		case PathWorks.WORK_BUSH:	return getBush() > 0;
		case PathWorks.WORK_PRUNNING:	return getPruning() > 0;
		case PathWorks.WORK_BROACHING:	return getBroaching() > 0;
		case PathWorks.WORK_WIDENING:	return getWidening() > 0;
		case PathWorks.WORK_LEVELING:	return getLeveling() > 0;
		case PathWorks.WORK_FORMATION:	return getFormation() > 0;
		case PathWorks.WORK_COBBLED:	return getCobbled() > 0;
		}
		return false;
	}
	
	public int getBush() {
		return bush;
	}

	public void setBush(int bush) {
		this.bush = bush;
	}

	public int getPruning() {
		return pruning;
	}

	public void setPruning(int pruning) {
		this.pruning = pruning;
	}

	public int getBroaching() {
		return broaching;
	}

	public void setBroaching(int broaching) {
		this.broaching = broaching;
	}

	public int getWidening() {
		return widening;
	}

	public void setWidening(int widening) {
		this.widening = widening;
	}

	public int getLeveling() {
		return leveling;
	}

	public void setLeveling(int leveling) {
		this.leveling = leveling;
	}

	public int getFormation() {
		return formation;
	}

	public void setFormation(int formation) {
		this.formation = formation;
	}

	public int getCobbled() {
		return cobbled;
	}

	public void setCobbled(int cobbled) {
		this.cobbled = cobbled;
	}

	/**
	 * Builds a bit mask with one bit for each work whose count is positive, from bush in bit 0 to
	 * cobbled in bit 6. For example, bush 2 and leveling 1 give 0x01 | 0x10 = 0x11.
	 */
	public int getWorkSpecs(){
		int result = 0;
		if (bush > 0) result |= 0x01;
		if (pruning > 0) result |= 0x02;
		if (broaching > 0) result |= 0x04;
		if (widening > 0) result |= 0x08;
		if (leveling > 0) result |= 0x10;
		if (formation > 0) result |= 0x20;
		if (cobbled > 0) result |= 0x40;
		return result;
	}

	/**
	 * Compares all seven work counts and the three lqt values; position and time are ignored.
	 */
	public boolean equalsWork(TrackPoint other){
		if (other.bush != bush) return false;
		if (other.pruning != pruning) return false;
		if (other.broaching != broaching) return false;
		if (other.widening != widening) return false;
		if (other.leveling != leveling) return false;
		if (other.formation != formation) return false;
		if (other.cobbled != cobbled) return false;
		if (other.lqtAx != lqtAx) return false;
		if (other.lqtA5x != lqtA5x) return false;
		if (other.lqtA7 != lqtA7) return false;
		return true;
	}

	public int getLqtAx() {
		return lqtAx;
	}

	public void setLqtAx(int lqtAx) {
		this.lqtAx = lqtAx;
	}

	public int getLqtA5x() {
		return lqtA5x;
	}

	public void setLqtA5x(int lqtA5x) {
		this.lqtA5x = lqtA5x;
	}

	public int getLqtA7() {
		return lqtA7;
	}

	public void setLqtA7(int lqtA7) {
		this.lqtA7 = lqtA7;
	}

	/**
	 * Undoes encryptWork. Example with count 1, MOD_BUSH 510 and track 7: encryptWork gives ((1 +
	 * 2009) ^ 510) + 510 = 2082, and this returns ((2082 - 510) ^ 510) - 2009 = 2010 - 2009 = 1.
	 */
	private int decryptWork(int value, int mode, int trackId){
		// A track id of 0 leaves the value unchanged, matching encryptWork.
		if (trackId == 0) return value;
		return ((value - mode) ^ mode) - (trackId + 2 * ADDER);		
	}
	
	private int encryptWork(int value, int mode, int trackId){
		if (trackId == 0) return value;
		return ((value + (trackId + 2 * ADDER)) ^ mode) + mode;		
	}
	
}
