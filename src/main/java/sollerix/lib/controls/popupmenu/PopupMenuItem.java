/*
 * Builds one menu row by inflating a left-icon or right-icon layout into itself and filling in its
 * image and text. A tap on the row is passed on as the row's id through a PopupMenu.EventListener,
 * which PopupMenu sets in addMenu.
 */
package sollerix.lib.controls.popupmenu;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupMenuItem extends FrameLayout {
    private PopupMenu.EventListener listener;
    private int id;

    public PopupMenuItem(Context context, int id, PopupMenu.IconAlign iconAlign, int icon, int description) {
        super(context);
        this.id = id;
        init(context, iconAlign, icon, description);
    }

    private void init(Context context, PopupMenu.IconAlign iconAlign, int icon, int description) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is true, inflate returns this item itself, so the layout params and
        // click handler below apply to the item.
        View view = inflater.inflate(iconAlign == PopupMenu.IconAlign.Left ? R.layout.popup_menu_left : R.layout.popup_menu_right, this, true);
        // addMenu then replaces these params with full-width ones.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        ImageView img = view.findViewById(R.id.imgPopupMenu);
        img.setImageResource(icon);

        TextView txt = view.findViewById(R.id.txtPopupMenu);
        txt.setText(description);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenuItem.this.raiseClick();
            }
        });
    }

    private void raiseClick() {
        if (listener == null) return;

        listener.onClick(id);
    }

    /**
     * This overloads, not overrides, View's setOnClickListener; the View-level handler set in init
     * stays in place.
     */
    public void setOnClickListener(PopupMenu.EventListener listener) {
        this.listener = listener;
    }
}
