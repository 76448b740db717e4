/*
 * Converts a Track into the LineDrawables that draw it. create prefers a renderer from the app
 * implementation and falls back to this class. The constructor does all the work at once, leaving
 * either a non-empty drawables array with valid set, or valid false. Solid tracks become one
 * simplified line. Other color styles split the simplified track into runs, each colored by
 * bucketing a per-segment value between the track's minimum and maximum for that style.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * Renders/creates {@link LineDrawable} objects from {@link Track} object
 * and apply settings for track color etc.
 */
class TrackRenderer implements ITrackRenderer {

    /**
     * Stays false unless the constructor produces a non-empty drawables array. Invisible tracks
     * and tracks with fewer than two points leave it false and drawables null.
     */
    private boolean valid;
    private LineDrawable[] drawables;

    public static ITrackRenderer create(final Track track) {
        ITrackRenderer renderer = AppBase.instance().getAppImplementation().createTrackRenderer(track);
        if (renderer == null) {
            renderer = new TrackRenderer(track);
        }
        return renderer;
    }

    private TrackRenderer(final Track track) {
        if (!track.isVisible()) {
            return;
        }

        if (track.getPoints().size() < 2) {
            return;
        }

        // Runs before the min and max getters below are read, since those ranges set the color
        // buckets.
        track.calculateTrack(Tracker.MAX_SPEED);

        int width = track.getWidth();
        Style.Builder builder = createBuilder(width);

        if (track.getColorStyle() == Shared.TrackColor.Solid) {
            TrackPoints trackPoints = track.getPoints();
            // The solid line is simplified with the user's generalization preference, while the
            // multi-color path below uses a fixed tolerance of 3.
            trackPoints = DouglasPeucker.simplifyTrack(Preferences.instance().getTrackGeneralization(), trackPoints);
            ArrayList<GeoPoint> geoPoints = trackPoints.getGeoPoints();
            builder.strokeColor(track.getColor());
            LineDrawable lineDrawable = new LineDrawable(geoPoints);
            lineDrawable.setStyle(builder.build());
            drawables = new LineDrawable[]{lineDrawable};
        } else {
            int colorStyle = track.getColorStyle().getId();
            ArrayList<LineDrawable> listOfDrawables = new ArrayList<>();
            double colorMin;
            double colorMax;
            ArrayList<GeoPoint> points = new ArrayList<>();

            // Ids 1 to 5 pick the speed, slope, altitude, pace and accuracy ranges. Any other id
            // sets both bounds to 0, which makes getColor return -1 for every segment, so the
            // whole track is drawn in the color for index 0.
            switch (colorStyle) {
                case 1: {
                    colorMin = track.getSpeedMin();
                    colorMax = track.getSpeedMax();
                    break;
                }
                case 2: {
                    colorMin = track.getSlopeMin();
                    colorMax = track.getSlopeMax();
                    break;
                }
                case 3: {
                    colorMin = track.getAltitudeMin();
                    colorMax = track.getAltitudeMax();
                    break;
                }
                case 4: {
                    colorMin = track.getPaceMin();
                    colorMax = track.getPaceMax();
                    break;
                }
                case 5: {
                    colorMin = track.getAccuracyMin();
                    colorMax = track.getAccuracyMax();
                    break;
                }
                default: {
                    colorMin = 0;
                    colorMax = 0;
                }
            }

            TrackPoints trackPoints = track.getPoints();
            trackPoints = DouglasPeucker.simplifyTrack(3, trackPoints);
            // Seeds the first run with the first two simplified points. Their segment's bucket is
            // the starting color, with -1 (no usable value) treated as bucket 0.
            TrackPoint firstPoint = trackPoints.get(0);
            TrackPoint secondPoint = trackPoints.get(1);
            points.add(firstPoint.getGeoPoint());
            points.add(secondPoint.getGeoPoint());
            int currentColor = getColor(colorStyle, firstPoint, secondPoint, colorMin, colorMax);
            currentColor = currentColor == -1 ? 0 : currentColor;

            // secondPoint acts as an anchor. Points closer than 15 to it, as measured by
            // distanceTo, are appended to the current run without a color check. Only a point at
            // least that far moves the anchor and is compared.
            for (int i = 2; i < trackPoints.size(); i++) {
                TrackPoint previousTrackPoint = trackPoints.get(i - 1);
                TrackPoint currentTrackPoint = trackPoints.get(i);
                float distance = secondPoint.distanceTo(currentTrackPoint);
                if (distance < 15) {
                    points.add(currentTrackPoint.getGeoPoint());
                    continue;
                }

                secondPoint = trackPoints.get(i);

                // The color is taken from the last segment only, previous point to current point,
                // not from the span since the anchor.
                int newColor = getColor(colorStyle, previousTrackPoint, currentTrackPoint, colorMin, colorMax);

                // A split happens only when the bucket changes to a usable value. The finished run
                // keeps the old color, and the new run starts with the previous and current
                // points, so adjacent runs share a vertex and the line stays continuous. A fresh
                // builder is made so the next run's color is set on a new style.
                if (points.size() >= 2 && (newColor != currentColor && newColor != -1)) {
                    builder.strokeColor(getColor(currentColor));
                    LineDrawable lineDrawable = new LineDrawable(points);
                    lineDrawable.setStyle(builder.build());
                    listOfDrawables.add(lineDrawable);
                    points = new ArrayList<>();
                    points.add(previousTrackPoint.getGeoPoint());
                    points.add(currentTrackPoint.getGeoPoint());
                    builder = createBuilder(width);
                    currentColor = newColor;
                } else {
                    points.add(currentTrackPoint.getGeoPoint());
                }
            }
            // Closes the last run with its current color; every run has at least the two points it
            // was started with.
            if (points.size() > 1) {
                builder.strokeColor(getColor(currentColor));
                LineDrawable lineDrawable = new LineDrawable(points);
                lineDrawable.setStyle(builder.build());
                listOfDrawables.add(lineDrawable);
            }
            drawables = new LineDrawable[listOfDrawables.size()];
            for (int i = 0; i < listOfDrawables.size(); i++) {
                drawables[i] = listOfDrawables.get(i);
            }
        }

        valid = drawables != null && drawables.length > 0;
    }

    /**
     * Splits the range into five equal buckets, with threshold = (max - min) / 5 and index =
     * (value - min) / threshold, truncated and clamped to 0..4. For min 0 and max 10, threshold is
     * 2; a value of 5 gives index 2, and 11 gives 5, clamped to 4. A zero range, or a zero divisor
     * in the slope or pace case, returns -1.
     */
    private int getColor(int colorStyle, TrackPoint firstPoint, TrackPoint secondPoint, double min, double max) {
        double value;
        int index;

        double threshold = (max - min) / 5;
        if (threshold == 0) {
            return -1;
        }

        switch (colorStyle) {
            case 1: {
                float speed1 = firstPoint.getSpeed();
                float speed2 = secondPoint.getSpeed();
                value = (speed1 + speed2) / 2;
                break;
            }
            case 2: {
                double distance = firstPoint.distanceTo(secondPoint);
                // Slope is the altitude gained from the first point to the second per 100 distance
                // units, as Track computes its slope range; a zero distance returns -1 rather than
                // dividing by zero.
                if (distance / 100 == 0) {
                    return -1;
                }
                double altitude1 = firstPoint.getAltitude();
                double altitude2 = secondPoint.getAltitude();
                double d = altitude2 - altitude1;
                value = d / (distance / 100);
                break;
            }
            case 3: {
                double altitude1 = firstPoint.getAltitude();
                double altitude2 = secondPoint.getAltitude();
                value = (altitude1 + altitude2) / 2;
                break;
            }
            case 4: {
                // Time is first minus second, divided by 1000 to form the divisor. The value is
                // the first altitude minus the second over that quotient, and a zero quotient
                // returns -1.
                double time = firstPoint.getTime() - secondPoint.getTime();
                if (time / 1000 == 0) {
                    return -1;
                }
                double altitude1 = firstPoint.getAltitude();
                double altitude2 = secondPoint.getAltitude();
                double d = altitude1 - altitude2;
                value = d / (time / 1000);
                break;
            }
            case 5: {
                float accuracy1 = firstPoint.getAccuracy();
                float accuracy2 = secondPoint.getAccuracy();
                value = (accuracy1 + accuracy2) / 2;
                break;
            }
            default: {
                value = 0;
                break;
            }
        }

        // The int cast truncates toward zero, so values just below min also land on index 0, even
        // before the clamp.
        index = (int) ((value - min) / threshold);
        if (index < 0) {
            index = 0;
        } else if (index > 4) {
            index = 4;
        }

        return index;
    }

    /**
     * Width, fixed width, round caps and generalization 4 are shared by every run; the caller sets
     * the stroke color before build().
     */
    public Style.Builder createBuilder(int width) {
        Style.Builder builder = Style.builder();
        builder.strokeWidth(width);
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);
        return builder;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public LineDrawable[] getDrawables() {
        return drawables;
    }

    /**
     * Maps a bucket index to an ARGB color. Indexes 1 to 4 each have their own color, while 0 and
     * any other value fall to the default.
     */
    private int getColor(int style) {
        int color;
        switch (style) {
            case 1: {
                color = 0xFF00923F;
                break;
            }
            case 2: {
                color = 0xFFE77817;
                break;
            }
            case 3: {
                color = 0xFFDD137B;
                break;
            }
            case 4: {
                color = 0xFFDA251D;
                break;
            }
            default: {
                color = 0xFF84C225;
                break;
            }
        }
        return color;
    }


}
