/*
 * Hosts a swappable bottom-sheet content object inside a non-draggable Material
 * BottomSheetBehavior and keeps the two in step. The content calls back through OnControlEvents to
 * move the sheet between hidden, half-expanded and expanded, and the sheet's settled states are
 * reported to an optional OnStateChangeListener as show or hide. load must run before getView,
 * hide or show, because those dereference the content directly. setTrackState debounces
 * track-status changes and hides or restores the sheet according to the content's remembered
 * previous view type.
 */
package sollerix.lib.controls;

import sollerix.lib.activities.ActivityMap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class TnBottomSheetBehavior implements IBottomSheet.OnControlEvents {
    private final ViewGroup root;
    private final BottomSheetBehavior bottomSheetBehavior;
    private View view;
    private IBottomSheet.TypeEnum type = IBottomSheet.TypeEnum.None;
    private IBottomSheet info;
    private OnStateChangeListener listener;
    /**
     * Its callback consumes every plain message; the handler exists to run the delayed runnables
     * posted by setTrackState on the main thread.
     */
    private final Handler trackStateHanler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            return true;
        }
    });

    public TnBottomSheetBehavior(final ViewGroup view) {
        root = view;
        bottomSheetBehavior = BottomSheetBehavior.from(view);
        // Dragging is off, so the sheet moves only through setHeight calls driven by the content.
        bottomSheetBehavior.setDraggable(false);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                onStateChange(newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // The sheet starts hidden until content is loaded and asks to be shown.
        setHeight(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void setHeight(int newHeight) {
        bottomSheetBehavior.setState(newHeight);
    }

    private void onStateChange(int newState) {
        // State changes before the first load are dropped, so the listener hears nothing until
        // content exists.
        if (info == null)
            return;

        // Expanded and half-expanded both count as shown; collapsed, dragging and settling states
        // raise nothing.
        if (newState == BottomSheetBehavior.STATE_EXPANDED)
            raiseEvent(true);
        else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED)
            raiseEvent(true);
        else if (newState == BottomSheetBehavior.STATE_HIDDEN)
            raiseEvent(false);
    }

    private void raiseEvent(boolean show) {
        if (listener == null)
            return;

        if (show)
            listener.onShow();
        else
            listener.onHide();
    }

    public View getView() {
        return info.getView();
    }

    public void load(IBottomSheet info) {
        // Hiding first means every load starts from the hidden state.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // For the same content type the current object is reset and kept, and the passed object is
        // discarded.
        if (type == info.getType())
            this.info.reset();
        else {
            type = info.getType();
            this.info = info;
            view = info.getView();
            this.info.setListener(this);
        }

        // Root holds only the current content view, so earlier children are removed before it is
        // added.
        root.removeAllViews();
        root.addView(view);
    }

    public void hide() {
        info.hide();
    }

    public IBottomSheet.ViewEnum getState() {
        if (info == null)
            return IBottomSheet.ViewEnum.Hidden;
        else
            return info.getViewType();
    }

    public IBottomSheet.TypeEnum getType() {
        if (info == null)
            return IBottomSheet.TypeEnum.None;
        else
            return info.getType();
    }

    public void show() {
        info.expand();
    }

    @Override
    public void onHide() {
        setHeight(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onCollapsed() {
        // The content's collapsed state maps to the half-expanded sheet state, not the sheet's own
        // collapsed state.
        setHeight(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    @Override
    public void onExpanded() {
        setHeight(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onValidate() {
        root.requestLayout();
        root.invalidate();
    }

    public interface OnStateChangeListener {
        void onHide();

        void onShow();
    }

    public void setOnStateChange(OnStateChangeListener listener) {
        this.listener = listener;
    }

    //--------------------------------------------------------
    // Bottom sheet visibility for track state

    public void setTrackState(final ActivityMap.TrackStatus status) {
        // Debounce: each call cancels the pending one, so only the last status within 500 ms
        // applies; calls at 0 ms and 300 ms run only the second, at 800 ms.
        trackStateHanler.removeCallbacksAndMessages(null);
        trackStateHanler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTrackStateInner(status);
            }
        }, 500);
    }

    public void setTrackStateInner(final ActivityMap.TrackStatus status) {
        if (info == null)
            return;

        if (status == ActivityMap.TrackStatus.None) {
            // Returning to no tracking restores the view type saved earlier; a saved Hidden leaves
            // the sheet as it is.
            final IBottomSheet.ViewEnum viewEnum = info.getPreviousViewType();
            if (viewEnum == IBottomSheet.ViewEnum.Collapsed)
                info.collapse();

            if (viewEnum == IBottomSheet.ViewEnum.Expanded)
                info.expand();

        } else if (status == ActivityMap.TrackStatus.AdventureSimulation) {
            final IBottomSheet.ViewEnum viewEnum = info.getViewType();
            // An already hidden sheet returns early, so a previously saved view type is not
            // overwritten with Hidden.
            if (viewEnum == IBottomSheet.ViewEnum.Hidden)
                return;

            info.setPreviousViewType(info.getViewType());
            info.hide();

        } else {
            // Any other status clears the saved view type, so a later None status will not reopen
            // the sheet.
            info.setPreviousViewType(IBottomSheet.ViewEnum.Hidden);
            info.hide();
        }

    }
}
