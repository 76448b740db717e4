/*
 * Lists the tracking activity kinds, each with a stored value, label, icon, sampling intervals,
 * track colour, tolerance and speed ceiling. It maps stored values, adventure activity types and
 * list positions back to a kind, falling back to Walk for most unknown inputs. The getDataAdapter
 * methods sort kinds by stored value and build a combo list whose selected row is the given active
 * kind.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.navigation.ActivitiesComboValues;
import sollerix.lib.navigation.ComboValue;

import java.util.Arrays;
import java.util.Comparator;

public class TrackingActivity {

    public enum ActivityType {
        /**
         * Arguments run value, text, image, timeInterval, distanceInterval, colour, tolerance,
         * maxSpeed; so Walk has timeInterval 5 and distanceInterval 10, and Car has both 0.
         */
        Car(11, R.string.activity_type_0, R.drawable.activity_0_0, 0, 0, 0xffff00ff, 2, 240),
        Walk(31, R.string.activity_type_5, R.drawable.activity_5_0, 5, 10, 0xffffb701, 1, 15),
        Running(35, R.string.activity_type_10, R.drawable.activity_10_0, 5, 20, 0xffffb701, 1.2, 25),
        Bike(42, R.string.activity_type_8, R.drawable.activity_8_0, 5, 20, 0xffffb701, 1.2, 80);

        private int value;
        private int textId;
        private int imageId;
        private int distanceInterval;
        private int timeInterval;
        private int trackColor;
        private double tollerance;
        private float maxSpeed;

        ActivityType(int value, int textId, int imageId, int timeInterval, int distanceInterval, int color, double tolerance, float maxSpeed) {
            this.value = value;
            this.textId = textId;
            this.imageId = imageId;
            this.timeInterval = timeInterval;
            this.distanceInterval = distanceInterval;
            this.trackColor = color;
            this.tollerance = tolerance;
            this.maxSpeed = maxSpeed;
        }

        public int getValue() {
            return value;
        }
        public int getTextId() {
            return textId;
        }
        public int getImageId() {
            return imageId;
        }
        public int getDistanceInterval() {
            return distanceInterval;
        }
        public int getTimeInterval() {
            return timeInterval;
        }
        public int getTrackColor() {
            return trackColor;
        }
        public double getTollerance() {
            return tollerance;
        }
        public float getMaxSpeed() {
            return maxSpeed;
        }

        /**
         * Linear scan by stored value; an unknown value such as 99 returns Walk.
         */
        public static ActivityType getValue(int val) {
            for (ActivityType type : ActivityType.values()) {
                if (type.getValue() == val)
                    return  type;
            }
            return ActivityType.Walk;
        }

        /**
         * A null type throws NullPointerException when the switch reads it; adventure kinds not
         * listed fall through to Walk.
         */
        public static ActivityType getValue(Adventure.ActivityType type) {
            switch (type) {
                case Car:
                case CampingCar:
                case Suv:
                case X4Normal:
                case X4Extreme:
                    return ActivityType.Car;
                case RockClimbing:
                case Hiking:
                case Mountaineering:
                case Walking:
                    return ActivityType.Walk;
                case MountainBike:
                case RoadBike:
                case CityBike:
                    return ActivityType.Bike;
                case Running:
                case MountainRunning:
                    return ActivityType.Running;
            }

            return ActivityType.Walk;
        }
    }

    /**
     * Position in declaration order: Car 0, Walk 1, Running 2, Bike 3. A null or absent argument
     * returns 0, which is Car, while getFromIndex falls back to Walk.
     */
    public static int getIndex(ActivityType val) {
        int index = 0;
        for (ActivityType type : ActivityType.values()) {
            if (type == val)
                return index;
            index++;
        }
        return 0;
    }

    public static ActivityType getFromIndex(int val) {
        ActivityType[] values = ActivityType.values();
        // Any index outside 0 to 3, such as -1 or 4, returns Walk.
        if (val < 0 || val > values.length - 1)
            return ActivityType.Walk;
        return values[val];
    }
    public static ActivitiesComboValues getDataAdapter(ActivityType active) {
        ActivityType[] types =  ActivityType.values();
        // Sorting by stored value gives 11, 31, 35, 42, the same order as the declaration.
        sort(types);

        ActivitiesComboValues adapter = new ActivitiesComboValues();
        for (ActivityType type : types) {
            adapter.add(new ComboValue(type.getValue(), type.getTextId(), type.getImageId()));
            if (active == type)
                adapter.setSelected(adapter.size() - 1);
        }
        return adapter;
    }

    public static ActivitiesComboValues getDataAdapter(ActivityType[] activities, ActivityType active) {
        // Sorts the caller's array in place, so the caller sees the new order afterwards; a null
        // array throws from Arrays.sort.
        sort(activities);

        ActivitiesComboValues adapter = new ActivitiesComboValues();
        for (ActivityType type : activities) {
            adapter.add(new ComboValue(type.getValue(), type.getTextId(), type.getImageId()));
            if (active == type)
                adapter.setSelected(adapter.size() - 1);
        }
        return adapter;
    }

    private static void sort(ActivityType[] types) {
        Arrays.sort(types, new Sorter());
    }

    /**
     * Orders kinds by ascending stored value; Integer.compare avoids the overflow that subtraction
     * could cause.
     */
    private static class Sorter implements Comparator<ActivityType> {

        @Override
        public int compare(ActivityType activityType, ActivityType activityType2) {
            return (Integer.compare(activityType.getValue(), activityType2.getValue()));
        }
    }

}
