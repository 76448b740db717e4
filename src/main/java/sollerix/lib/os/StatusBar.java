/*
 * Expands or collapses the notification panel. It looks up a StatusBarManager method by name
 * through reflection and invokes it on the "statusbar" system service. Any failure is printed and
 * swallowed.
 */
package sollerix.lib.os;

import android.content.Context;

import java.lang.reflect.Method;

public class StatusBar {
    @SuppressWarnings("SameParameterValue")
    public static void setStatusBarState(Context context, boolean expand) {
        String methodName =
                expand ? "expandNotificationsPanel" : "collapsePanels";
        try {
            Object statusBarService = context.getSystemService("statusbar");
            //noinspection rawtypes
            Class statusBarManager = Class.forName("android.app.StatusBarManager");
            // getMethod finds only public methods, here taking no parameters, so invoke passes no
            // arguments.
            Method m = statusBarManager.getMethod(methodName);
            m.setAccessible(true);
            m.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
