/*
 * Shows a message with a positive and a negative button inside a view that starts hidden. Each of
 * the four constructors runs init, which inflates the layout and wires both buttons. A click
 * notifies the optional OnButtonClickListener and then hides the view, so show must be called
 * again for the next message.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageControl extends LinearLayout {
    private TextView txt;
    private Button btnNegative, btnPositive;
    private MessageControl.OnButtonClickListener listener;

    public MessageControl(Context context) {
        super(context);
        init(context);
    }

    public MessageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MessageControl(Context context, AttributeSet attrs, int defStyle, int defStyles) {
        super(context, attrs, defStyle, defStyles);
        init(context);
    }

    /**
     * The inflated layout must provide txt, btnNegative and btnPositive, because the buttons are
     * used without a null check.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.control_message, this);

        txt = view.findViewById(R.id.txt);

        btnNegative = view.findViewById(R.id.btnNegative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseOnNegative();
            }
        });
        btnPositive = view.findViewById(R.id.btnPositive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseOnPositive();
            }
        });

        // The view starts GONE, and nothing is visible until show is called.
        hide();
    }

    /**
     * Takes a string resource id, as do setPositive and setNegative.
     */
    public void setMessage(int res) {
        txt.setText(res);
    }

    public void setPositive(int res) {
        btnPositive.setText(res);
    }

    public void setNegative(int res) {
        btnNegative.setText(res);
    }

    public void show() {
        super.setVisibility(VISIBLE);
    }

    public void hide() {
        super.setVisibility(GONE);
    }

    /**
     * The listener runs before hide, so a show call made inside the callback is undone right after
     * it.
     */
    private void raiseOnPositive() {

        if (listener != null)
            listener.onPositive();
        hide();
    }

    private void raiseOnNegative() {
        if (listener != null)
            listener.onNegative();
        hide();
    }


    public interface OnButtonClickListener {
        void onPositive();

        void onNegative();
    }

    /**
     * Passing null removes the listener, and clicks then only hide the view.
     */
    public void setOnButtonClickListener(MessageControl.OnButtonClickListener listener) {
        this.listener = listener;
    }
}
