/*
 * A bottom-sheet control that shows an info layout with a close button and tracks whether it is
 * hidden, collapsed or expanded. Callers drive it through hide, collapse and expand. Each of these
 * changes the state only when it differs from the current one, then passes the change to the
 * registered listener. It reports itself as the SkuInfo sheet type.
 */
package sollerix.topoguide.greece.controls;

import sollerix.lib.controls.IBottomSheet;
import sollerix.topoguide.greece.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class AppInfoBottomControl extends LinearLayout implements IBottomSheet {

    /**
     * Starts as Hidden, so a hide() before any collapse() or expand() does nothing and raises no
     * event.
     */
    private ViewEnum viewType;
    /**
     * The state transitions here never change it; only setPreviousViewType writes it, so it holds
     * whatever the caller last stored.
     */
    private ViewEnum previousViewType;
    private OnControlEvents listener;
    private View root;

    public AppInfoBottomControl(Context context) {
        super(context);
        viewType = ViewEnum.Hidden;
        previousViewType = ViewEnum.Hidden;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent attaches the layout to the control and returns the control
        // itself, so root and getView() both refer to this view.
        root = inflater.inflate(R.layout.dialog_store_bottom_info, this);
        View button = root.findViewById(R.id.imgClose);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void reset() {
    }

    @Override
    public void hide() {
        // Repeated calls are ignored, so calling hide() twice raises onHide only once.
        if (viewType == ViewEnum.Hidden) {
            return;
        }
        viewType = ViewEnum.Hidden;
        onHide();
    }

    @Override
    public void collapse() {
        if (viewType == ViewEnum.Collapsed) {
            return;
        }
        viewType = ViewEnum.Collapsed;
        onCollapsed();
    }

    @Override
    public void expand() {
        if (viewType == ViewEnum.Expanded) {
            return;
        }
        viewType = ViewEnum.Expanded;
        onExpanded();
    }

    public void onHide() {
        // The field is read once so the null check and the call use the same listener; with no
        // listener set the change is silent.
        OnControlEvents listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onHide();
    }

    public void onCollapsed() {
        OnControlEvents listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onCollapsed();
    }

    public void onExpanded() {
        OnControlEvents listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onExpanded();
    }

    @Override
    public TypeEnum getType() {
        return TypeEnum.SkuInfo;
    }

    @Override
    public ViewEnum getViewType() {
        return viewType;
    }

    @Override
    public ViewEnum getPreviousViewType() {
        return previousViewType;
    }

    @Override
    public void setPreviousViewType(ViewEnum viewType) {
        this.previousViewType = viewType;
    }

    @Override
    public void setListener(OnControlEvents listener) {
        this.listener = listener;
    }
}
