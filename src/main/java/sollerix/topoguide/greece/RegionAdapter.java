/*
 * Feeds a list of regions to a ListView, one row per region, showing its name, a count of areas,
 * an icon and a badge for new sites. The count is of areas available to buy or installed locally.
 * Icons are stored on the regions themselves. getView only reads cached image files, while a
 * background PhotoLoader, posted 250 ms after construction, fetches or refreshes the icons and
 * then redraws the list. Tapping a row passes its region to the OnViewListener. The purchaseMode
 * flag picks the buy-side or local-side counts, strings and the preference key used for refreshing
 * icons.
 */
package sollerix.topoguide.greece;

import sollerix.lib.appvariant.Region;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;

public class RegionAdapter extends BaseAdapter {
    /**
     * Receives the region whose row was tapped.
     */
    public interface OnViewListener {
        void onView(Region region);
    }
    private final Context context;
    private final LayoutInflater inflater;
    private final OnViewListener listener;
    private final Regions regions;
    private final boolean purchaseMode;

    public RegionAdapter(Context context, OnViewListener listener, Regions regions, boolean purchaseMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.regions = regions;
        this.purchaseMode = purchaseMode;

        // Deferred by 250 ms through the main looper; the background task then sets every region's
        // icon and redraws.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new PhotoLoader(RegionAdapter.this).execute(regions);
            }
        }, 250);
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the regions list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Region region = regions.get(position);

        Holder holder = null;

        // A recycled row is reused only when it was built for this same position, because its
        // click listener captured that position's region. Any other row is inflated anew.
        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            if (holder != null) {
                if (holder.id != position) {
                    holder = null;
                }
            }
        }
        if (holder == null) {
            convertView = inflater.inflate(
                    R.layout.list_item_region, null);
            holder = new Holder();
            holder.id = position;

            holder.layout = convertView.findViewById(R.id.frameMain);
            holder.text = convertView.findViewById(R.id.txtText);
            holder.descr = convertView.findViewById(R.id.txtDesc);
            holder.img = convertView.findViewById(R.id.imgSku);
            holder.imgNew = convertView.findViewById(R.id.lblNew);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    raiseView(region);
                }
            });

            convertView.setTag(holder);
        }
        holder.text.setText(region.getName());

        // Purchase mode counts areas available to buy, otherwise areas installed locally. A count
        // of 1 uses the singular string; any other count uses the plural string formatted with the
        // count.
        int count = purchaseMode ? region.getAvailableForBuy() : region.getAvailableLocal();
        if (count == 1) {
            holder.descr.setText(context.getString(purchaseMode ? R.string.label_region_available_areas_one : R.string.label_region_installed_areas_one));
        } else {
            holder.descr.setText(context.getString(purchaseMode ? R.string.label_region_available_areas_many : R.string.label_region_installed_areas_many, count));
        }

        Resources resources = context.getResources();
        // With download false and dbDownload true, only an already cached file is read, so nothing
        // is fetched while binding a row; the generic adventure bitmap is the fallback.
        setDrawable(region, resources, false, true);
        Drawable drawable = region.getDrawable();
        if (drawable == null) {
            holder.img.setImageResource(R.drawable.ic_adventure);
        } else {
            holder.img.setImageDrawable(drawable);
        }
        // For example, 3 new sites shows the badge as "3 " followed by the plural label, while 0
        // hides it.
        int newSites = region.hasNew(purchaseMode);
        holder.imgNew.setVisibility(newSites > 0 ? View.VISIBLE : View.GONE);
        if (newSites > 0) {
            holder.imgNew.setText(newSites + " " +
                    context.getString(newSites == 1 ? R.string.label_new_apps_one : R.string.label_new_apps_many));
        }

        return convertView;
    }

    /**
     * Does nothing when no listener was given.
     */
    private void raiseView(Region region) {
        if (listener == null) {
            return;
        }
        listener.onView(region);
    }

    /**
     * Sets the region's drawable from its cached icon file, keyed by the region name, or from the
     * generic adventure bitmap when there is no icon key or no file. download forces a delete and
     * re-fetch; otherwise a missing file is fetched only when dbDownload is false.
     */
    private void setDrawable(Region r, Resources resources, boolean download, boolean dbDownload) {
        BitmapDrawable bitmapDrawable = null;
        if (r.getIconKey() != null) {
            Photo photo = new Photo("region_" + r.getName(), r.getIconKey());
            File file = new File(photo.getFileName());
            if (download) {
                if (file.exists()) {
                    file.delete();
                }
                photo.download();
            } else if (!file.exists()) {
                if (!dbDownload) {
                    photo.download();
                }
            }
            if (file.exists()) {
                // The whole file is read into memory and decoded by BitmapDrawable from a byte
                // stream.
                byte[] imgBytes = Photo.loadPhoto(file);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(imgBytes);
                bitmapDrawable = new BitmapDrawable(resources, byteIn);
                try {
                    byteIn.close();
                } catch (Exception ex) {

                }
            }
        }

        if (bitmapDrawable == null) {
            Bitmap bitmap = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
            bitmapDrawable = new BitmapDrawable(resources, bitmap);
        }

        r.setDrawable(bitmapDrawable);
    }

    private static class PhotoLoader extends AsyncTask<Regions, Void, Void> {

        private final RegionAdapter adapter;

        PhotoLoader(RegionAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Regions... resources) {
            // The preference key is skuPhotosDownloadDay or tagPhotosDownloadDay depending on the
            // mode. When itemDownloaded returns false, every region's icon is deleted and fetched
            // again; otherwise only missing files are fetched.
            boolean downloadFromStore = Preferences.itemDownloaded((adapter.purchaseMode ? "sku" : "tag").concat("PhotosDownloadDay"));
            Regions r = resources[0];
            Resources res = adapter.context.getResources();

            for (Region region : r) {
                adapter.setDrawable(region, res, !downloadFromStore, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after all icons are set, so the list redraws once with the new drawables.
            adapter.notifyDataSetChanged();
        }
    }

    private static class Holder {
        private RelativeLayout layout;
        private TextView text;
        private TextView descr;
        private ImageView img;
        private TextView imgNew;
        /**
         * The position the row was inflated for, which getView checks before reusing the row.
         */
        private int id;
    }
}
