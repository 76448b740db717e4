package sollerix.lib.tracking;

import java.util.ArrayList;

/**
 * A process-wide registry of tracking listeners. Adding, removing and notifying are synchronized
 * on the class, and notifying iterates over a copy of the list, so a listener may add or remove
 * listeners during a callback, even on the same thread.
 */
public class TrackingEvents {
    
    /**
     * The list allows duplicates, so a listener added twice is notified twice. remove() takes out
     * only one entry.
     */
    private static ArrayList<TrackingEventsListener> listeners = new ArrayList<TrackingEventsListener>();

    /**
     * Add specific listener.
     */
    public synchronized static void addTrackingListener(TrackingEventsListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove specific listener.
     */
    public synchronized static void removeTrackingListener(TrackingEventsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notify listeners that tracking started.
     * @param id the adventure's identifier
     */
    public synchronized static void raiseOnStartTracking(long id) {
        for(TrackingEventsListener listener : new ArrayList<TrackingEventsListener>(listeners)) {
            try {
                // An exception from one listener is swallowed so the remaining listeners are still
                // notified.
                listener.onStartTracking(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notify listeners that tracking stopped.
     * @param id the adventure's identifier
     * @param distance the adventure's distance
     */
    public synchronized static void raiseOnStopTracking(long id, long distance) {
        for(TrackingEventsListener listener : new ArrayList<TrackingEventsListener>(listeners)) {
            try {
                listener.onStopTracking(id, distance);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notify listeners that the adventure finished.
     * @param id the adventure's identifier
     */
    public synchronized static void raiseOnFinishAdventure(long id) {
        for(TrackingEventsListener listener : new ArrayList<TrackingEventsListener>(listeners)) {
            try {
                listener.onFinishAdventure(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notify listeners that a POI was reached.
     * @param id the adventure's identifier
     * @param index the POI's index with the adventure
     */
    public synchronized static void raiseOnPoiArrived(long id, int index) {
        for(TrackingEventsListener listener : new ArrayList<TrackingEventsListener>(listeners)) {
            try {
                listener.onPoiArrived(id, index);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Interface for the raised adventures events.
     */
    public interface TrackingEventsListener {

        /**
         * Raised when adventure started.
         * @param id the adventure's identifier
         */
        void onStartTracking(long id);

        /**
         * Raised when adventure stoped.
         * @param id the adventure's identifier
         * @param distance the adventure's distance
         */
        void onStopTracking(long id, long distance);

        /**
         * Raised when adventure completed.
         * @param id the adventure's identifier
         */
        void onFinishAdventure(long id);

        /**
         * Raised when adventure POI arrived.
         * @param id the adventure's identifier
         * @param index the POI's index with the adventure
         */
        void onPoiArrived(long id, int index);
        
    };

}
