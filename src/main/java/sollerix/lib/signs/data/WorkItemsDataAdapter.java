/*
 * Lists WorkItems with one work-item layout for every row, showing the item's SVG image, its label
 * text id and its name. Tapping a row passes its list position to a registered EditListener. A
 * Holder on each row view caches its child views and the position the row was built for. Deletion
 * goes through a confirmation dialog to deleteInner, which removes the row from the workitems
 * table and the backing list before refreshing.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItems;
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

public class WorkItemsDataAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private WorkItems items;

    /**
     * Keeps the given WorkItems by reference, so deleteInner's removals also change the caller's
     * list.
     */
    public WorkItemsDataAdapter(Context context, WorkItems items) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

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

    public WorkItems getItems() {
        return items;
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id and shifts after a removal.
        return i;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        final WorkItem item = items.get(position);

        Holder holder = null;
        // A recycled view is reused only when built for the same position; otherwise a new row is
        // inflated.
        if (v != null) {
            holder = (Holder)v.getTag();
            if (holder.id != position) {
                v = null;
            }
        }

        if (v == null) {

            v = inflater.inflate(R.layout.list_item_workitem_simple, null);

            holder = new Holder();
            holder.id = position;
            holder.img = (ImageView)v.findViewById(R.id.img);
            holder.txt = (TextView)v.findViewById(R.id.txt);
            holder.name = (TextView)v.findViewById(R.id.name);
            v.setTag(holder);
        }

        // The image is rebuilt from the item's SVG path on every bind, even for a reused view.
        holder.img.setImageBitmap(
                SvgBitmap.createAdventureAndroidBitmap(item.getImagePath(), SvgBitmap.ViewType.Medium));

        // getTextId supplies a string resource id, which setText resolves to the label.
        holder.txt.setText(item.getTextId());

        holder.name.setText(item.getName());

        // Set again on each bind so a reused view reports the current position to edit.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(position);
            }
        });

        return v;
    }

    /**
     * The deletion runs only if the user chooses Yes in the confirmation dialog.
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

        // If the writable database cannot be opened, the item stays both in storage and in the
        // list.
        SqlDatabase db = Database.openSecondWriteble();
        if (db == null) {
            return;
        }

        db.execSQL("delete from workitems where _id = " + w.getId());

        db.close();

        items.remove(w);
        // Redraws the list so the removed row disappears.
        super.notifyDataSetChanged();
    }

    public interface EditListener {
        void onEdit(int id);
    }

    private EditListener listener;

    /**
     * Taps are ignored until setOnEditListener supplies a listener.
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
