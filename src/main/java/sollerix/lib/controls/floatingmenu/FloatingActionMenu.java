/*
 * Holds the main view and the sub items. It shows them by adding them to the main view's parent
 * and hides them by removing them again. open places each item with top-left margins around the
 * main view's centre, so the main view must be laid out and its parent must accept FrameLayout
 * params. close animates the items back to the centre and removes each one when its animation
 * ends. The open flag and the state listener change at once, before any animation ends.
 */
package sollerix.lib.controls.floatingmenu;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Fan of sub buttons around a main button. A tap on the main button opens or closes it; the sub
 * buttons are spread from startAngle to endAngle (degrees, 0 is right, 90 is down) at radius
 * pixels from the main button's centre, on the view the main button sits on.
 */
public class FloatingActionMenu {

    private static final long DURATION = 300;

    private final View mainActionView;
    private final int startAngle;
    private final int endAngle;
    private final int radius;
    /**
     * The Builder's own list, not a copy, so items added to the Builder after build also appear in
     * this menu.
     */
    private final ArrayList<View> subActionItems;
    private MenuStateChangeListener stateChangeListener;
    private boolean open;

    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    private FloatingActionMenu(View mainActionView, int startAngle, int endAngle, int radius, ArrayList<View> subActionItems) {
        this.mainActionView = mainActionView;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.subActionItems = subActionItems;
        // Replaces any click listener already on the main view; each tap toggles with animation.
        mainActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(true);
            }
        });
    }

    public void toggle(boolean animated) {
        if (open)
            close(animated);
        else
            open(animated);
    }

    public void open(boolean animated) {
        // Items are added to this parent, so the main view must already be attached when the menu
        // opens.
        ViewGroup parent = (ViewGroup) mainActionView.getParent();
        // Centre in the parent's coordinates, from the main view's last layout; before layout it
        // is 0, 0.
        float centerX = mainActionView.getLeft() + mainActionView.getWidth() / 2f;
        float centerY = mainActionView.getTop() + mainActionView.getHeight() / 2f;
        // A full circle spreads the items over n gaps, an arc over n - 1 so both ends are used.
        int span = (endAngle - startAngle + 360) % 360;
        int count = subActionItems.size();
        // Example with the defaults 180 to 270 and 3 items: span 90, gaps 2, angles 180, 225 and
        // 270, i.e. left, up-left and straight up. 0 to 360 with 4 items gives span 360 and angles
        // 0, 90, 180, 270. 300 to 60 wraps to a span of 120, and a single item sits at startAngle.
        int gaps = (span == 0) ? count : Math.max(count - 1, 1);
        if (span == 0)
            span = 360;

        for (int i = 0; i < count; i++) {
            View item = subActionItems.get(i);
            double angle = Math.toRadians(startAngle + span * i / (double) gaps);
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            ViewGroup.LayoutParams size = item.getLayoutParams();
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            item.measure(unspecified, unspecified);
            // Each item needs layout params before open. A fixed size wins; MATCH_PARENT or
            // WRAP_CONTENT, both negative, fall back to the measured size.
            int itemWidth = size.width >= 0 ? size.width : item.getMeasuredWidth();
            int itemHeight = size.height >= 0 ? size.height : item.getMeasuredHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.width, size.height, Gravity.TOP | Gravity.LEFT);
            // The margins put the item's centre on the circle point: centre 500, 800, radius 300,
            // angle 180 and a 100 px item give x 200 and a left margin of 150.
            params.setMargins((int) (x - itemWidth / 2f), (int) (y - itemHeight / 2f), 0, 0);
            // An item still attached, e.g. while closing, is taken from its old parent first,
            // since addView refuses a view that has a parent.
            if (item.getParent() != null)
                ((ViewGroup) item.getParent()).removeView(item);
            parent.addView(item, params);
            // A cancelled animation skips its end action, so a close still running cannot remove
            // the item just added.
            item.animate().cancel();
            if (animated) {
                // Animated items start invisible at the main view's centre and move out to their
                // place.
                item.setTranslationX(centerX - x);
                item.setTranslationY(centerY - y);
                item.setAlpha(0);
                item.animate().translationX(0).translationY(0).alpha(1).setDuration(DURATION);
            } else {
                item.setTranslationX(0);
                item.setTranslationY(0);
                item.setAlpha(1);
            }
        }
        open = true;
        if (stateChangeListener != null)
            stateChangeListener.onMenuOpened(this);
    }

    public void close(boolean animated) {
        float centerX = mainActionView.getLeft() + mainActionView.getWidth() / 2f;
        float centerY = mainActionView.getTop() + mainActionView.getHeight() / 2f;
        // Items never shown, or already removed, are skipped.
        for (final View item : subActionItems) {
            if (item.getParent() == null)
                continue;
            if (animated) {
                // Moves the item's centre back onto the main view's centre while fading it out;
                // the item stays in its parent until the animation ends.
                item.animate().translationX(centerX - (item.getLeft() + item.getWidth() / 2f))
                        .translationY(centerY - (item.getTop() + item.getHeight() / 2f))
                        .alpha(0).setDuration(DURATION)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The parent may be gone by the time the animation ends, so it is
                                // checked again.
                                if (item.getParent() != null)
                                    ((ViewGroup) item.getParent()).removeView(item);
                            }
                        });
            } else {
                ((ViewGroup) item.getParent()).removeView(item);
            }
        }
        open = false;
        if (stateChangeListener != null)
            stateChangeListener.onMenuClosed(this);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Shows the main button again; hide() takes it off the screen.
     */
    public void show() {
        mainActionView.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding does not close an open menu, so its items stay on screen.
     */
    public void hide() {
        mainActionView.setVisibility(View.GONE);
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public static class Builder {
        private final ArrayList<View> subActionItems = new ArrayList<>();
        private int startAngle = 180;
        private int endAngle = 270;
        private int radius;
        private View actionView;

        public Builder(android.content.Context context) {
            // Default radius of 100 dp in pixels, e.g. 300 at density 3; setRadius takes pixels.
            radius = (int) (100 * context.getResources().getDisplayMetrics().density);
        }

        public Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder attachTo(View actionView) {
            this.actionView = actionView;
            return this;
        }

        /**
         * Unlike the other setters it returns nothing, so it cannot be chained.
         */
        public void addSubActionView(View view) {
            subActionItems.add(view);
        }

        /**
         * attachTo must be called first; with no action view, the menu constructor throws when it
         * sets the click listener.
         */
        public FloatingActionMenu build() {
            return new FloatingActionMenu(actionView, startAngle, endAngle, radius, subActionItems);
        }
    }
}
