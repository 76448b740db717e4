/*
 * Draws one adventure's track as a semi-transparent line with milestone markers on a vector map
 * layer, and tests touches against that track. setAdventure, refreshAdventure and onDataDownloaded
 * each start an AdventuresLoader, which loads the adventure on its own single-thread executor,
 * builds the drawables into a Renderer and posts it through a static Handler. The handler then
 * calls update, which swaps the drawables and stores the track points in mPoints. validateEvent
 * and isCloseToAdv read mPoints, project each track point to screen coordinates relative to the
 * map centre and measure the touch against each segment; validateEvent also records how far along
 * the track the touch lies.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PointDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.map.Viewport;

public class AdventureLayer extends VectorLayer implements Adventure.AdventureListener {
	private Adventure adventure;
	private LineDrawable drawable;
	private boolean selected;
	private GeoPoint nearestPoint;
	/**
	 * Distance in metres along the track to where the touch projects, set by validateEvent when it
	 * returns Line and reset to 0 at the start of each call.
	 */
	private double touchDistance = 0.0;
	
	/**
	 * Result of validateEvent; the shown code returns only None or Line.
	 */
	public enum ContainsType{
		None,
		Line,
		Photo,
		Node,
	}
	
	/**
	 * Track points from the last update; null until a load completes, which makes both touch tests
	 * return early.
	 */
	private ArrayList<GeoPoint> mPoints;
	/**
	 * Markers currently on the layer, kept so update can remove them before adding the next set.
	 */
	private ArrayList<PointDrawable> mMillestones;
    
	public AdventureLayer(Map map) {
		super(map);
	}
	
	public long getId(){
	    
	    // Returns 0 when no adventure is set, including after clearPath.
	    if(adventure==null)
	        return 0;
	    return adventure.getId();
	}
	
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
	
	public GeoPoint getNeaerstPoint(){
	    return nearestPoint;
	}
	
	public double getTouchDistance(){
	    return touchDistance;
	}

	
	/**
	 * The field is set at once, but the drawables appear only when the loader's message reaches
	 * update; calling again before then starts a separate loader, and each loader that finds
	 * points posts its own update.
	 */
	public void setAdventure(Adventure adventure){
		this.adventure = adventure;
		new AdventuresLoader(this, adventure).post();
	}
	public Adventure getAdventure(){return adventure;}	
	
    /**
     * Runs on the handler thread. It replaces the earlier line and milestone drawables with the
     * new ones; clearPath only removes the line.
     */
    private void update(Renderer r) {
        // Overwrites the field with the loader's adventure, so a late result replaces whatever
        // setAdventure stored in between.
        adventure = r.adventure;
        mPoints = r.points;
        if (drawable != null)
            super.remove(drawable);
        if (mMillestones != null) {
            for (PointDrawable pd : mMillestones) {
                super.remove(pd);
            }
        }
        mMillestones = r.millestones;
        super.add(drawable= r.drawable);
        
        for (PointDrawable pd : r.millestones) {
            super.add(pd);
        }
        super.update();
    }
    

    /**
     * Carries one load result from the executor thread to the handler, together with its layer,
     * because the static handler has no other reference to it.
     */
    private static class Renderer {
        Adventure adventure;
        ArrayList<GeoPoint> points;
        ArrayList<PointDrawable> millestones;
        LineDrawable drawable;
        AdventureLayer layer;
        
        Renderer(Adventure adventure, ArrayList<GeoPoint> points) {
            this.adventure = adventure;
            this.points = points;
            millestones = new ArrayList<PointDrawable>();
        }

        /**
         * True only when a line was built and the adventure is still marked visible.
         */
        boolean hasData() {
            return (drawable != null && adventure.isVisible());
        }
    }

	
    private static class AdventuresLoader implements Runnable {
        private final Adventure adventure;
        /**
         * The layer this loader delivers its result to.
         */
        private final AdventureLayer layer;
        private ExecutorService executor;
        
        AdventuresLoader(AdventureLayer layer, Adventure adventure) {
            this.layer = layer;
            this.adventure = adventure;
        }

		/**
		 * Each post creates its own single-thread executor, which run shuts down after this one
		 * task.
		 */
		private void post(){
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}
        
        @Override
        public void run() {

            try {
                if(this.adventure!=null) {

                    // With the layer registered as listener, onDataDownloaded starts another load
                    // when the adventure reports new data.
                    adventure.setAdventureListener(layer);
                    adventure.loadInfo(true);
                    
                    int color = adventure.getPreviewColor();
                    
                    Style.Builder sb = Style.builder();
                    // Keeps the preview colour's RGB but fixes alpha at 150 of 255, so the map
                    // shows through the line.
                    sb.strokeColor(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                    sb.strokeWidth(4f);
                    sb.cap(Paint.Cap.ROUND);
                    sb.generalization(4);
                    Style st = sb.build();
                    
                    ArrayList<GeoPoint> points = adventure.getGeoPoints();
                    
                    // An adventure without points is hidden and nothing is posted, so the layer
                    // keeps whatever it drew before.
                    if (points.size() == 0){
                        adventure.setVisible(false);
                    } else {
                        LineDrawable ld = new LineDrawable(points);
                        ld.setStyle(st);
                        
                        Renderer renderer = new Renderer(adventure, points);
                        renderer.drawable = ld;
                        renderer.layer = layer;
                        
                        sb = Style.builder();
                        sb.fillColor(Color.TRANSPARENT);
                        sb.buffer(15);
                        st = sb.build();
                        

                        for (sollerix.lib.maps.data.adventures.Point p: adventure.getMilleStones()) {
                            PointDrawable pd = new PointDrawable(p.getPoint());
                            pd.setStyle(st);
                            renderer.millestones.add(pd);
                        }
                        
                        // Everything above runs on the executor thread; the layer itself changes
                        // only when the handler receives this message.
                        handler.sendMessage(handler.obtainMessage(-1, renderer));
                    }
                }
                
            } catch (Exception e) {
            
            }
            // Reached both after success and after any caught Exception, so the executor is shut
            // down either way.
            executor.shutdown();
            executor = null;
        }
        
        /**
         * Created with no looper argument, so it dispatches on the looper of the thread that first
         * initialises AdventuresLoader.
         */
        private static final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Renderer r = (Renderer)msg.obj;
                r.layer.update(r);
            }
        };
    }    
    
	public void reset() {
	    clearPath();		
	}
	
    /**
     * Returns Line when some segment's projected touch lies within the squared limit, storing in
     * touchDistance how far along the track that point is; otherwise None.
     */
    public ContainsType validateEvent(MotionEvent event) {
        nearestPoint = null;
        touchDistance = 0.0;
        
        if (mPoints == null || mPoints.size() == 0)
            return ContainsType.None;
        
        // touch position relative to the map centre
        int x = (int) event.getX() - (mMap.getWidth() >> 1);
        int y = (int) event.getY() - (mMap.getHeight() >> 1);
        
        mMap.getBoundingBox(128);
        Point point = new Point();
        
        // Touch radius of 50 density-independent pixels, e.g. 100 px at density 2.
        float tolerance = AppBase.getDisplayDensity() * 50;
        
        RectF screenRect = new RectF();
        screenRect.top = y - tolerance;
        screenRect.left = x - tolerance;
        screenRect.bottom = y + tolerance;
        screenRect.right = x + tolerance;
       
        Viewport v = mMap.viewport();
        PointF pointF = new PointF(x,  y);
        GeoPoint p = v.fromScreenPoint(pointF.x, pointF.y);
        int nearestIndex = -1;
        double nearestPointDistance = -1;
        // Finds the track point nearest the touch by spherical distance; only its index is used,
        // to pick the fallback point below.
        for (int i = 0; i < mPoints.size(); i++){
            GeoPoint gp = mPoints.get(i);
            double distance = gp.sphericalDistance(p);
            if (nearestIndex == -1 || distance < nearestPointDistance){
                nearestIndex = i;
                nearestPointDistance = distance;
            }
        }
        
        if (nearestIndex < 0)
            return ContainsType.None;

        double d = -1;
        double td = 0;
        // Limit on squared screen distance: at density 2 it is 100*100*10000 = 100,000,000, a
        // radius of 10,000 px.
        double maxDistSq = tolerance * tolerance * 10000;
        // td accumulates the track length up to the current segment
        for (int j = 1; j < mPoints.size(); j++) { 
            PointF pointStart = getRect(v, mPoints.get(j-1), point);
            PointF pointEnd = getRect(v, mPoints.get(j), point);
            double delta = (pointStart.x - pointEnd.x) * (pointStart.x - pointEnd.x)
                + (pointStart.y - pointEnd.y) * (pointStart.y - pointEnd.y);
            double osDistance = mPoints.get(j-1).sphericalDistance(mPoints.get(j));
            PointF p1 = getProjectionOfPointOnLine(pointStart, pointEnd, pointF);
            // When the touch does not project inside the segment, the segment's end point is
            // measured instead, or its start point when the first track point is the nearest one.
            if(p1 == null){
                if(nearestIndex == 0)
                    pointEnd = pointStart;
                p1 = pointEnd;
            }
            double distSq = DistanceSq(pointF, p1);
            // Each closer segment lowers the limit, so d ends up taken from the closest segment.
            if(distSq < maxDistSq){
                // Track distance to the projected point: td plus the segment's spherical length
                // scaled by the screen offset over the screen length. E.g. offset
                // 30 px on a 60 px, 100 m segment gives 30*100/60 = 50 m.
                d = td + Math.sqrt((double)(pointStart.x - p1.x)*(pointStart.x - p1.x) + (double)(pointStart.y - p1.y)*(pointStart.y - p1.y)) * osDistance / Math.sqrt(delta);
                maxDistSq = distSq;
            }
            // The whole segment's length is added whether or not it matched, so td is the track
            // length to the next segment's start.
            td += osDistance;
        }   
        if (d > -1){
            touchDistance = d;
            return ContainsType.Line;
        }
        return ContainsType.None;
    }

	
	/**
	 * Returns true as soon as one segment's projected touch lies within tolerance; segments the
	 * touch projects outside of are skipped, not measured to an end point.
	 */
	public boolean isCloseToAdv(MotionEvent event) {
        nearestPoint = null;
        if (mPoints == null || mPoints.size() == 0)
            return false;
        
        int x = (int) event.getX() - (mMap.getWidth() >> 1);
        int y = (int) event.getY() - (mMap.getHeight() >> 1);
        
        Point point = new Point();
        
        float tolerance = AppBase.getDisplayDensity() * 50;
       
        ViewController v = mMap.viewport();
        PointF pointF = new PointF(x,  y);
        double dist = 0;
        // Compares squared distances: at density 1 the limit is 50*50 + 2 = 2502 px².
        tolerance = tolerance * tolerance + 2;
        for (int j = 1; j < mPoints.size(); j++) { 
            PointF pointStart = getRect(v, mPoints.get(j-1), point);
            PointF pointEnd = getRect(v, mPoints.get(j), point);
            PointF p1 = getProjectionOfPointOnLine(pointStart, pointEnd, pointF);
            if(p1!=null){
                dist = DistanceSq(pointF, p1);
                if(dist < tolerance)
                    return true;
            }
        }   
        return false;
    }


	/**
	 * Returns the foot of pY on the segment only if it lies inside the box the segment spans, else
	 * null. E.g. start (0,0), end (10,0), pY (4,3): dot 40, length 10, projection 4, foot (4,0)
	 * returned; pY (12,3) gives (12,0), outside, so null.
	 */
	private PointF getProjectionOfPointOnLine(PointF pointStart,
			PointF pointEnd, PointF pY) {
		PointF pL = new PointF(pointEnd.x - pointStart.x, pointEnd.y - pointStart.y);
		// Segments with squared length under 2 (shorter than about 1.4 px) are treated as having
		// no direction.
		if(pL.x * pL.x + pL.y * pL.y < 2)
			return null;
		PointF pK = new PointF(pY.x - pointStart.x, pY.y - pointStart.y);
		
		double aDotb = pL.x * pK.x + pL.y * pK.y;
		double absA = Math.sqrt(pL.x * pL.x + pL.y * pL.y);
		double absB = Math.sqrt(pK.x * pK.x + pK.y * pK.y);
		
		if(absA == 0)
			return null;
		
		// A touch exactly on the start point is its own projection, and absB would be a zero
		// divisor below.
		if(absB == 0)
			return pointStart;
		
		// Cosine of the angle between the vectors; times absB it gives the scalar projection along
		// the segment.
		double angle = aDotb / (absA * absB);
		
		double proj = angle * absB;
		PointF pFR = new PointF((float)(pointStart.x + (pL.x * proj / absA)), 
				(float)(pointStart.y + (proj * pL.y /absA)));

		if((pointStart.x <= pFR.x && pFR.x <= pointEnd.x) || (pointEnd.x <= pFR.x && pFR.x <= pointStart.x))
			if ((pointStart.y <= pFR.y && pFR.y <= pointEnd.y) || (pointEnd.y <= pFR.y && pFR.y <= pointStart.y))
				return pFR;
		return null;
	}

	/**
	 * Squared distance in double, so callers compare against squared limits without a square root.
	 */
	private double DistanceSq(PointF a, PointF b){
		return ((double)(a.x-b.x)*(a.x-b.x) + (double)(a.y-b.y)*(a.y-b.y)); 
	}

	
    /**
     * Writes a's screen position into the shared scratch Point p, then copies it into a fresh
     * PointF, so later calls can reuse p without changing earlier results.
     */
    private PointF getRect(Viewport v, GeoPoint a, Point p) {
        v.toScreenPoint(a, p);
        PointF pt = new PointF();
        pt.x = (float) p.x;
        pt.y = (float) p.y;
        return pt;
    }
    

	/**
	 * Segment crossing test: x2 and y2 become the second segment's direction, v1 is the cross
	 * product of both directions, and t and s are the parameters along each, both required in
	 * [0,1]; parallel segments never count.
	 */
	private boolean isLineIntersection(PointF pointStart, PointF pointEnd,
			float x1, float y1, float x2, float y2) {
		float dx = pointEnd.x - pointStart.x;
		float dy = pointEnd.y - pointStart.y;
		x2 = x2 - x1;
		y2 = y2 - y1;
		float v1, v2, v3, s, t;
		v1 = -x2 * dy + dx * y2;
		v2 = pointStart.x - x1;
		v3 = pointStart.y - y1;
		if (v1 == 0)
			return false;
		t = (-dy * v2 + dx * v3) / v1;
		s = (x2 * v3 - y2 * v2) / v1;
		if (t >= 0 && t <= 1 && s >= 0 && s <= 1)
			return true;
		return false;
	}
	
	/**
	 * Reloads the adventure stored now; after clearPath it is null and the loader only shuts its
	 * executor down.
	 */
	public void refreshAdventure() {
        new AdventuresLoader(this, adventure).post();
	}
	
	/**
	 * Also forgets the adventure, while mPoints stays as loaded, so the touch tests still measure
	 * against the last track.
	 */
	public void clearPath(){
	    if(drawable!=null) {
	        super.remove(drawable);
            super.update();
	    }
	    drawable = null;
	    
	    if(adventure == null)
	        return;
        adventure = null;
	}

	@Override
	public void onDataDownloaded(Adventure adventure) {
		refreshAdventure();
	}
}
