/*
 * Feeds a sorted list of adventure tags to a ListView. Each row shows an icon, name, description,
 * info, new and free badges, and book, data and map status icons. Each tag is wrapped in a TagItem
 * that also holds its Version. Construction sorts the tags, copies versions already known from the
 * selected-tag config, and asks Versions for the rest; a callback fills those in. It also starts a
 * background icon loader. Until a version is known a row shows no badges. Tapping a row reports a
 * selection, while tapping the eye icon toggles the tag's checked state and reports a view.
 */
package sollerix.topoguide.greece;

import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.download.Version;
import sollerix.lib.download.Versions;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.Text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagAdapter extends BaseAdapter {
    /**
     * onSelect fires on a row tap; onView fires after the eye icon has toggled the tag's checked
     * state.
     */
    public interface OnTagSelectListener {
        void onSelect(AdventureTag tag);

        void onView(AdventureTag tag);
    }

    private static class Holder {
        TextView txt;
        TextView desc;
        TextView info;
        ImageView img;
        ImageView imgView;
        ProgressBar progress;
        ImageView imgBook;
        ImageView imgData;
        ImageView imgMap;
        TextView lblNew;
        TextView lblFree;
        /**
         * The position the row was inflated for; a row built for another position is not reused.
         */
        int id;
    }

    /**
     * Pairs a tag with its version once one is known; text is shown in place of the tag details
     * when tag is null.
     */
    private static class TagItem {
        AdventureTag tag;
        String text;
        Version version;

        TagItem(AdventureTag tag) {
            this.tag = tag;
        }
    }

    private static class TagItems extends ArrayList<TagItem> {
        /**
         * Returns, in list order, the tag names that still lack a version; only these are passed
         * to Versions.
         */
        String[] getItems() {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < super.size(); i++) {
                if (super.get(i).version == null) {
                    items.add(super.get(i).tag.getTag());
                }
            }
            String[] array = new String[items.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = items.get(i);
            }
            return array;
        }

        /**
         * Finds the first item whose tag name equals the given one, or returns null.
         */
        TagItem getItem(String tag) {
            for (TagItem i : this) {
                if (i.tag.getTag().equals(tag)) {
                    return i;
                }
            }
            return null;
        }
    }

    private final TagItems tags;
    private final AdventureTags adventureTags;
    private final Context context;
    private final String region;
    private final LayoutInflater inflater;
    private final OnTagSelectListener listener;

    TagAdapter(Context context, String region, AdventureTags adventureTags, OnTagSelectListener listener) {
        this.context = context;
        this.region = region;
        this.inflater = LayoutInflater.from(context);
        this.adventureTags = adventureTags;
        // initTags sorts adventureTags in place before the wrapper list is built, so the caller's
        // collection is reordered too.
        tags = initTags(adventureTags);
        this.listener = listener;

        // Must run after tags is built, since it reads and fills the items.
        runVersions();
    }

    public AdventureTag getTag(int position) {
        return tags.get(position).tag;
    }

    /**
     * Unchecks the first item with the same tag name and redraws; a tag not in the list is
     * ignored.
     */
    public void deselect(AdventureTag adventureTag) {
        for (TagItem t : tags) {
            if (t.tag.getTag().equals(adventureTag.getTag())) {
                t.tag.setChecked(false);
                super.notifyDataSetChanged();
                break;
            }
        }
    }

    private void runVersions() {
        for (TagItem t : tags) {
            // Versions already held by the selected-tag config are used directly, so only the
            // remaining tags are checked by Versions below.
            t.version = Shared.getConfig().selectedTags().getVersion(t.tag.getTag());
        }
        new Versions(tags.getItems(), new Versions.VersionListener() {
            @Override
            public void onValidate(Version version) {
                TagAdapter.this.onValidate(version);
            }
        }).runVersions();
        new PhotoLoder(this).execute(tags);
    }

    private void onValidate(Version version) {
        // A version for a tag that is not in this list is dropped.
        TagItem item = tags.getItem(version.getTag());
        if (item == null) {
            return;
        }
        item.version = version;
        super.notifyDataSetChanged();
    }

    private void raiseSelect(AdventureTag tag) {
        if (listener == null) {
            return;
        }
        listener.onSelect(tag);
    }

    /**
     * With no listener nothing is toggled. Otherwise the toggle happens before the listener sees
     * the tag, so onView receives the new checked state. validateChecks then runs over the whole
     * collection before the redraw.
     */
    private void raiseView(AdventureTag adventureTag) {
        if (listener == null) {
            return;
        }
        adventureTag.setChecked(!adventureTag.isChecked());
        listener.onView(adventureTag);
        adventureTags.validateChecks();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position).tag;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TagItem tag = tags.get(position);
        Holder holder = null;

        if (convertView != null) {
            holder = (Holder) convertView.getTag();
            // Reuses only a row built for this position, since its click listeners captured that
            // position's item; otherwise a fresh row is inflated.
            if (holder.id != position) {
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_sku_buy_select, null);

            View frameMain = convertView.findViewById(R.id.frameMain);
            frameMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    raiseSelect(tag.tag);
                }
            });

            holder = new Holder();
            holder.id = position;

            // A null tag gets only the txtName text view; a real tag binds the full set of detail
            // views.
            if (tag.tag == null) {
                holder.txt = convertView.findViewById(R.id.txtName);
            } else {
                holder.img = convertView.findViewById(R.id.imgSku);
                holder.imgView = convertView.findViewById(R.id.imgView);
                holder.txt = convertView.findViewById(R.id.txtText);
                holder.desc = convertView.findViewById(R.id.txtDesc);
                holder.info = convertView.findViewById(R.id.txtInfo);
                holder.lblNew = convertView.findViewById(R.id.lblNew);
                holder.lblFree = convertView.findViewById(R.id.lblFree);
            }
            holder.progress = convertView.findViewById(R.id.progress);
            holder.imgBook = convertView.findViewById(R.id.imgBook);
            holder.imgData = convertView.findViewById(R.id.imgData);
            holder.imgMap = convertView.findViewById(R.id.imgMap);

            // The eye icon toggles the tag's checked state through raiseView, separately from the
            // row tap.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    raiseView(tag.tag);
                }
            });

            convertView.setTag(holder);
        }

        if (tag.tag == null) {
            holder.txt.setText(tag.text);
        } else {
            holder.img.setImageDrawable(tag.tag.getIcon());
            holder.imgView.setImageResource(tag.tag.isChecked() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
            holder.txt.setText(tag.tag.getName());
            holder.desc.setText(tag.tag.getDescription());
            holder.info.setText(tag.tag.getInfo());

            // With no version yet, both badges stay hidden, and the status icons and progress bar
            // keep their layout state until onValidate supplies a version.
            if (tag.version == null) {
                holder.lblNew.setVisibility(View.GONE);
                holder.lblFree.setVisibility(View.GONE);
            } else {
                holder.lblNew.setVisibility(tag.tag.isNew() ? View.VISIBLE : View.GONE);
                holder.lblFree.setVisibility(tag.tag.getPlayStatus() == AdventureTag.PlayStatusEnum.Free ? View.VISIBLE : View.GONE);
                // Each status icon shows its off image while the version still needs that part,
                // and its on image otherwise.
                holder.imgBook.setImageResource(tag.version.needsBook() ? R.drawable.ic_downloaded_book_off : R.drawable.ic_downloaded_book_on);
                holder.imgData.setImageResource(tag.version.needsData() ? R.drawable.ic_downloaded_data_off : R.drawable.ic_downloaded_data_on);
                // The map status icon is hidden for the application's own static tag.
                if (tag.tag.getTag().equals(Shared.getConfig().applicationStaticTag())) {
                    holder.imgMap.setVisibility(View.GONE);
                } else {
                    holder.imgMap.setImageResource(tag.version.needsMap() ? R.drawable.ic_downloaded_map_off : R.drawable.ic_downloaded_map_on);
                    holder.imgMap.setVisibility(View.VISIBLE);
                }
                holder.progress.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Runs validateChecks, sorts by Text.getSortName of each tag's name, then wraps each tag in
     * that order.
     */
    private TagItems initTags(AdventureTags adventureTags) {
        adventureTags.validateChecks();
        Collections.sort(adventureTags, new Comparator<AdventureTag>() {
            @Override
            public int compare(AdventureTag adventureTag, AdventureTag t1) {
                return Text.getSortName(adventureTag.getName()).compareTo(Text.getSortName(t1.getName()));
            }
        });

        TagItems items = new TagItems();

        for (AdventureTag t : adventureTags) {
            items.add(new TagItem(t));
        }
        return items;
    }

    /**
     * Sets the tag's icon from its cached image, fetching the image when it is missing or when
     * download is true. It falls back to the generic adventure bitmap when nothing decodes.
     */
    private void setDrawable(TagItem item, Resources resources, boolean download) {
        String tag = item.tag.getTag();
        String key = item.tag.getIconKey();
        // A tag with both an empty name and an empty icon key keeps its current icon.
        if (tag.length() == 0 && key.length() == 0) {
            return;
        }

        boolean isSvg;
        Photo photo;
        // A key that is not an http address longer than four characters is replaced by an SVG
        // named after the tag, taken from the fixed icon base. An http key is used as given and
        // treated as SVG only when it ends in .svg, so a key ending in .png is decoded as a raster
        // image.
        if (key == null || key.length() <= 4 || !key.startsWith("http")) {
            String url = "https://icons.example/topoguide_apps/app_mapping/icons/";
            photo = new Photo(tag + ".svg", url);
            isSvg = true;
        } else {
            photo = new Photo(tag, key);
            isSvg = key.endsWith(".svg");
        }
        File file = new File(photo.getFileName());
        if (file.exists() && download) {
            file.delete();
        }
        if (!file.exists()) {
            photo.download();
        }
        Bitmap bitmap = null;
        if (file.exists()) {
            byte[] imgBytes = Photo.loadPhoto(file);
            if (imgBytes != null) {
                ByteArrayInputStream byteIn = null;
                if (isSvg) {
                    byteIn = new ByteArrayInputStream(imgBytes);
                    // SVG bytes are rendered at the small view size.
                    bitmap = SvgBitmap.createAndroidBitmap(byteIn, SvgBitmap.ViewType.Small);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Raster icons are decoded into a mutable bitmap.
                    options.inMutable = true;
                    bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
                }
                try {
                    if (byteIn != null) {
                        byteIn.close();
                    }
                } catch (Exception ex) {

                }
            }
        }
        if (bitmap == null) {
            bitmap = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        item.tag.setIcon(bitmapDrawable);
    }

    private static class PhotoLoder extends AsyncTask<TagItems, Void, Void> {
        private final TagAdapter adapter;

        PhotoLoder(TagAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(TagItems... tagItems) {
            // Uses a per-region preference key. When itemDownloaded returns false, every tag's
            // icon is deleted and fetched again; otherwise only missing files are fetched.
            boolean download = Preferences.itemDownloaded("tagsPhotosDownloadDay_" + this.adapter.region);
            TagItems tags = tagItems[0];
            Resources res = adapter.context.getResources();

            for (TagItem t : tags) {
                adapter.setDrawable(t, res, !download);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Redraws once, after all icons are set.
            adapter.notifyDataSetChanged();
        }
    }
}
