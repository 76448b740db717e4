/*
 * Adapter for the navigation list: it holds a NavigationMenuItems list and turns each item into a
 * header, command or highlighted row. setItems swaps in a new list, then starts a version check
 * for the tagged items and a background PhotoLoader that renders SVG icons for adventure rows.
 * Both update items in place and ask the list to redraw. A recycled row view is reused only when
 * its Holder matches the item's string id and layout, and the dirty flag forces fresh inflation
 * after refresh().
 */
package sollerix.topoguide.greece.menu;

import sollerix.lib.Shared;
import sollerix.lib.download.Version;
import sollerix.lib.download.Versions;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.store.data.Sku;
import sollerix.topoguide.greece.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class NavigationMenuAdapter extends BaseAdapter
{
    /**
     * Callbacks the owner supplies for a row's view and buy actions; each carries the row's
     * command and tag.
     */
    public interface BuyListener
    {
        void onBuy(int command, String tag);
        void onView(int command, String tag);
    }

    /**
     * Gives every adventure row (no resource icon, non-empty tag) a bitmap icon. A cached SVG file
     * is used if present; otherwise it is downloaded, and if it is still missing a built-in round
     * adventure image is rendered. Icons are set on the items in the background step, and one
     * redraw follows in onPostExecute.
     */
    private static class PhotoLoader extends AsyncTask<NavigationMenuItems, Void, Void>
    {
        private final NavigationMenuAdapter adapter;

        PhotoLoader(NavigationMenuAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(NavigationMenuItems... params)
        {
            NavigationMenuItems items = params[0];
            Resources res = adapter.context.getResources();
            for(NavigationMenuItem item : items)
            {
                if (item.getIconId() != 0)
                    continue;

                String tag = item.getTag();
                if (tag.length() == 0)
                    continue;

                Photo photo = new Photo(tag + ".svg", "https://maps.example/topoguide_apps/app_mapping/icons/");
                Bitmap bitmap;
                // The local file is checked first, so a file saved by an earlier run skips the
                // download.
                File file = new File(photo.getFileName());
                if (!file.exists())
                    photo.download();

                if (file.exists())
                {
                    byte[] data = Photo.loadPhoto(file);
                    InputStream inputStream = new ByteArrayInputStream(data);
                    bitmap = SvgBitmap.createAndroidBitmap(inputStream, SvgBitmap.ViewType.Small);
                    // Closing a byte array stream releases nothing, so any exception here is
                    // ignored.
                    try
                    {
                        inputStream.close();
                    }catch(Exception e)
                    {
                    }
                }
                else
                {
                    bitmap = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
                }
                BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                item.setIcon(drawable);
            }
            return null;
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final BuyListener listener;
    private NavigationMenuItems items;
    /**
     * While true, getView ignores recycled views and inflates every row anew; refresh() sets it
     * and setItems clears it one second later.
     */
    private boolean dirty;

    NavigationMenuAdapter(Context context, BuyListener listener)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Starts version checks for all tagged items, then the icon loader on the same list.
     */
    private void refreshVersions()
    {
        Versions versions = new Versions(items.getTags(), new Versions.VersionListener()
        {
            public void onValidate(Version version)
            {
                refreshItem(version);
            }
        });

        versions.runVersions();
        PhotoLoader loader = new PhotoLoader(this);
        loader.execute(items);
    }

    /**
     * Attaches a version result to the row with exactly the same tag; results for tags no longer
     * in the list are dropped.
     */
    private void refreshItem(Version version)
    {
        NavigationMenuItem item = items.getItem(version.getTag());
        if (item == null)
            return;

        item.setVersion(version);
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list and redraws. The posted runnable clears dirty after 1000 ms, so
     * re-inflation forced by an earlier refresh() lasts at most one more second.
     */
    void setItems(NavigationMenuItems items)
    {
        this.items = items;
        super.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dirty = false;
            }
        }, 1000);

        refreshVersions();
    }

    /**
     * Returns the SKU of the first row whose tag matches, ignoring case. It returns null when no
     * row matches, when the matching row has no SKU, or when tag is null.
     */
    Sku getSku(String tag)
    {
        for (NavigationMenuItem item : items)
            if (item.getTag().equalsIgnoreCase(tag))
                return item.getSku();
        return null;
    }

    void refresh()
    {
        dirty = true;
        super.notifyDataSetChanged();
    }

    /**
     * Expects items to be set and index to be inside the list.
     */
    int getItemCommand(int index)
    {
        NavigationMenuItem item = items.get(index);
        return item.getCommand();
    }

    @Override
    public int getCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public Object getItem(int index)
    {
        if (items == null)
            return null;

        return items.get(index);
    }

    /**
     * Positions double as ids, so ids are not stable across list rebuilds.
     */
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    /**
     * Per-row view cache kept in the view's tag; id and layoutId record what the view was built
     * for, so getView can tell whether it may be reused.
     */
    public static class Holder
    {
        TextView txt;
        ImageView icon;
        int id;
        int layoutId;
    }

    /**
     * Picks one of three layouts: header for command 0, the selected layout for the row whose tag
     * equals the current application tag, or a plain command row. Adventure rows all have string
     * id 0, so they can share recycled views and only their text and icon are set again.
     */
    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        NavigationMenuItem item = items.get(index);

        Holder holder = null;
        if (dirty)
            view = null;

        int layoutId = R.layout.list_item_nav_command;
        if (item.isHeader())
            layoutId = R.layout.list_item_nav_header;
        else
            if (item.getTag().equals(Version.getApplicationTag()))
                layoutId = R.layout.list_item_nav_command_selected;

        if (view != null)
        {
            holder = (Holder) view.getTag();
            if (holder.id != item.getStringId() || holder.layoutId != layoutId)
            {
                holder = null;
                view = null;
            }
        }

        if (view == null)
        {
            view = inflater.inflate(layoutId, null);

            holder = new Holder();
            holder.id = item.getStringId();
            holder.layoutId = layoutId;
            holder.txt = (TextView) view.findViewById(R.id.txt);

            if (layoutId != R.layout.list_item_nav_header)
            {
                holder.icon = (ImageView) view.findViewById(R.id.img);
            }
            view.setTag(holder);
        }
        
        // Adventure rows carry literal text; fixed rows carry a string resource id.
        if (item.getStringId() == 0)
            holder.txt.setText(item.getString());
        else
            holder.txt.setText(item.getStringId());
        
        if (!item.isHeader())
        {
            // Rows for the static application tag lose their icon padding below API level O.
            if (item.getTag().equals(Shared.getConfig().applicationStaticTag()))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    holder.icon.setPadding(0, 0, 0, 0);
                }
            }

            // Rows without a resource icon show the PhotoLoader icon, or a default adventure image
            // until that icon arrives.
            if (item.getIconId() == 0)
            {
                Drawable icon = item.getIcon();
                if (icon != null)
                    holder.icon.setImageDrawable(icon);
                else
                    holder.icon.setImageResource(R.drawable.ic_adventure);
            }
            else
                holder.icon.setImageResource(item.getIconId());
        }
        return view;
    }

    private void raiseBuy(int command, String tag)
    {
        if (listener == null)
            return;

        listener.onBuy(command, tag);
    }

    private void raiseView(int command, String tag)
    {
        if (listener == null)
            return;

        listener.onView(command, tag);
    }
}
