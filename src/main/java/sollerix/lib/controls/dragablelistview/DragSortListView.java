/*
 * Keeps the drag in dragFrom and dragTo, both list positions that include headers, with
 * INVALID_POSITION meaning no drag. While a drag runs, onInterceptTouchEvent takes all events from
 * the rows. onTouchEvent then turns moves into drag calls and the lift into at most one drop. The
 * picked-up row is a bitmap snapshot drawn over the list in dispatchDraw at the finger's height.
 * Every position given to the listener has the header count subtracted.
 */
package sollerix.lib.controls.dragablelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows can be reordered: a long press picks a row up, the row follows the finger and is
 * dropped where the finger is lifted. A fast horizontal fling over a row removes it. The events go
 * to the DragSortListener, by default the adapter when it implements the interface.
 */
public class DragSortListView extends ListView {

    public interface DragSortListener {
        void drag(int from, int to);

        void drop(int from, int to);

        void remove(int which);
    }

    private DragSortListener listener;
    private GestureDetector detector;
    private final Paint paint = new Paint();
    private Bitmap dragBitmap;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    /**
     * Last touch y, updated on both touch paths; startDrag reads it as the press point when the
     * long press fires.
     */
    private float dragY;
    /**
     * Gap from the row's top to the finger at pickup, so the snapshot keeps the same offset under
     * the finger.
     */
    private int grabOffset;

    public DragSortListView(Context context) {
        super(context);
        init(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 180 of 255 makes the dragged snapshot partly see-through.
        paint.setAlpha(180);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling is ignored while a drag runs, without a listener, or without its down
                // event.
                if (e1 == null || listener == null || dragFrom != INVALID_POSITION)
                    return false;
                // Only a mostly horizontal fling over at least a third of the width removes a row.
                if (Math.abs(velocityX) < 2 * Math.abs(velocityY) || Math.abs(e2.getX() - e1.getX()) < getWidth() / 3f)
                    return false;
                // The removed row is the one under the fling's start, not its end.
                int position = pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == INVALID_POSITION)
                    return false;
                listener.remove(position - getHeaderViewsCount());
                return true;
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    public void setDragSortListener(DragSortListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that implements the interface replaces any listener set before; to use
        // another listener, set it after setAdapter.
        if (adapter instanceof DragSortListener)
            listener = (DragSortListener) adapter;
    }

    private boolean startDrag(View view, int position) {
        // Returning false leaves the long press unhandled, so no drag starts without a listener or
        // on a row that has no size.
        if (listener == null || view.getWidth() == 0 || view.getHeight() == 0)
            return false;
        // The snapshot is taken once, so later changes to the row do not show while dragging.
        dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragBitmap));
        // Example: finger at 230 on a row whose top is 200 gives 30, and the snapshot's top is
        // drawn at dragY - 30.
        grabOffset = (int) dragY - view.getTop();
        dragFrom = dragTo = position;
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        dragY = ev.getY();
        // During a drag every event is kept from the child rows and handled in onTouchEvent.
        if (dragFrom != INVALID_POSITION)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragY = ev.getY();
        // When not dragging, a fling takes precedence over normal list handling; the long press
        // that can start a drag comes from that normal handling.
        if (dragFrom == INVALID_POSITION) {
            if (detector.onTouchEvent(ev))
                return true;
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The row is looked up at mid-width, so the finger's x does not matter. Where no
                // row is under that y, nothing moves.
                int position = pointToPosition(getWidth() / 2, (int) ev.getY());
                if (position != INVALID_POSITION && position != dragTo) {
                    // Each call starts from the previous target: moving from row 2 over 3 to 4
                    // gives drag(2, 3) then drag(3, 4), both less the header count.
                    listener.drag(dragTo - getHeaderViewsCount(), position - getHeaderViewsCount());
                    dragTo = position;
                }
                // Near the top or bottom edge the list scrolls so rows out of sight can be reached.
                int edge = getHeight() / 8;
                // Example: a height of 800 gives an edge band of 100 px and scroll steps of 50 px
                // over 50 ms.
                if (ev.getY() < edge)
                    smoothScrollBy(-edge / 2, 50);
                else if (ev.getY() > getHeight() - edge)
                    smoothScrollBy(edge / 2, 50);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // drop gets the whole move from the first row to the last target. Nothing is
                // dropped when the row ends where it began.
                if (dragTo != INVALID_POSITION && dragTo != dragFrom)
                    listener.drop(dragFrom - getHeaderViewsCount(), dragTo - getHeaderViewsCount());
                stopDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without a drop; drag calls already made are
                // not undone.
                stopDrag();
                break;
        }
        return true;
    }

    private void stopDrag() {
        dragFrom = dragTo = INVALID_POSITION;
        dragBitmap = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the rows so the snapshot lies on top of them.
        if (dragBitmap != null)
            canvas.drawBitmap(dragBitmap, 0, dragY - grabOffset, paint);
    }
}
