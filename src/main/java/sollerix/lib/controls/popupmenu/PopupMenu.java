/*
 * Builds a vertical popup menu whose visibility is toggled by a separate StateButton and whose
 * rows are PopupMenuItem views added through addMenu. A click on the button goes to buttonClicked,
 * which calls show or hide according to the state flag and swaps the button's arrow icon. A click
 * on a row goes to raiseClick, which closes the menu and then hands the row id to the listener.
 * Opening the menu also notifies the listener through onOpen. setButtonMenu must run before show,
 * because show uses the button without a null check.
 */
package sollerix.lib.controls.popupmenu;

import sollerix.lib.R;
import sollerix.lib.controls.StateButton;
import sollerix.lib.utils.ThemeColors;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PopupMenu extends LinearLayout {
    /**
     * Kept so addMenu can create items with the same context the menu was built with.
     */
    private Context context;
    private EventListener listener;
    /**
     * Read each time addMenu creates an item, so a change affects only items added afterwards.
     */
    private IconAlign iconAlign = IconAlign.Left;
    private StateButton btn;
    /**
     * True while the menu is shown; show sets it, hide clears it, and buttonClicked picks its
     * branch by it.
     */
    private boolean state;

    public PopupMenu(Context context) {
        super(context);
        init(context, null);
    }

    public PopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // Load attributes from XML
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PopupMenu);

            // Visits only the attributes present in the XML; IconAlign is the only one handled, so
            // a value of 1 gives Right.
            for (int i = 0; i < styledAttributes.getIndexCount(); i++) {

                int index = styledAttributes.getIndex(i);

                if (index == R.styleable.PopupMenu_IconAlign) {
                    iconAlign = IconAlign.fromInt(styledAttributes.getInt(index, 0));
                }
            }
            // The TypedArray comes from a shared pool and is returned only after the loop has read
            // it.
            styledAttributes.recycle();
        }

        int bgColor = ThemeColors.getColor(context,  R.color.nav_background);

        super.setBackgroundDrawable(new ColorDrawable(bgColor));
        super.setOrientation(LinearLayout.VERTICAL);

        // In the layout editor this returns before GONE, so the preview still shows the menu.
        if (super.isInEditMode()) return;

        super.setVisibility(GONE);
    }

    public IconAlign getIconAlign() {
        return iconAlign;
    }

    public void setIconAlign(IconAlign align) {
        iconAlign = align;
    }

    public void setButtonMenu(StateButton button) {
        btn = button;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClicked();
            }
        });
    }

    /**
     * There is no state check, so calling show twice fires onOpen twice.
     */
    public void show() {
        super.setVisibility(VISIBLE);
        btn.setImageResource(R.drawable.ic_popup_btn_down);
        state = true;
        raiseShow();
    }

    /**
     * Returns false when the menu is already hidden, and then changes nothing, not even the
     * button.
     */
    public boolean hide() {
        if (!state) return false;

        super.setVisibility(GONE);
        btn.setImageResource(R.drawable.ic_popup_btn_up);
        state = false;
        return true;
    }

    private void buttonClicked() {
        if (state) {
            hide();
        }
        else {
            show();
        }
    }

    public View addMenu(int id, int icon, int description) {
        return addMenu(id, icon, description, false);
    }

    public View addMenu(int id, int icon, int description, boolean noEvent) {
        var view = new PopupMenuItem(context, id, iconAlign, icon, description);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The boxed id is what setVisibility later matches with findViewWithTag.
        view.setTag(id);
        super.addView(view);

        // With noEvent true, a click on the item neither hides the menu nor reaches the listener.
        if (!noEvent) {
            // This resolves to PopupMenuItem's EventListener overload; items never call onOpen, so
            // it stays empty.
            view.setOnClickListener(new EventListener() {
                @Override
                public void onClick(int id) {
                    PopupMenu.this.raiseClick(id);
                }

                @Override
                public void onOpen() {

                }
            });
        }

        return view;
    }

    public void setVisibility(int id, boolean visible) {
        // The tag is compared with equals, so the boxed id matches; an unknown id leaves every
        // view unchanged.
        var view = super.findViewWithTag(id);
        if (view == null) return;

        view.setVisibility(visible ? VISIBLE : GONE);
    }

    private void raiseClick(int id) {
        // The menu closes before the listener runs, and it closes even when no listener is set.
        hide();
        if (listener == null) return;

        listener.onClick(id);
    }

    private void raiseShow() {
        if (listener == null) return;

        listener.onOpen();
    }

    public void setOnClickListener(EventListener listener) {
        this.listener = listener;
    }

    public interface EventListener {
        void onClick(int id);
        void onOpen();
    }

    public enum IconAlign {
        Left(0),
        Right(1);

        private final int value;

        IconAlign(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, 1 maps to Right, while an unknown value such as 7 falls back to Left, which
         * is also the XML default.
         */
        public static IconAlign fromInt(int value) {
            for (IconAlign status : IconAlign.values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return Left;
        }
    }
}
