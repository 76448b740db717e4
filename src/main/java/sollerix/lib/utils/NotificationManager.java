/*
 * Builds notifications with one fixed look and posts them only when the app may show them.
 * createBuilder makes sure a notification channel exists on API 26 and later and adds it to an
 * app-wide group. It then returns a builder already set to ongoing, alert-once, lights and
 * vibration; the shorter overloads only fill in defaults. The int constants are the class's own
 * scales, and the private get* methods turn them into platform values. notify checks that
 * notifications are enabled and permitted before posting, and checkPermission and
 * requestPermission handle the runtime notification permission on API 33 and later.
 */
package sollerix.lib.utils;

import sollerix.lib.R;
import sollerix.lib.Shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;

import java.lang.annotation.RetentionPolicy;

/**
 * Lint's permission warning is suppressed for the whole class because notify checks the permission
 * at run time through checkPermission before it posts.
 */
@SuppressLint("MissingPermission")
public class NotificationManager {

    /**
     * These values are this class's own numbering, not the platform's. getVisibilityType maps
     * them, so only the mapping has to match the platform constants.
     */
    public static final int VISIBILITY_SECRET = -1;
    public static final int VISIBILITY_PRIVATE = 0;
    public static final int VISIBILITY_PUBLIC = 1;

    @IntDef({VISIBILITY_SECRET, VISIBILITY_PRIVATE, VISIBILITY_PUBLIC})
    @java.lang.annotation.Retention(RetentionPolicy.SOURCE)
    public @interface VisibilityType {}

    /**
     * Six levels, each mapped one-to-one by getImportanceType to the platform importance of the
     * same name.
     */
    public static final int IMPORTANCE_NONE = 0;
    public static final int IMPORTANCE_MIN = 1;
    public static final int IMPORTANCE_LOW = 2;
    public static final int IMPORTANCE_DEFAULT = 3;
    public static final int IMPORTANCE_HIGH = 4;
    public static final int IMPORTANCE_MAX = 5;

    @IntDef({IMPORTANCE_NONE, IMPORTANCE_MIN, IMPORTANCE_LOW, IMPORTANCE_DEFAULT, IMPORTANCE_HIGH, IMPORTANCE_MAX})
    @java.lang.annotation.Retention(RetentionPolicy.SOURCE)
    public @interface ImportanceType {}

    /**
     * Values from -2 to 2 follow the order of the platform priorities. PRIORITY_NONE has no case
     * of its own in getPriorityType, so it ends up at the default level.
     */
    public static final int PRIORITY_MIN = -2;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MAX = 2;
    public static final int PRIORITY_NONE = 255;

    @IntDef({PRIORITY_MIN, PRIORITY_LOW, PRIORITY_DEFAULT, PRIORITY_HIGH, PRIORITY_MAX, PRIORITY_NONE})
    @java.lang.annotation.Retention(RetentionPolicy.SOURCE)
    public @interface PriorityType {}

    /**
     * Each shorter overload fixes one more default: public visibility, maximum importance, default
     * priority and no badge.
     */
    public static Notification.Builder createBuilder(Context context) { return createBuilder(context, VISIBILITY_PUBLIC); }
    public static Notification.Builder createBuilder(Context context, @VisibilityType int visibilityType) { return createBuilder(context, visibilityType, IMPORTANCE_MAX); }
    public static Notification.Builder createBuilder(Context context, @VisibilityType int visibilityType, @ImportanceType int importanceType) { return createBuilder(context, visibilityType, importanceType, PRIORITY_DEFAULT); }

    public static Notification.Builder createBuilder(Context context, @VisibilityType int visibilityType, @ImportanceType int importanceType, @PriorityType int priorityType) { return createBuilder(context, visibilityType, importanceType, priorityType, false); }

    public static Notification.Builder createBuilder(Context context, @VisibilityType int visibilityType, @ImportanceType int importanceType, @PriorityType int priorityType, boolean showBadge) {
        String notificationId;
        String notificationName;

        // A context that implements INotificationService chooses its own channel id and name. Any
        // other context uses its class name as the id, so each Activity or Service class gets a
        // separate channel.
        if(context instanceof INotificationService) {
            notificationId = ((INotificationService)context).getNotificationId();
            notificationName = ((INotificationService)context).getNotificationName();
        }
        else {
            notificationId = context.getClass().getName();
            // When isNationalParks() is false the application name is the channel name.
            notificationName = Shared.getConfig().isNationalParks() ? (Shared.getConfig().hasRegions() ? Shared.getConfig().selectedTags().applicationText() : context.getString(R.string.app_name)) : context.getString(R.string.app_name);
        }

        // This theme colour is used for both the channel light and the builder light, so the two
        // always match.
        int materialPrimaryColor = ThemeColors.getThemeColorPrimary();

        // SDK_INT above N_MR1 means API 26 or later, the first level with notification channels.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = notificationManager.getNotificationChannel(notificationId);
            // A channel is built only the first time its id is seen. Later calls with different
            // importance, visibility or badge arguments leave an existing channel as it is.
            if (channel == null) {
                channel = new NotificationChannel(notificationId, notificationName, getImportanceType(importanceType));
                channel.enableLights(true);
                channel.setLightColor(materialPrimaryColor);
                channel.setShowBadge(showBadge);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] { 100, 100, 100 });
                channel.setLockscreenVisibility(getVisibilityType(visibilityType));

                notificationManager.createNotificationChannel(channel);
            }

            // This runs for both new and existing channels, so every channel that passes through
            // here gets the app group.
            addToGroup(context, notificationManager, channel);
        }

        android.app.Notification.Builder builder;

        // The channel-id constructor exists only from API 26. Older levels use the plain
        // constructor and ignore the channel.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            builder = new Notification.Builder(context, notificationId);
        }
        else {
            builder = new Notification.Builder(context);
        }

        // The small-icon tint comes from a fixed colour resource, while the lights use the theme
        // primary colour read above.
        builder.setColor(ThemeColors.getColor(context, R.color.appthemelight_material_primary))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setLights(materialPrimaryColor, 500, 2000)
                .setVibrate(new long[] { 100, 100, 100 })
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(getPriorityType(priorityType));

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
        }

        // Above R means API 31 or later. Immediate foreground-service behaviour shows the
        // notification right away instead of deferring it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        return builder;
    }

    /**
     * The group id is the configured application id and its label is the app name. Any exception
     * is swallowed, so a grouping failure never stops createBuilder from returning a builder.
     */
    private static void addToGroup(Context context, android.app.NotificationManager notificationManager, android.app.NotificationChannel channel) {
        try {
            final String appId = Shared.getConfig().applicationId();

            String appName = context.getString(R.string.app_name);

            NotificationChannelGroup notificationGroup = new NotificationChannelGroup(appId, appName);
            notificationManager.createNotificationChannelGroup(notificationGroup);

            channel.setGroup(appId);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Convenience overload that builds the notification and hands it to the Notification overload.
     */
    public static void notify(Context context, int notificationId, Notification.Builder notificationBuilder) {
        notify(context, notificationId, notificationBuilder.build());
    }

    public static void notify(Context context, int notificationId, Notification notificationBuilder) {
        // Adds one flag to those set by the builder, so ongoing and other flags are kept.
        notificationBuilder.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 24, if notifications are switched off or the permission is missing, the method
        // returns without posting and without reporting it to the caller.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (!notificationManager.areNotificationsEnabled() || !checkPermission(context))) return;

        notificationManager.notify(notificationId, notificationBuilder);
    }

    /**
     * Below API 33 the permission is granted at install time, so the method returns true without
     * asking.
     */
    public static boolean checkPermission(Context parent) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(parent, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when posting is already allowed. Otherwise it starts the system permission
     * dialog and returns false; the answer arrives later in the activity's permission result
     * callback with request code 100000.
     */
    public static boolean requestPermission(Activity parent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(parent, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(parent, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 100000);
            return false;
        }
        return true;
    }

    @SuppressLint("SwitchIntDef")
    @TargetApi(Build.VERSION_CODES.N)
    private static int getImportanceType(@ImportanceType int importanceType) {
        // createBuilder calls this only on API 26 and later, so this early return never applies
        // from there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return android.app.NotificationManager.IMPORTANCE_NONE;

        // The switch also handles values outside the annotation: any int without its own case
        // falls to default and maps to IMPORTANCE_DEFAULT.
        switch (importanceType) {
            case IMPORTANCE_NONE:
                return android.app.NotificationManager.IMPORTANCE_NONE;
            case IMPORTANCE_MIN:
                return android.app.NotificationManager.IMPORTANCE_MIN;
            case IMPORTANCE_LOW:
                return android.app.NotificationManager.IMPORTANCE_LOW;
            default:
                return android.app.NotificationManager.IMPORTANCE_DEFAULT;
            case IMPORTANCE_HIGH:
                return android.app.NotificationManager.IMPORTANCE_HIGH;
            case IMPORTANCE_MAX:
                return android.app.NotificationManager.IMPORTANCE_MAX;
        }
    }

    /**
     * Each priority maps to the platform IMPORTANCE constant of the same rank. For example,
     * PRIORITY_HIGH (1) gives IMPORTANCE_HIGH. PRIORITY_NONE and any unknown value fall through to
     * IMPORTANCE_DEFAULT, and below API 24 the result is always PRIORITY_DEFAULT.
     */
    private static int getPriorityType(@PriorityType int priorityType) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Notification.PRIORITY_DEFAULT;

        switch (priorityType) {
            case PRIORITY_MIN:
                return android.app.NotificationManager.IMPORTANCE_MIN;
            case PRIORITY_LOW:
                return android.app.NotificationManager.IMPORTANCE_LOW;
            default:
            case PRIORITY_DEFAULT:
                return android.app.NotificationManager.IMPORTANCE_DEFAULT;
            case PRIORITY_HIGH:
                return android.app.NotificationManager.IMPORTANCE_HIGH;
            case PRIORITY_MAX:
                return android.app.NotificationManager.IMPORTANCE_MAX;
        }
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, which is the first level above LOLLIPOP_MR1. Earlier
     * levels get FLAG_UPDATE_CURRENT alone.
     */
    public static int getIntentFlags() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int getVisibilityType(@VisibilityType int visibilityType) {
        // VISIBILITY_PRIVATE and any unexpected value both end up as private lockscreen
        // visibility.
        switch (visibilityType) {
            case VISIBILITY_PUBLIC: return  android.app.Notification.VISIBILITY_PUBLIC;
            case VISIBILITY_SECRET: return  android.app.Notification.VISIBILITY_SECRET;
            default: return  android.app.Notification.VISIBILITY_PRIVATE;
        }
    }
}
