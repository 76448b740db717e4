/*
 * List adapter for a route's turn-by-turn steps. Outside navigation it shows every step. In
 * navigation with an active step above zero, the steps before the active one are hidden and each
 * position is shifted by activeStep, and getCount, getItem, getItemId, getItemDisplayedAt and
 * getView all apply that same offset. Each row shows the instruction (prefixed with the distance
 * when it is positive), the step image, and the total distance of all later steps. The active step
 * is drawn bold in a highlight colour, with its distance to the turn and its navigation text.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RouteStepsAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Items items;
    private boolean inNavigation;
    /**
     * A value of -1 or 0 means no offset. With 10 steps and activeStep 3 in navigation, the list
     * shows 7 rows, and row 0 is step 3.
     */
    private int activeStep = -1;

    public RouteStepsAdapter(Context ctx)
    {
        this(ctx, null);
    }

    public RouteStepsAdapter(Context ctx, Route route)
    {
        inflater = LayoutInflater.from(ctx);
        items = new Items(route == null ? new Route.Step[0] : route.getSteps());
    }

    public boolean isInNavigation()
    {
        return inNavigation;
    }

    public void setInNavigation(boolean value)
    {
        inNavigation = value;
        // Rows are refreshed because both the offset and the highlighting depend on this flag.
        notifyDataSetChanged();
    }

    public int getActiveStep()
    {
        return activeStep;
    }

    public void setActiveStep(int activeStep)
    {
        // Unlike setInNavigation, this does not refresh the list; rows change only on a later
        // notify.
        this.activeStep = activeStep;
    }

    @Override
    public int getCount()
    {
        if (inNavigation && activeStep > 0)
            return items.size() - activeStep;
        return items.size();
    }

    public int getItemDisplayedAt(int position)
    {
        if (inNavigation && activeStep > 0)
            position += activeStep;

        return position;
    }

    @Override
    public Route.Step getItem(int position)
    {
        if (inNavigation && activeStep > 0)
            return items.get(position + activeStep);

        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        if (inNavigation && activeStep > 0)
            return position + activeStep;

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // From here on, position is an index into items, not a row index.
        if (inNavigation && activeStep > 0)
            position += activeStep;

        Route.Step item = items.get(position);

        Holder holder = null;

        if (convertView != null)
        {
            holder = (Holder) convertView.getTag();
            // A recycled row is reused only when it was built for this same step index.
            if (holder.id != position)
            {
                convertView = null;
                holder = null;
            }
        }

        if (convertView == null)
        {
            holder = new Holder();
            holder.id = position;
            convertView = inflater.inflate(R.layout.list_item_route_step, null);
            holder.img = (ImageView) convertView.findViewById(R.id.imgType);
            holder.num = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.txt = (TextView) convertView.findViewById(R.id.txtName);
            convertView.setTag(holder);
        }

        double dist = item.getDistance();
        String instruction = item.instruction;
        // Compares against the shifted index, so activeStep 0 still highlights the first step
        // during navigation.
        if (inNavigation && activeStep == position)
        {
            dist = item.getDistToTurn();
            instruction = item.getNavText();
            holder.txt.setTypeface(null, Typeface.BOLD);
            holder.txt.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.button_pressed_light));
        }
        else
        {
            holder.txt.setTypeface(null, Typeface.NORMAL);
            holder.txt.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.white));
        }

        if (dist > 0)
        {
            String distStr = TrackingData.getDistanceString(dist, true);
            // For example, "Turn left" with a positive distance becomes the at_meters text, then
            // the distance, then "turn left".
            instruction = convertView.getContext().getString(R.string.at_meters) + " " + distStr + " " + lowerFirstLetter(instruction);
        }
        holder.txt.setText(instruction);
        item.updateImage(convertView.getContext());
        holder.img.setImageDrawable(item.getImage());

        // remaining distance after this step
        dist = 0;
        // Adds up only the steps after this one, so the last step shows "---".
        for (int i = position + 1; i < items.size(); i++)
        {
            dist += items.get(i).getDistance();
        }
        if (dist <= 0)
            holder.num.setText("---");
        else
            holder.num.setText(TrackingData.getDistanceString(dist, true));

        return convertView;
    }

    private String lowerFirstLetter(String instruction)
    {
        if (instruction == null || instruction.length() == 0)
            return instruction;
        if (instruction.length() == 1)
            return instruction.toLowerCase(Locale.getDefault());

        // Only the first character is lowered, using the default locale.
        return String.valueOf(instruction.charAt(0)).toLowerCase(Locale.getDefault()) + instruction.substring(1);
    }

    public Route.Step[] getSteps()
    {
        return items.toArray(new Route.Step[0]);
    }

    private class Holder
    {
        int id;
        ImageView img;
        TextView num;
        TextView txt;
    }

    private class Items extends ArrayList<Route.Step>
    {
        /**
         * Copies the step array into the list, so an adapter created without a route starts empty.
         */
        private Items(Route.Step[] steps)
        {
            Collections.addAll(this, steps);
        }
    }
}
