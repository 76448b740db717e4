/*
 * Checks a track point against the points of interest stored in the database and raises an arrival
 * event for each one closer than 20 metres. check starts at most one scan at a time. The scan runs
 * later from a posted Runnable and skips itself if the previous scan was less than 30 time units
 * (seconds, if DateTime counts milliseconds) ago. Each match reaches the arrival event through a
 * shared static Handler.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DateTime;

import android.os.Handler;
import android.os.Message;

public class TrackNearPois implements Runnable {

	private static final int MSG_NEAR_POIS = 1;

	/**
	 * Set by check and cleared at every exit of run, so calls that arrive while a scan is still
	 * pending are dropped rather than queued.
	 */
	private static boolean running;
	private static long lastTime;
	
	private TrackPoint point;

	private static final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			TrackNearPois.handleMessage(msg.what, (PoiInfo)msg.obj);
		}

	};
	
	private static class PoiInfo {

		long id;
		int distance;
		
		PoiInfo(long id, float distance){
			this.id = id;
			this.distance = (int)distance;
		}
		
	}
	
	public static void check(TrackPoint point){
		if (running) return;
		running = true;
		new Handler().post(new TrackNearPois(point));
	}
		
	@Override
	public void run() {
		long now = new DateTime().getTime()/1000;
		if (lastTime > 0 && now - lastTime < 30){			
			running = false;
			return;
		}else{
			lastTime = now;
		}
		
		Pois pois = new Pois();
		pois.loadFromDb(Shared.getConfig().applicationTag());
		
		for(Poi poi : pois){
			int distance = (int)(poi.getPoint().distanceTo(point));
			// Every POI closer than 20 metres raises the arrival event when the posted message is
			// handled.
			if (distance < 20){
				handler.sendMessage(handler.obtainMessage(MSG_NEAR_POIS, new PoiInfo(poi.getId(), distance)));
			}
		}
		
		running = false;
	}

	private static void handleMessage(int what, PoiInfo objs) {
		TrackingEvents.raiseOnPoiArrived(objs.id, objs.distance);
	}

	private TrackNearPois(TrackPoint point){
		this.point = point;
	}
	
	
}
