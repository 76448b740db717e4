/*
 * Builds a toolbar that holds a spinner of maps and up to three icon buttons, and forwards what
 * the user picks to a MapToolbarListener. The constructor inflates the layout. When the layout has
 * a spinner, it wires the map adapter and restores the saved map. Callers queue buttons with
 * addButton and then call endInit once to bind them to the three slots. A map pick updates the
 * adapter before the listener is told the chosen map id.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.map.MapMenuAdapter;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class MapToolbar extends LinearLayout {
    protected final Context context;

    protected final Spinner spinner;
    private final Buttons buttons;

    /**
     * May be null. Both raise methods then skip the callback, but raiseMapChange still updates the
     * adapter.
     */
    protected final MapToolbarListener listener;

    public interface MapToolbarListener {
        void onMenuClick(int menuId);

        void onMapChange(String map);
    }

    public MapToolbar(Context context, MapToolbarListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        buttons = new Buttons();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout id comes from getResourceID, which a subclass may override, and the inflated
        // layout is attached to this view.
        View view = inflater.inflate(getResourceID(), this, true);

        // width
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.ALIGN_END, -1);
        view.setLayoutParams(params);

        spinner = view.findViewById(R.id.spinner);
        // A layout without the spinner returns here, so onCreate never runs and mapsAdapter stays
        // null.
        if (spinner == null)
            return;

        onCreate(context, listener);
    }

    protected int getResourceID() {
        return R.layout.map_toolbar;
    }

    protected void onCreate(Context context, MapToolbarListener listener) {
        mapsAdapter = new MapMenuAdapter(context);

        // spinner
        spinner.setAdapter(mapsAdapter);
        // Restores the map name saved in Preferences before the selection listener is attached.
        setSelected(Preferences.getMapName());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                raiseMapChange(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private static class Buttons extends ArrayList<Button> {
    }

    private static class Button {
        final int id;
        final int stringId;
        final int iconId;


        Button(int id, int res, int icon) {
            this.id = id;
            this.stringId = res;
            this.iconId = icon;
        }
    }

    /**
     * Only queues the button, and nothing shows until endInit runs. The order of calls decides
     * which of the three slots each button gets.
     */
    public void addButton(int id, int res, int icon) {
        buttons.add(new Button(id, res, icon));
    }

    public void endInit() {
        ImageView btn1 = (ImageView) super.findViewById(R.id.btn1);
        ImageView btn2 = (ImageView) super.findViewById(R.id.btn2);
        ImageView btn3 = (ImageView) super.findViewById(R.id.btn3);

        // start ends as the index of the last bound slot, or -1 when no buttons were added.
        int start = -1;
        ImageView buttonViews[] = new ImageView[]{btn1, btn2, btn3};
        for (int i = 0; i < buttons.size(); i++) {
            if (i >= 3)
                break;
            setButton(buttonViews[i], buttons.get(i));
            start = i;
        }

        // Hides the unused slots. With two buttons start is 1, so only btn3 is hidden; with none,
        // all three are hidden. Buttons past the third are never bound.
        for (int i = start + 1; i < 3; i++) {
            ImageView view = buttonViews[i];
            if (view == null)
                continue;
            view.setVisibility(View.GONE);
        }
    }

    private MapMenuAdapter mapsAdapter;

    /**
     * The adapter turns the map name into a list position, which the spinner then shows.
     */
    public void setSelected(String map) {
        int pos = mapsAdapter.setSelected(map);
        spinner.setSelection(pos);
    }

    private void setButton(ImageView view, final Button button) {
        // A slot missing from the layout is skipped.
        if (view == null)
            return;
        view.setImageResource(button.iconId);
        // stringId is a string resource, used here as the accessibility description of the icon.
        view.setContentDescription(context.getString(button.stringId));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseMenuClick(button.id);
            }
        });
        view.setVisibility(View.VISIBLE);
    }

    private void raiseMenuClick(int id) {
        if (listener == null)
            return;
        listener.onMenuClick(id);
    }

    private void raiseMapChange(int pos) {
        // The adapter selection is updated even when there is no listener, so it stays in step
        // with the spinner.
        mapsAdapter.setSelected(pos);

        if (listener == null)
            return;

        MapItem map = mapsAdapter.getMapItem(pos);
        listener.onMapChange(map.getMapId());
    }
}
