/*
 * Runs an interactive path-editing mode over a map, using a track-drawing layer and an editable
 * point layer. start picks a mode and setupMap switches the other vector and marker layers; the
 * mode's points sit in a working list that add, set, insertion callbacks and generalization
 * rewrite and redraw. save writes that list back to the loaded track, while reset and
 * convertToTrack drop it, and each step is reported to an optional listener. The edit-point index
 * and the in-edit flag are static, so every instance shares them.
 */
package sollerix.lib.maps.editor;

import sollerix.lib.Shared;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.maps.data.adventures.PointEditorMarker;
import sollerix.lib.maps.layers.PointEditorLayer;
import sollerix.lib.maps.layers.TrackEditorLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.vector.VectorLayer;

public class PathEditor implements PointEditorLayer.OnItemGestureListener<PointEditorMarker> {
	public enum EditTypeEnum {
		None,
		Measure,
		Generalize,
		Edit
	}
	
	/**
	 * Index of the point picked by a long press, or -1 when none is picked; set() writes at this
	 * index.
	 */
	private static int editPointIntex = -1;
	private static boolean inEdit = false;
	private EditTypeEnum type = EditTypeEnum.None;
	private final PointEditorLayer pointLayer;
	private final TrackEditorLayer trackLayer;
	private final TrackEditorListener listener;
	private ArrayList<GeoPoint> points;
	private Track track;

	public static boolean isInEditPoint() {
		return editPointIntex >= 0;
	}

	public static boolean isInEdit() {
		return inEdit;
	}
	
	public PathEditor(TrackEditorLayer track, PointEditorLayer point, TrackEditorListener listener) {
		this.trackLayer = track;
		this.pointLayer = point;
		this.listener = listener;
		this.points = new ArrayList<GeoPoint>();

		point.setOnItemGestureListener(this);
	}

	public EditTypeEnum getType() {
		return this.type;
	}
	public void start(EditTypeEnum type) {
		start(type, null);
	}

	/**
	 * inEdit and the map setup happen before the track is checked, so when Generalize or Edit gets
	 * a null or empty track the layers are already switched but type stays unchanged and no start
	 * event fires.
	 */
	public void start(EditTypeEnum type, Track track) {
		inEdit = true;
		setupMap(type);
		
		if (type == EditTypeEnum.Measure)
			raiseMeasurement();
		else if (type == EditTypeEnum.Generalize) {
			if (!this.startGeneralization(track))
				return;
		} else if (type == EditTypeEnum.Edit)
			if (!this.startEdit(track))
				return;

		this.type = type;
		raiseStart(track);
	}

	/**
	 * Both editor layers are emptied first. In None every other vector and marker layer is shown
	 * and the editor layers are hidden. In an edit mode those other layers stay visible only for
	 * Measure and are hidden for Generalize and Edit.
	 */
	private void setupMap(EditTypeEnum type) {
		pointLayer.clear();
		trackLayer.clearPath();

		if (type == EditTypeEnum.None) {
			for (Layer layer : trackLayer.map().layers()) {
				if (layer instanceof TrackEditorLayer || layer instanceof PointEditorLayer)
					continue;

				if (layer instanceof VectorLayer || layer instanceof MarkerLayer)
					layer.setEnabled(true);
			}

			trackLayer.setEnabled(false);
			pointLayer.setEnabled(false);

		} else {
			boolean hide = (type == EditTypeEnum.Measure);
			for (Layer layer : trackLayer.map().layers()) {
				if (layer instanceof TrackEditorLayer || layer instanceof PointEditorLayer)
					continue;

				if (layer instanceof VectorLayer || layer instanceof MarkerLayer)
					layer.setEnabled(hide);
			}

			trackLayer.setEnabled(true);
			pointLayer.setEnabled(true);
		}

		trackLayer.update();
		pointLayer.update();
	}
	
	/**
	 * Only Generalize or Edit with a loaded track can save; the stop event fires before the track
	 * reference is cleared, so the listener still receives the track.
	 */
	public void save() {
		if (this.type != EditTypeEnum.Generalize && this.type != EditTypeEnum.Edit)
			return;

		if (this.track == null)
			return;

		this.track.setPoints(this.points);
		this.track.save(true);
		this.type = EditTypeEnum.None;
		inEdit = false;

		raiseStop(track);
		this.track = null;
		setupMap(this.type);
	}
	/**
	 * An empty point list triggers one load attempt before the track is rejected. For Generalize,
	 * the call with level None copies the full point list into the working list and draws it.
	 */
	private boolean validateTrack(EditTypeEnum type, Track track) {
		if (track == null)
			return false;

		if (track.getPoints().size() == 0)
			track.load();

		if (track.getPoints().size() == 0)
			return false;
		
		this.track = track;
		setGeneralization(type, Shared.GeneralizationTypeEnum.None);
		if (type == EditTypeEnum.Edit)
			this.points = track.getPoints().getGeoPoints();
		this.type = type;
		return true;
	}

	public void setGeneralization(long value) {
		setGeneralization(this.type, Shared.GeneralizationTypeEnum.fromValue(value));
	}

	/**
	 * Level None keeps the track's points as they are; any other level passes its value to
	 * DouglasPeucker.simplifyTrack, and the result becomes the working list.
	 */
	public void setGeneralization(EditTypeEnum type, Shared.GeneralizationTypeEnum level) {
		if (type != EditTypeEnum.Generalize)
			return;
		
		if (this.track == null)
			return;

		TrackPoints points = this.track.getPoints();
		if (level != Shared.GeneralizationTypeEnum.None)
			points = DouglasPeucker.simplifyTrack(level.value(), points);

		this.points = points.getGeoPoints();
		trackLayer.setPoints(this.points, this.type);

		pointLayer.clear();
		if (type == EditTypeEnum.Measure)
			pointLayer.addPoints(this.points);
	}

	private boolean startGeneralization(Track track) {
		if (!validateTrack(EditTypeEnum.Generalize, track))
			return false;
		
		return true;
	}

	private boolean startEdit(Track track) {
		if (!validateTrack(EditTypeEnum.Edit, track))
			return false;
		
		return true;
	}

	public void add(double latitude, double longitude) {
		add(new TrackPoint(latitude, longitude));
	}
	/**
	 * Only Measure mode accepts points: each one is appended, the path is redrawn, a marker is
	 * added and the total distance is recomputed.
	 */
	public void add(GeoPoint point) {
		if (point == null)
			return;

		if (this.type != EditTypeEnum.Measure)
			return;

		this.points.add(point);
		trackLayer.setPoints(this.points, this.type);
		pointLayer.addPoint(point);
		raiseMeasurement();
		inEdit = true;
	}
	public void add(TrackPoint point) {
		if (this.type != EditTypeEnum.Measure)
			return;
		
		add(point.getGeoPoint());
	}

	/**
	 * Replaces the point chosen by the last long press in both the working list and the marker
	 * layer, so onPoiLongPress must have set a non-negative index first.
	 */
	public void set(GeoPoint point) {
		points.set(editPointIntex, point);
		trackLayer.setPoints(points, type);
		pointLayer.setPoint(editPointIntex, point);
		raiseMeasurement();
	}

	public void end() {
		if (this.type == EditTypeEnum.None)
			return;
		
		editPointIntex = -1;
		if (listener != null)
			listener.onStopEditPoint();
	}

	public TrackPoints getTrackPoints() {
		TrackPoints tp = new TrackPoints();
		for (GeoPoint point : this.points)
			tp.add(new TrackPoint(point));

		return tp;
	}

	public void setTrackPoints(TrackPoints points) {
		this.points = points.getGeoPoints();
		trackLayer.setPoints(this.points, this.type);

		raiseMeasurement();
	}

	public void convertToTrack() {
		raiseConvertToTrack();
	}

	public void reset() {
		this.points.clear();
		trackLayer.clearPath();
		pointLayer.clear();

		raiseStop(null);
		inEdit = false;
		this.type = EditTypeEnum.None;
		setupMap(this.type);
	}
	
	private void raiseStart(Track track) {
		if (listener == null)
			return;
		
		listener.onStartEditing(track);
	}
	private void raiseStop(Track track) {
		if (listener == null)
			return;
		
		listener.onStopEditing(track);
	}
	/**
	 * Sums the distances between consecutive points, so fewer than two points give 0; legs of 100
	 * and 250 give 350. It also sets the mode to Measure, including when it is called from set or
	 * setTrackPoints.
	 */
	private void raiseMeasurement() {
		if (listener == null)
			return;
		
		double total = 0;
		for (int i = 1; i < points.size(); i++)
			total += new TrackPoint(points.get(i - 1)).distanceTo(points.get(i));
		
		listener.onMeasurement(total);
		type = EditTypeEnum.Measure;
	}
	/**
	 * getTrackPoints copies the points before reset clears the working list, so the listener
	 * receives the full path.
	 */
	private void raiseConvertToTrack() {
		if (listener != null)
			listener.onConvertToTrack(getTrackPoints());
		reset();
	}
	
	@Override
	public boolean onPoiLongPress(int index, PointEditorMarker item) {
		editPointIntex = index;
		
		if (listener != null)
			listener.onStartEditPoint();
		
		return true;
	}
	@Override
	public void onPoiInserted(int index, PointEditorMarker item) {
		// Inserts at the marker's index so the working list stays aligned with the point layer.
		points.add(index, item.geoPoint);
	}
	@Override
	public boolean onPoiSingleTapUp(int index, PointEditorMarker item) {
		// Returning false leaves single taps unhandled.
		return false;
	}

	public interface TrackEditorListener {
		void onMeasurement(double distance);
		void onStartEditing(Track track);
		void onStopEditing(Track track);
		void onConvertToTrack(TrackPoints points);
		void onStartEditPoint();
		void onStopEditPoint();
	}
}
