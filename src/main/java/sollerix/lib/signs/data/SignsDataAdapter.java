/*
 * Shows a SignsData list, where each row's layout and texts depend on whether the entry is a work
 * item or a plain sign. Each row forwards its list position to a registered EditListener when
 * tapped. A Holder on each row view caches its child views and the position the row was built for.
 * A confirmation dialog leads to deleteInner, which removes a work item from the workitems table
 * and from the backing list, then refreshes the rows.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsDataAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private SignsData items;

    public interface EditListener {
        void onEdit(int id);
    }

    private EditListener listener;

    /**
     * Keeps the given SignsData by reference, so removals made by deleteInner also change the
     * caller's list.
     */
    public SignsDataAdapter(Context context, SignsData items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The id field records the list position this row view was built for; getView rebuilds any
     * recycled view whose id differs.
     */
    private class Holder {
        int id;
        ImageView img;
        TextView txt;
        TextView name;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    public SignsData getItems() {
        return items;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids of later rows shift down by one after a removal.
        return i;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        SignsData.Item item = items.get(position);

        Holder holder = null;
        // A recycled view is reused only when it was built for this same position; otherwise a
        // fresh one is inflated below.
        if (v != null) {
            holder = (Holder)v.getTag();
            if (holder.id != position) {
                v = null;
            }
        }

        if (v == null) {
            // Work entries and other entries use different row layouts; all three child views are
            // looked up by the same ids in both layouts.
            v = inflater.inflate((item.getType() == SignsData.SignType.Work) ?
                    R.layout.list_item_workitem_simple : R.layout.list_item_sign_simple, null);
            holder = new Holder();
            holder.id = position;
            holder.img = (ImageView)v.findViewById(R.id.img);
            holder.txt = (TextView)v.findViewById(R.id.txt);
            holder.name = (TextView)v.findViewById(R.id.name);
            v.setTag(holder);
        }

        if (item.getType() == SignsData.SignType.Work) {

            holder.img.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(item.getImagePath(),
                    SvgBitmap.ViewType.Medium));

            // Network is the fallback label for subtype 0 and any value outside 1 to 4; for
            // example, subtype 3 selects the labeling label.
            int id = R.string.label_sign_network;
            int sub = item.getSubType();
            switch (sub) {
                case 1:
                    id = R.string.label_sign_areal;
                    break;
                case 2:
                    id = R.string.label_sign_route;
                    break;
                case 3:
                    id = R.string.label_sign_labeling;
                    break;
                case 4:
                    id = R.string.label_sign_nature;
                    break;
            }
            holder.txt.setText(id);
            holder.name.setText(item.getName());

        } else {

            // Non-work entries get a fixed sign icon, with the name in the upper text and the
            // comment in the lower one.
            holder.img.setImageResource(R.drawable.ic_sign);
            holder.txt.setText(item.getName());
            holder.name.setText(item.getComment());
        }

        // The listener is set again on every call because a reused view still holds the listener
        // from its previous binding; it reports the list position, not a database id.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(position);
            }
        });

        return v;
    }

    /**
     * Asks for confirmation first; only the Yes button reaches deleteInner, while No just
     * dismisses the dialog.
     */
    private void delete(final WorkItem w) {

        LayoutInflater inflater = this.inflater;

        View view = DialogHelper.setDialogTitle(inflater,
                R.drawable.ic_launcher, context.getString(R.string.app_name));

        new AlertDialog.Builder(context)
                .setMessage("\n" + context.getString(R.string.delete_selected) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner(w);
                    }
                }).setNegativeButton(R.string.label_no, null)
                .setCustomTitle(view)
                .show();
    }

    private void deleteInner(WorkItem w) {

        // If the writable database cannot be opened, nothing is deleted and the list stays
        // unchanged.
        SqlDatabase db = Database.openSecondWriteble();
        if (db == null) {
            return;
        }

        // The database row is deleted before the in-memory entry, so a later reload matches what
        // is shown.
        db.execSQL("delete from workitems where _id = " + w.getId());

        db.close();

        items.remove(w);
        super.notifyDataSetChanged();
    }

    /**
     * Taps are ignored until setOnEditListener has supplied a listener.
     */
    private void edit(int position) {

        if (listener == null) {
            return;
        }

        listener.onEdit(position);
    }

    public void setOnEditListener(EditListener listener) {
        this.listener = listener;
    }
}
