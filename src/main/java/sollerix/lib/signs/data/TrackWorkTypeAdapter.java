/*
 * Lists track-work distances in two parts: rows 0 and 1 are summary rows, row 2 is a section
 * header, and each later row shows one TrackWorkType with its icon. Row classification in getView
 * and the id mapping in getItemId both use the same three-row offset. Distances come from the
 * ProjectTrackWorks given to setProjectWorks; until it is set, value rows show only their labels
 * and the progress bar keeps its layout state.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.signs.ProjectTrackWorks;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TrackWorkTypeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ProjectTrackWorks works;

    /**
     * Fetched once; row i from 3 upward shows types[i - 3].
     */
    private TrackWorkType[] types = TrackWorkType.all();
    private String[] strings;

    public TrackWorkTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Indexed by row position; only rows 0 and 1 read it, since row 2 is the header.
        strings = new String[3];
        strings[0] = context.getString(R.string.track_work_1);
        strings[1] = context.getString(R.string.track_work_2);
    }

    /**
     * Passing null leaves value rows without distances on the next redraw.
     */
    public void setProjectWorks(ProjectTrackWorks works) {
        this.works = works;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Three fixed rows come before the types; with 5 types the count is 8, namely rows 0 to 1
        // summaries, row 2 header and rows 3 to 7 types.
        return types.length + 3;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed as an Integer.
        return i;
    }

    @Override
    public long getItemId(int i) {
        // Leading rows use their position; type rows apply the same 3-row offset as getView.
        if (i < 3) {
            return i;
        }
        return types[i - 3].getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final TrackWorkType type;

        final boolean header;
        final boolean detail;

        // Row 2 is the header, rows above 2 are types, and rows 0 and 1 are summaries.
        if (position == 2) {

            type = null;
            header = true;
            detail = false;

        } else if (position > 2) {

            type = types[position - 3];
            header = false;
            detail = true;

        } else {

            type = null;
            header = false;
            detail = false;
        }

        Holder holder = null;
        if (v != null) {
            holder = (Holder)v.getTag();
            // A recycled view is kept only if it was built for this same position, which also
            // guarantees it has the right layout for that row's kind.
            if (holder.id == position) {
            } else {
                holder = null;
                v = null;
            }
        }

        if (v == null) {

            holder = new Holder();
            holder.id = position;

            if (header) {

                // The header layout only supplies a name view; value and progress stay null, which
                // is why the value step below skips headers.
                v = inflater.inflate(R.layout.list_item_header, null);
                holder.name = (TextView)v.findViewById(R.id.txtName);

            } else {

                if (detail) {
                    v = inflater.inflate(R.layout.list_item_track_work_details, null);
                    // Only the detail layout has an icon, so img stays null for the summary rows.
                    holder.img = (ImageView)v.findViewById(R.id.img);
                } else {
                    v = inflater.inflate(R.layout.list_item_track_work_details_simple, null);
                }

                holder.name = (TextView)v.findViewById(R.id.name);
                holder.value = (TextView)v.findViewById(R.id.value);
                holder.progress = (ProgressBar)v.findViewById(R.id.progress);
            }

            v.setTag(holder);
        }

        if (header) {

            holder.name.setText(R.string.track_work_header);

        } else {

            if (detail) {

                holder.img.setImageResource(type.getIcon());
                holder.name.setText(type.getText());

            } else {

                holder.name.setText(strings[position]);
            }
        }

        // Distances are filled in and the progress bar hidden only once works is set.
        if (!header && works != null) {

            if (detail) {

                holder.value.setText(TrackingData.getDistanceString(
                        works.get(type)));

            } else {

                // Summary rows look their total up by row position, while type rows use the
                // TrackWorkType.
                holder.value.setText(TrackingData.getDistanceString(
                        works.get(position)));
            }

            holder.progress.setVisibility(View.GONE);
        }

        return v;
    }

    private class Holder {
        int id;
        ImageView img;
        TextView name;
        TextView value;
        ProgressBar progress;
    }
}
