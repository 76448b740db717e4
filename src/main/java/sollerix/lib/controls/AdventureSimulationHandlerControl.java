/*
 * Image view that keeps half its width as an offset, recomputed on every size change; for example,
 * a 40 px wide view gives an offset of 20.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdventureSimulationHandlerControl extends ImageView
{
    /**
     * Stays 0 until the first layout pass gives the view a size.
     */
    private int offset;

    public AdventureSimulationHandlerControl(Context context) {
        super(context);
    }

    public AdventureSimulationHandlerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdventureSimulationHandlerControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdventureSimulationHandlerControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        offset = w / 2;
    }

    public int getOffset()
    {
        return offset;
    }
}
