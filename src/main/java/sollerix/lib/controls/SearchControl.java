/*
 * Inflates a small search status panel with a message label and a stop button, and reports a stop
 * press to a single listener set through setOnStopListener. Every constructor runs the same
 * inflation, and setText changes the message.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Лейаут для отображения информации о поиске
 */
public class SearchControl extends FrameLayout {

    /**
     * Only one listener is kept; a later call replaces it.
     */
    private OnStopListener listener;
    private TextView msg;

    public SearchControl(Context context) {
        super(context);
        init(context);
    }

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.control_search, this);

        this.msg = view.findViewById(R.id.lblMessage);

        view.findViewById(R.id.btnStopSearch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseStop();
            }
        });
    }

    public void setText(String value) {
        this.msg.setText(value);
    }

    private void raiseStop() {
        // With no listener set, the press is dropped.
        if (listener == null) {
            return;
        }
        // Handler() binds to the looper of the thread delivering the click, and onStop fires 250
        // ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onStop();
            }
        }, 250);
    }

    public void setOnStopListener(OnStopListener list) {
        this.listener = list;
    }

    /* Интерфейс OnStopListener */

    public interface OnStopListener {
        void onStop();
    }
}
