/*
 * A list of PoiActivity entries built from the values of a JSON object, one per key, skipping
 * entries that fail to parse. Its queries walk every POI of every activity, in list order. One
 * finds the POI nearest a track point within a radius. The other gathers the POIs' photos as Photo
 * objects named after their file part.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.photos.Photo;
import sollerix.lib.photos.Photos;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PoiActivities extends ArrayList<PoiActivity> {
    public PoiActivities() {
        super();
    }

    public PoiActivities(JSONObject jsonObject) {
        super();
        if (jsonObject == null) {
            return;
        }
        JsonKeys keys = new JsonKeys(jsonObject.keys());
        for (String key : keys) {
            try {
                JSONObject jObject = jsonObject.getJSONObject(key);
                PoiActivity activity = new PoiActivity(jObject);
                super.add(activity);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Keeps the POI whose distance is below both the best distance so far and pointRadius. NaN
     * distances are skipped, ties keep the first POI found, and null is returned when nothing is
     * inside the radius.
     */
    public Poi getPoi(TrackPoint point, double pointRadius) {
        Poi result = null;
        double distance = Double.MAX_VALUE;
        Iterator<PoiActivity> iterator = this.iterator();
        while (iterator.hasNext()) {
            PoiActivity activity = iterator.next();
            for (Poi poi : activity.getPois()) {
                TrackPoint p1 = poi.getPoint();
                double dist = point.distanceTo(p1);
                if (Double.isNaN(dist) || dist >= distance || dist >= pointRadius) {
                    continue;
                }
                distance = dist;
                result = poi;
            }
        }
        return result;
    }

    /**
     * The default radius is twice Tracker.DISTANCE_FROM_PHOTO.
     */
    public Poi getPoi(TrackPoint point) {
        return this.getPoi(point, Tracker.DISTANCE_FROM_PHOTO * 2);
    }

    /**
     * Creates one Photo per POI with a non-empty photo value. The Photo is named after the part
     * following the last slash, and its URL keeps the full string.
     */
    public Photos getPhotos() {
        Photos photos = new Photos();

        Iterator<PoiActivity> iterator = this.iterator();
        while (iterator.hasNext()) {
            PoiActivity activity = iterator.next();
            for (Poi poi : activity.getPois()) {
                String photoUrl = poi.getPhoto();
                if (photoUrl == null || photoUrl.length() <= 0) {
                    continue;
                }
                String path = photoUrl;
                int pos = photoUrl.lastIndexOf("/");
                if (pos > 0) {
                    path = photoUrl.substring(pos + 1);
                }
                Photo photo = new Photo(path);
                photo.setUrl(photoUrl);
                photos.add(photo);
            }
        }
        return photos;
    }

}
