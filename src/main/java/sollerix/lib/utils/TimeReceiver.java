/*
 * Passes system minute ticks to a listener. The receiver must be registered in code with
 * getFilter's filter, because ACTION_TIME_TICK is only delivered to receivers registered at
 * runtime.
 */
package sollerix.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered at runtime; tells its listener each time the system clock ticks (once a minute).
 */
public class TimeReceiver extends BroadcastReceiver {

    public interface OnTimeChangeListener {
        void onTimeChange();
    }

    private final OnTimeChangeListener listener;

    public TimeReceiver(OnTimeChangeListener listener) {
        this.listener = listener;
    }

    public static IntentFilter getFilter() {
        return new IntentFilter(Intent.ACTION_TIME_TICK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again so any other intent is ignored; a null listener makes the
        // receiver do nothing.
        if (listener != null && Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            listener.onTimeChange();
        }
    }
}
