/*
 * Builds the small round views of a floating menu. A Builder collects layout params, a background
 * and an optional content view, and build() hands them to the private constructor, which applies
 * them in one step. The Builder starts with wrap-content params, so a button built with no setter
 * calls has no content and is sized by its children.
 */
package sollerix.lib.controls.floatingmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Small round button shown around the main button while a floating menu is open.
 */
public class SubActionButton extends FrameLayout {

    /**
     * Private, so instances come only from Builder.build(). A null background or a null content
     * view is left out.
     */
    private SubActionButton(Context context, FrameLayout.LayoutParams params, Drawable background,
                            View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        setLayoutParams(params);
        // Each button gets its own copy, so pressed states do not show on all of them.
        if (background != null)
            setBackground(background.getConstantState().newDrawable());
        // Makes the frame itself take clicks and touch events, also when its content view does
        // not.
        setClickable(true);
        if (contentView != null)
            addView(contentView, contentParams);
    }

    public static class Builder {
        private final Context context;
        private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        private Drawable background;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams params) {
            this.params = params;
            return this;
        }

        public Builder setBackgroundDrawable(Drawable background) {
            this.background = background;
            return this;
        }

        /**
         * The content view and its params are stored together. The content view is added with
         * these params only when it is not null.
         */
        public Builder setContentView(View contentView, FrameLayout.LayoutParams contentParams) {
            this.contentView = contentView;
            this.contentParams = contentParams;
            return this;
        }

        /**
         * Each call makes a new button from the current settings, so one Builder can be called
         * again to make more buttons.
         */
        public SubActionButton build() {
            return new SubActionButton(context, params, background, contentView, contentParams);
        }
    }
}
