/*
 * Preference that lists the routing sources available to this app as a single-choice dialog and
 * saves the choice. init gathers sources that are global or belong to one of the app's map regions
 * into parallel arrays of id strings and display names. The dialog marks the stored source. A tap
 * records the index and closes the dialog as if confirmed, so onDialogClosed parses the id back
 * into a source, saves it to Preferences and notifies change listeners.
 */
package sollerix.lib.routing;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.settings.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class RouteSelector extends ListPreference
{
    private Context context;
    /**
     * The currently stored source. It decides which row's radio button is checked and is updated
     * after each confirmed choice.
     */
    private Route.RouteSource source;
    /**
     * Source ids as strings, index-aligned with valuesInfo.
     */
    private String[] values;
    private String[] valuesInfo;
    /**
     * Index of the tapped row, which onDialogClosed reads.
     */
    private int selectedIndex;

    public RouteSelector(Context context)
    {
        super(context);
        init(context);
    }

    public RouteSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RouteSelector(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RouteSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        this.source = Preferences.instance().getRouteSource();

        ArrayList<Route.RouteSource> list = new ArrayList<>();
        for (Route.RouteSource src : Route.RouteSource.values())
        {
            // Global sources are always offered; regional ones appear only when the app lists
            // their region.
            if (src.getRegion() == MapRegion.Global)
                list.add(src);
            else
            {
                for (MapRegion ri : AppBase.instance().getMapRegions())
                {
                    if (src.getRegion() == ri)
                        list.add(src);
                }
            }
        }

        values = new String[list.size()];
        valuesInfo = new String[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            Route.RouteSource src = list.get(i);
            values[i] = Integer.toString(src.getId());
            valuesInfo[i] = src.getName();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // Entries are set here, just before the dialog is built, from the arrays that init
        // computed.
        super.setEntries(valuesInfo);
        super.setEntryValues(values);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_prefs_route_source, values)
        {
            class ViewHolder
            {
                TextView title;
                RadioButton chk;
            }

            ViewHolder holder;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null)
                {
                    convertView = vi.inflate(R.layout.list_item_prefs_route_source, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                    holder.chk = (RadioButton) convertView.findViewById(R.id.chkMapFolder);
                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder) convertView.getTag();

                holder.title.setText(valuesInfo[position]);
                // The checked row is the one whose id matches the stored source, not the list's
                // initial checked index.
                holder.chk.setChecked(Integer.toString(source.getId()).equalsIgnoreCase(values[position]));
                return convertView;
            }
        };

        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectedIndex = which;
                // Reporting a positive-button click makes the dialog close with positiveResult
                // true, which onDialogClosed needs before it applies the choice.
                RouteSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // The confirm button is removed, so a tap alone commits the choice.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && selectedIndex >= 0 && values != null)
        {
            String value = values[selectedIndex].toString();
            {
                int nVal = 0;
                try
                {
                    // An unparsable id leaves nVal at 0 for the lookup.
                    nVal = Integer.parseInt(value);
                }
                catch (Exception ex)
                {
                }

                source = Route.RouteSource.fromInt(nVal);
                Preferences.instance().setRouteSource(source);
                // Listeners receive the id string, not the source.
                super.callChangeListener(value);
            }
        }
    }
}
