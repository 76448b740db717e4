/*
 * Feeds a sectioned list of every predefined point type: four group headers, each followed by its
 * types as LqtPoint instances. A non-zero project switches to the full row layout, which shows
 * per-type counts for that project. Counts are filled by a background Loader over one readable
 * database connection and appear once it notifies the list, with a progress bar shown until then.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class LqtPointAdapter extends BaseAdapter {
    private Items items;
    private long project;
    /**
     * True when a project was given; picks the layout with a progress bar and count.
     */
    private boolean mode;
    private LayoutInflater inflater;

    public LqtPointAdapter(Context context) {
        this(context, 0);
    }

    public LqtPointAdapter(Context context, long project) {
        this.project = project;
        mode = project != 0;
        inflater = LayoutInflater.from(context);
        items = new Items();
        // Number of types in groups 1 to 4, so the codes are 11–15, 21–26, 31–33 and 41–48.
        int cols[] = { 5, 6, 3, 8 };
        LqtPoints points;

        for (int i = 1; i < 5; i ++) {
            points = new LqtPoints(context.getResources(), i, cols[i-1]);
            items.add(new Item(points));
            for (LqtPoint point : points) {
                items.add(new Item(point));
            }
        }

        // Started last, after items is complete, because the background task walks the same list.
        Loader l = new Loader(this);
        l.execute(items);
    }

    public LqtPoint getLqtItem(int position) {
        return items.get(position).point;
    }

    public int getCount() {
        return items.size();
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers can't be selected; getItem and getLqtItem return null for them since their point is
     * unset.
     */
    public boolean isEnabled(int position) {
        return !items.get(position).separator;
    }

    public Object getItem(int position) {
        return items.get(position).point;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        View v = null;
        Holder h = null;

        // A recycled view is reused only when its holder was built for this same position, so
        // header and point layouts never get mixed; any other view is dropped and a new one
        // inflated.
        if (convertView != null) {
            h = (Holder) convertView.getTag();
            if (h.id == position) {
                v = convertView;
            } else {
                h = null;
            }
        }

        if (v == null) {
            h = new Holder();
            h.id = position;
            if (item.separator) {
                v = inflater.inflate(R.layout.list_item_header, null);
            } else {
                v = inflater.inflate(mode ? R.layout.list_item_lqt_point_full : R.layout.list_item_lqt_point, null);
                h.img = (ImageView) v.findViewById(R.id.imgType);
                if (mode) {
                    h.progress = (ProgressBar) v.findViewById(R.id.progress);
                    h.num = (TextView) v.findViewById(R.id.value);
                }
            }
            h.txt = (TextView) v.findViewById(R.id.txtName);
            v.setTag(h);
        }
        h.txt.setText(item.name);
        if (!item.separator) {
            h.img.setImageDrawable(item.point.getDrawable());
            if (mode) {
                int cnt = item.point.getCount();
                // A count of -1 means the Loader hasn't reached this point yet, so the progress
                // bar stays.
                if (cnt >= 0) {
                    h.num.setText(Integer.toString(cnt));
                    h.progress.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }

    private class Holder {
        int id;
        TextView txt;
        ImageView img;
        ProgressBar progress;
        TextView num;
    }

    private class Items extends ArrayList<Item> {
    }

    private class Item {
        int id;
        LqtPoint point;
        boolean separator;
        String name;

        Item(LqtPoint point) {
            this.id = point.getType();
            this.point = point;
            name = point.getTypeName();
        }
        Item(LqtPoints points) {
            separator = true;
            name = points.getName();
        }
    }

    private class Loader extends AsyncTask<Items, Void, Items> {
        private LqtPointAdapter adapter;

        Loader (LqtPointAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Runs calculateCount for each non-header item against the adapter's project, writing
         * counts into the same LqtPoint objects the rows display.
         */
        @Override
        protected Items doInBackground(Items... items) {
            Items lqtPoints = items[0];
            SqlDatabase db = Database.openSecondReadable();
            for (Item item: lqtPoints) {
                if (item.separator) continue;
                item.point.calculateCount(db, adapter.project);
            }
            db.close();
            return lqtPoints;
        }

        /**
         * Redraws the rows so getView picks up the counts.
         */
        @Override
        protected void onPostExecute(Items lqtPoints) {
            adapter.notifyDataSetChanged();
        }
    }
}
