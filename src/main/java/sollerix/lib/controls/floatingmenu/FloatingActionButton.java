/*
 * Created only through its Builder. build makes the button and adds it straight to the activity's
 * content view, with a gravity taken from the chosen position. The context must therefore be an
 * Activity, and the layout params given to the Builder receive that gravity. The button is a
 * clickable background that can hold one content view.
 */
package sollerix.lib.controls.floatingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Round main button of a floating menu. It places itself on the activity's content view at one of
 * eight edge positions.
 */
public class FloatingActionButton extends FrameLayout {

    public static final int POSITION_TOP_CENTER = 1;
    public static final int POSITION_TOP_LEFT = 2;
    public static final int POSITION_LEFT_CENTER = 3;
    public static final int POSITION_BOTTOM_LEFT = 4;
    public static final int POSITION_BOTTOM_CENTER = 5;
    public static final int POSITION_BOTTOM_RIGHT = 6;
    public static final int POSITION_RIGHT_CENTER = 7;
    public static final int POSITION_TOP_RIGHT = 8;

    /**
     * Indexed by the POSITION_ constants, with index 0 as NO_GRAVITY; e.g. POSITION_BOTTOM_RIGHT,
     * 6, gives BOTTOM | RIGHT. A position outside 0 to 8 throws ArrayIndexOutOfBoundsException
     * here.
     */
    private static final int[] GRAVITIES = {Gravity.NO_GRAVITY,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.LEFT | Gravity.CENTER_VERTICAL,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT,
            Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.RIGHT};

    private FloatingActionButton(Context context, FrameLayout.LayoutParams params, int background, int position,
                                 View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        setBackgroundResource(background);
        setClickable(true);
        if (contentView != null)
            addView(contentView, contentParams);
        // The params object is changed in place and kept by the button, so one object shared by
        // two buttons gives both the last gravity set.
        params.gravity = GRAVITIES[position];
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(this, params);
    }

    public static class Builder {
        private final Context context;
        private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        /**
         * 0 until set; a background resource of 0 means no background.
         */
        private int background;
        /**
         * Bottom right unless setPosition says otherwise.
         */
        private int position = POSITION_BOTTOM_RIGHT;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams params) {
            this.params = params;
            return this;
        }

        public Builder setBackgroundDrawable(int background) {
            this.background = background;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        public FloatingActionButton build() {
            return new FloatingActionButton(context, params, background, position, contentView, contentParams);
        }
    }
}
