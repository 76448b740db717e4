/*
 * List adapter for choosing among route alternatives. Each row shows the route type's icon, name
 * and colour, the route length and the travel time. Rows come from the Routes list passed in, and
 * each row's id is simply its position.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteSelectAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Routes items;
    private String timeFormat;

    public RouteSelectAdapter(Context ctx, Routes routes)
    {
        inflater = LayoutInflater.from(ctx);
        items = routes;
        // A format string that takes minutes and then seconds, used by getTime.
        timeFormat = ctx.getString(R.string.label_ascent_time);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Route item = items.get(position);
        Holder holder = null;
        if (convertView != null)
        {
            holder = (Holder) convertView.getTag();
            // A recycled view is kept only when its tag holds a Holder built for this same
            // position; otherwise a new row is inflated.
            if (holder == null || holder.id != position)
                convertView = null;
        }

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_route, null);
            holder = new Holder();
            holder.id = position;
            holder.type = (ImageView) convertView.findViewById(R.id.imgType);
            holder.name = (TextView) convertView.findViewById(R.id.txtName);
            holder.length = (TextView) convertView.findViewById(R.id.txtLength);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
        }

        holder.type.setBackgroundResource(item.getRouteType().getImageId());
        holder.name.setText(item.getRouteType().getTextId());
        holder.name.setTextColor(item.getRouteType().getColor());
        holder.length.setText(TrackingData.getDistanceStringK(item.getLength()));
        holder.time.setText(getTime(item.getTime()));
        return convertView;
    }

    private String getTime(long seconds)
    {
        // For example, 3725 seconds gives 62 minutes and 5 seconds, because minutes are never
        // split into hours.
        int sec = (int) (seconds % 60);
        int min = (int) (seconds / 60);
        return String.format(timeFormat, min, sec);
    }

    private class Holder
    {
        int id;
        ImageView type;
        TextView name;
        TextView length;
        TextView time;
    }
}
