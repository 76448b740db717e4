/*
 * Feeds a list view with store items. It flattens a Skus collection into operation rows, then a
 * regions header with region rows, then a sites header with site rows. Each entry is either a
 * header, a SkuItem with text and no sku, or an item row; the two kinds are inflated from
 * different layouts and cached by position in a Holder. Clicks on a row or its button go to an
 * OnBuyListener, and the button picks onBuy or onDownload from the purchase state. After
 * construction, a PhotoLoader fetches each item's icon in the background, stores it on the Sku and
 * refreshes the list when finished.
 */
package sollerix.lib.store.data;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

public class SkuAdapter extends BaseAdapter {

    /**
     * View cache kept in the row's tag; id records the position it was built for, and header rows
     * fill only text.
     */
    private static class Holder {

        private int id;
        private RelativeLayout layout;
        private TextView text;
        private TextView desc;
        private TextView price;
        private TextView info;
        private TextView lblNew;
        private Button btn;
        private ImageView img;
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final SkuItems skus;
    private final OnBuyListener listener;
    /**
     * When false the buy button is hidden, so rows can still be opened but not bought.
     */
    private final boolean validated;

    public SkuAdapter(Context context, OnBuyListener scallback, String sregion, Skus sskus, boolean svalidated) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.skus = validateSkus(context, sskus);
        this.listener = scallback;
        this.validated = svalidated;
        // The loader gets the already grouped list; setDrawable skips its header entries.
        PhotoLoader loader = new PhotoLoader(this, sregion);
        loader.execute(this.skus);
    }

    @Override
    public long getItemId(final int index) {
        return index;
    }

    @Override
    public int getCount() {
        return skus.size();
    }

    @Override
    public Object getItem(final int index) {
        return skus.get(index);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final SkuItem item = skus.get(position);

        Holder holder = null;
        // A recycled view is reused only if it was built for this same position, otherwise a new
        // one is inflated, so header and item layouts are never mixed.
        if (view != null) {
            holder = (Holder) view.getTag();
            if (holder.id != position)
                holder = null;
        }

        if (holder == null) {
            view = inflater.inflate(item.sku == null ? R.layout.list_item_header : R.layout.list_item_sku, null);
            holder = new Holder();
            holder.id = position;
            if (item.sku == null)
                holder.text = view.findViewById(R.id.txtName);
            else {
                holder.layout = view.findViewById(R.id.frameMain);
                holder.text = view.findViewById(R.id.txtText);
                holder.desc = view.findViewById(R.id.txtDesc);
                holder.info = view.findViewById(R.id.txtInfo);
                holder.price = view.findViewById(R.id.txtPrice);
                holder.btn = view.findViewById(R.id.btnBuy);
                holder.img = view.findViewById(R.id.imgSku);
                holder.lblNew = view.findViewById(R.id.lblNew);
                // Attached once at inflation and capturing this position's item, which stays
                // correct because the holder is only reused for the same position.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        raiseView(item.sku);
                    }
                });
            }
            view.setTag(holder);
        }

        if (item.sku == null)
            holder.text.setText(item.text);
        else {
            holder.text.setText(item.sku.getText());
            holder.desc.setText(item.sku.getDescription());
            holder.info.setText(item.sku.getInfo());
            holder.price.setText(item.sku.getPrice());
            holder.lblNew.setVisibility(item.sku.isNew() ? View.VISIBLE : View.GONE);
            // Icon order: the downloaded drawable, then the type's resource icon, then a
            // placeholder when that icon id is 0.
            Drawable drawable = item.sku.getDrawable();
            if (drawable == null)
                if (item.sku.getIcon() == 0)
                    holder.img.setImageResource(R.drawable.ic_sku_dummy);
                else
                    holder.img.setImageResource(item.sku.getIcon());
            else
                holder.img.setImageDrawable(drawable);
            // Only the label depends on purchase state; the button is enabled either way.
            if (item.sku.isPurchased()) {
                holder.btn.setText(R.string.label_store_download);
                holder.btn.setEnabled(true);
            } else {
                holder.btn.setText(R.string.label_buy);
                holder.btn.setEnabled(true);
            }
            // Set on every bind, so raiseBuy reads the current purchase state from item.sku.
            if (this.validated) {
                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        raiseBuy(item.sku);
                    }
                });
                holder.btn.setVisibility(View.VISIBLE);
            } else
                holder.btn.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void raiseInfo(Sku s) {
        if (listener == null)
            return;
        listener.onShowInfo(s);
    }

    private void raiseView(Sku s) {
        if (listener == null)
            return;
        listener.onView(s);
    }

    /**
     * A purchased item is downloaded rather than bought again.
     */
    private void raiseBuy(Sku s) {
        if (listener == null)
            return;
        if (s.isPurchased())
            listener.onDownload(s);
        else
            listener.onBuy(s);
    }

    /**
     * Result order: all operation items, then regions, then sites, with prepareForView run before
     * the counts are read. For one operation, two regions and no sites this gives the operation, a
     * regions header and the two regions; with TopoNavigator the header is left out.
     */
    private SkuItems validateSkus(Context context, Skus items) {
        SkuItems returnValue = new SkuItems();
        for (Sku sku : items) {
            if (sku.getSkuType() == Sku.SkuType.Operations)
                returnValue.add(new SkuItem(sku));
        }
        items.prepareForView();
        // A group and its header appear only when the collection reports at least one item of that
        // type.
        if (items.getRegionCount() > 0) {
            if (Shared.getConfig().applicationType() != Shared.AppType.TopoNavigator)
                returnValue.add(new SkuItem(context.getString(R.string.sku_type_regions)));
            for (Sku sku : items) {
                if (sku.getSkuType() == Sku.SkuType.Region)
                    returnValue.add(new SkuItem(sku));
            }
        }
        if (items.getSiteCount() > 0) {
            if (Shared.getConfig().applicationType() != Shared.AppType.TopoNavigator)
                returnValue.add(new SkuItem(context.getString(R.string.sku_type_sections)));
            for (Sku sku : items) {
                if (sku.getSkuType() == Sku.SkuType.Site)
                    returnValue.add(new SkuItem(sku));
            }
        }
        return returnValue;
    }

    public interface OnBuyListener {

        void onShowInfo(Sku s);

        void onView(Sku s);

        void onBuy(Sku s);

        void onDownload(Sku s);
    }

    /**
     * Runs on the loader's background thread and may download over the network. Header rows and
     * items with neither a product nor an icon URL are skipped.
     */
    private void setDrawable(final SkuItem item, final Resources resources, boolean existing) {
        if (item.sku == null)
            return;
        String product = item.sku.getProduct();
        String iconUrl = item.sku.getIconUrl();
        if (product.length() == 0 && (iconUrl == null || iconUrl.length() == 0))
            return;
        Photo photo;
        boolean isSvg = true;
        // An http icon URL is used as given and decoded as SVG only if it ends in .svg; otherwise
        // the icon is fetched as the product name plus .svg from a fixed folder and always treated
        // as SVG.
        if ((iconUrl != null) && (iconUrl.length() > 4) && iconUrl.startsWith("http")) {
            photo = new Photo(product, iconUrl);
            isSvg = iconUrl.endsWith(".svg");
        } else
            photo = new Photo(product + ".svg", "https://assets.example/topoguide_apps/app_mapping/icons/");
        final File file = new File(photo.getFileName());
        // existing is true when Preferences.itemDownloaded returned false for this region; then a
        // cached file is deleted and fetched again, otherwise a present file is reused.
        if (file.exists())
            if (existing) // Force to recharge
                file.delete();
        if (!file.exists())
            photo.download();
        Bitmap returnValue = null;

        if (file.exists()) {
            final byte[] data = Photo.loadPhoto(file);
            if (data != null) {
                ByteArrayInputStream inputStream = null;
                if (isSvg) {
                    inputStream = new ByteArrayInputStream(data);
                    returnValue = SvgBitmap.createAndroidBitmap(inputStream, SvgBitmap.ViewType.Small);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    returnValue = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
            }
        }
        // No file after download, unreadable data or a null decode all fall back to a generic
        // adventure bitmap, so every item with a product or URL gets a drawable.
        if (returnValue == null)
            returnValue = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
        item.sku.setDrawable(new BitmapDrawable(resources, returnValue));
    }

    /**
     * A list entry: either a header with text and a null sku, or an item with a sku and null text;
     * getView branches on sku being null.
     */
    private static class SkuItem {

        SkuItem(String stext) {
            this.sku = null;
            this.text = stext;
        }

        SkuItem(Sku setItem) {
            this.sku = setItem;
            this.text = null;
        }

        Sku sku;
        String text;
    }

    private static class SkuItems extends ArrayList<SkuItem> {
    }

    /**
     * Loads the icons of all entries in doInBackground and calls notifyDataSetChanged once in
     * onPostExecute, so icons appear together rather than row by row.
     */
    private static class PhotoLoader extends AsyncTask<SkuItems, Void, Void> {

        private final SkuAdapter adapter;
        private final String region;

        PhotoLoader(SkuAdapter sadapter, String sregion) {
            this.adapter = sadapter;
            this.region = sregion;
        }

        @Override
        protected void onPostExecute(Void result) {
            this.adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(SkuItems... args) {
            // Read once per run for this region; when it returns false, every icon file is
            // replaced.
            boolean exists = Preferences.itemDownloaded("skusPhotosDownloadDay_" + region);
            SkuItems skus = args[0];
            Resources resources = adapter.context.getResources();
            for (int i = 0; i < skus.size(); i++) {
                adapter.setDrawable(skus.get(i), resources, exists == false);
            }
            return null;
        }
    }
}
