/*
 * Spinner adapter over a StorageFolders list, keyed by folder id rather than by position. With no
 * folders it reports one row whose id is CMD_FOLDER_NONE and uses the "no folder" layouts. The
 * selected id picks a distinct dropdown layout, and getItem returns the boxed id, not the folder.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

public class StorageFolderAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    private final StorageFolders items;
    private final LayoutInflater inflater;
    /**
     * -1 matches the default value of CMD_FOLDER_NONE, meaning nothing is selected.
     */
    private long selected = -1;

    public StorageFolderAdapter(final Context context, final StorageFolders items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setSelected(long id) {
        this.selected = id == StorageFolders.CMD_FOLDER_NONE ? -1 : id;
    }

    public long getSelected() {
        return this.selected;
    }

    /**
     * Looks for an exact name match. On a match it selects that folder's id and returns its
     * position. For a null, empty or unknown name it returns -1 and leaves the selection
     * unchanged.
     */
    public int setSelected(String name) {
        if (name == null || name.length() == 0) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            StorageFolder item = items.get(i);
            if (item.getName().equals(name)) {
                selected = item.getId();
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        // Reports 1 for an empty list so the placeholder row still appears.
        int i = items.size();
        return i == 0 ? 1 : i;
    }

    public DocumentFile getFolder(final long id) {
        for (StorageFolder item : items) {
            if (item.getId() == id) {
                return item.getFolder();
            }
        }

        return null;
    }

    @Override
    public Object getItem(int i) {
        return getItemId(i);
    }

    @Override
    public long getItemId(int i) {
        if (items.size() == 0) {
            return StorageFolders.CMD_FOLDER_NONE;
        }

        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        return getView(i, view, false);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup group) {
        return getView(i, view, true);
    }

    /**
     * A view is reused only when both its id and its dropdown flag match, because the chosen
     * layout depends on them.
     */
    public View getView(int i, View view, boolean drop) {
        long id = getItemId(i);
        Holder holder = null;

        if (view != null) {
            holder = (Holder) view.getTag();
            if (holder.id != id || holder.dropDown != drop) {
                view = null;
            }
        }

        if (view == null) {
            boolean noValue = false;
            int layout;

            if (id == StorageFolders.CMD_FOLDER_NONE) {
                layout = drop ? R.layout.folder_spinner_item_dropdown_no : R.layout.folder_spinner_item_no;
                noValue = true;
            } else {
                if (drop) {
                    if (selected == id) {
                        layout = R.layout.folder_spinner_item_dropdown_selected;
                    } else {
                        layout = R.layout.folder_spinner_item_dropdown;
                    }
                } else {
                    layout = R.layout.folder_spinner_item;
                }
            }

            view = this.inflater.inflate(layout, null);
            holder = new Holder();
            holder.id = id;
            holder.dropDown = drop;

            // The no-value layouts have no text view, so txt stays null and the name lookup below
            // is skipped, which avoids indexing an empty list.
            if (!noValue) {
                holder.txt = view.findViewById(R.id.text1);
            }

            view.setTag(holder);
        }

        if (holder.txt != null) {
            holder.txt.setText(this.items.get(i).getName());
        }

        return view;
    }

    private static class Holder {
        long id;
        boolean dropDown;
        TextView txt;
    }
}
