/*
 * Holds the latest GPS position and the latest screen-centre point in one shared, lazily created
 * instance. getPoint returns one of them, falling back to the other when the preferred one is
 * missing, and isNear compares the two.
 */
package sollerix.lib.controls;

import sollerix.lib.tracking.TrackPoint;

/**
 * Singleton для хранения информации о местоположении
 */
public class SearchLocationPoints {

    private  TrackPoint location;
    private  TrackPoint screen;

    private static SearchLocationPoints instance;

    private SearchLocationPoints() {}

    public static SearchLocationPoints instance() {
        // Created on the first call, with no locking.
        if (instance == null) {
            instance = new SearchLocationPoints();
        }
        return instance;
    }

    /**
     * Получить точку
     * @param byLocation true  - с учетом GPS
     *                   false - с учетом координат центра экрана
     */
    public static TrackPoint getPoint(boolean byLocation) {
        // Returns null only when both points are unset.
        if (byLocation) {
            if (instance().location == null) {
                return instance.screen;
            } else {
                return instance.location;
            }
        } else {
            if (instance().screen == null) {
                return instance.location;
            } else {
                return instance.screen;
            }
        }
    }

    /**
     * Позиция по GPS рядом с позицией на экране
     */
    public static boolean isNear() {
        // False unless both points are known and their distanceTo result is under 1000; e.g. 800
        // gives true and 1000 gives false.
        if (instance().location == null) {
            return false;
        }
        if (instance().screen == null) {
            return false;
        }
        // 1 км
        if (instance().location.distanceTo(instance().screen) < 1000) {
            return true;
        } else {
            return false;
        }
    }

    /* Геттеры и сеттеры */

    public TrackPoint getLocation() {
        return location;
    }

    public void setLocation(TrackPoint location) {
        // The static helpers read the values these setters write.
        this.location = location;
    }

    public TrackPoint getScreen() {
        return screen;
    }

    public void setScreen(TrackPoint screen) {
        this.screen = screen;
    }

}
