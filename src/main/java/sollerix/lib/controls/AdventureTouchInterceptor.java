/*
 * Layout that can take touches away from its children so they seek an AdventureEmulator along a
 * route checked by an AdventureLayer. While not intercepting, dispatchTouchEvent passes touches on
 * normally but records on each DOWN whether the layer finds the touch close to the adventure.
 * enableIntercept succeeds only while that mark is set, and it consumes the mark. Once
 * interception is enabled and a layer is set, every event goes to handleTouchEvent, which seeks
 * the emulator to the touched distance when a move or UP lands on the line. DOWN, UP or CANCEL
 * then turn interception off again.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.layers.AdventureLayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class AdventureTouchInterceptor extends RelativeLayout
{
    public final String TAG = getClass().getSimpleName();

    AdventureLayer layer;
    AdventureEmulator emulator;
    boolean enabled = false;
    /**
     * Set on DOWN from the layer's proximity test and cleared on UP, CANCEL or OUTSIDE;
     * enableIntercept depends on it.
     */
    boolean isEventCloseToAdv = false;

    public AdventureTouchInterceptor(Context context)
    {
        super(context);
    }

    public AdventureTouchInterceptor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AdventureTouchInterceptor(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public AdventureTouchInterceptor(Context context, AttributeSet attrs, int defStyle, int defaultStyle)
    {
        super(context, attrs, defStyle, defaultStyle);
    }

    /**
     * While enabled, the event goes to handleTouchEvent and returning true takes the gesture away
     * from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!enabled)
        {
            Log.d(getClass().getName(), "Skipped dispatchTouchEvent : " + ev.getAction());
            // pass event to next
            return super.onInterceptTouchEvent(ev);
        }

        handleTouchEvent(ev);

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnableIntercept()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isEventCloseToAdv = layer != null && layer.isCloseToAdv(ev);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    isEventCloseToAdv = false;
                    break;
            }

            return super.dispatchTouchEvent(ev);
        }
        return handleTouchEvent(ev);
    }

    /**
     * Without active interception, this offers the event to the children from the last-added one
     * down and returns whether any of them consumed it.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (!isEnableIntercept()) {
            for (int idx = getChildCount() - 1; idx >= 0; idx--) {
                if (getChildAt(idx).dispatchTouchEvent(ev)) {
                    return true;
                }
            }
            return false;
        }

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN :
                Log.d(getClass().getName(), "Handle event : DOWN");
                // set to default
                enabled = false;

                break;

            case MotionEvent.ACTION_MOVE :
                Log.d(getClass().getName(), "Handle event : MOVE");

                // Only a touch the layer validates as on the line seeks here, passing false; the
                // UP seek passes true.
                switch (layer.validateEvent(ev)) {
                    case Line:
                        Log.d(getClass().getName(), "move to dist : " + layer.getTouchDistance());
                        emulator.moveToDist(layer.getTouchDistance(), false);
                        break;
                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_UP :
                Log.d(getClass().getName(), "Handle event : UP");

                // On UP, seeking happens only when the event is on the line.
                switch (layer.validateEvent(ev)) {
                    case Line:
                        emulator.moveToDist(layer.getTouchDistance(), true);
                        break;
                    default:
                        break;
                }

                enabled = false;
                break;

            case MotionEvent.ACTION_CANCEL :
                Log.d(getClass().getName(), "Handle event : CANCEL");

                enabled = false;
                break;

            default:
                break;
        }

        return true;
    }

    public void setAdventure(AdventureLayer layer, AdventureEmulator emulator)
    {
        this.layer = layer;
        this.emulator = emulator;
    }

    /**
     * Returns whether the flag was set. The call is refused unless the current gesture's DOWN was
     * close to the adventure, and the mark is consumed, so a second call in the same gesture
     * fails.
     */
    public boolean enableIntercept(boolean value)
    {
        if (isEventCloseToAdv) {
            this.enabled = value;
            isEventCloseToAdv = false;
            return true;
        }
        return false;
    }

    /**
     * Also requires a layer, because handleTouchEvent calls into it.
     */
    public boolean isEnableIntercept()
    {
        return enabled && layer != null;
    }
}
