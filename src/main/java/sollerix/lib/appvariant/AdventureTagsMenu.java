/*
 * Shows a dialog listing adventure tags, optionally grouped under header rows, and reports the
 * user's choice back through OnTagSelectListener. A caller fills the fragment with one setParams
 * overload before it is shown. onCreateDialog then builds a TagAdapter whose row actions go to
 * selectItem, raiseBuy or raiseView, and each of these notifies the listener and dismisses the
 * dialog. The adapter may start a version check and a background icon loader, and both redraw the
 * rows once their data arrives. A static instance field lets a newly created menu dismiss one
 * still open, and onDismiss clears it and ends with onClose.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.Version;
import sollerix.lib.download.Versions;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.Text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdventureTagsMenu extends DialogFragment {
    /**
     * Preference key that onDismiss sets to true when the startup dialog closes with its checkbox
     * unchecked.
     */
    public static final String PREFS_STARTUP = "show_startup_message";

    /**
     * Grouped input; when non-null, initTags builds the rows from it and ignores tags.
     */
    private AdventureTags[] allTags;
    /**
     * Flat input, used only when allTags is null; the rows then have no headers.
     */
    private AdventureTag[] tags;
    private OnTagSelectListener listener;
    /**
     * Passed to TagAdapter as showDownload; when true, each tag row shows a download icon that
     * selects its tag with showDetail true.
     */
    private boolean showDownlaod = false;

    public boolean isShowDownlaod() {
        return showDownlaod;
    }

    public void setShowDownlaod(boolean showDownlaod) {
        this.showDownlaod = showDownlaod;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog reads these fields; this
     * overload leaves tags unchanged.
     */
    public void setParams(AdventureTags[] allTags, OnTagSelectListener listener, boolean startUp) {
        this.allTags = allTags;
        this.listener = listener;
        this.startUp = startUp;
    }

    /**
     * Flat-list counterpart; its tags are used only while allTags is still null, because initTags
     * prefers allTags.
     */
    public void setParams(AdventureTag[] tags, OnTagSelectListener listener, boolean startUp) {
        this.tags = tags;
        this.listener = listener;
        this.startUp = startUp;
    }

    /**
     * The menu currently shown. It is set at the end of onCreateDialog and cleared in onDismiss,
     * so a new menu can dismiss the open one first.
     */
    private static AdventureTagsMenu instance = null;
    private boolean startUp;
    /**
     * Assigned only in startup mode; onDismiss checks it for null before reading it.
     */
    private CheckBox chk;

    /**
     * Callbacks for the menu's outcomes; onClose comes from onDismiss, after whichever callback
     * ended the dialog.
     */
    public interface OnTagSelectListener {
        void onTagSelected(AdventureTag tag, boolean showDetail);

        void onBuy(AdventureTag tag);

        void onView(AdventureTag tag);

        void onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismisses a menu still open from an earlier show; any exception from that is swallowed
        // so this dialog is still built.
        if (instance != null) {
            try {
                instance.dismiss();
            } catch (Exception e) {
            }
        }
        final Activity activity = super.getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Startup and update modes inflate different layouts; the txt and chk lookups below run
        // only for the startup layout.
        final View view = inflater.inflate(startUp ? R.layout.dialog_startup_regions : R.layout.dialog_startup_regions_update, null);
        if (startUp) {
            final String startupString = AppBase.instance().getAppImplementation().getStartupString(activity);
            if (startupString != null && startupString.length() > 0) {
                final TextView txt = (TextView) view.findViewById(R.id.txt);
                // Android N added the flags overload of Html.fromHtml; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txt.setText(Html.fromHtml(startupString, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    txt.setText(Html.fromHtml(startupString));
                }
                txt.setVisibility(View.VISIBLE);
            }
            // The checkbox is kept in a field so onDismiss can read its state when the dialog
            // closes.
            chk = (CheckBox) view.findViewById(R.id.chk);
            chk.setVisibility(View.VISIBLE);
        }
        // Adapter callbacks route into this fragment's own methods, so each row action also
        // dismisses the dialog. Its onClose is empty because onDismiss already reports closing.
        final TagAdapter adapter = new TagAdapter(activity, allTags, tags, new OnTagSelectListener() {
            @Override
            public void onTagSelected(AdventureTag tag, boolean showDetail) {
                selectItem(tag, showDetail);
            }

            @Override
            public void onBuy(AdventureTag tag) {
                raiseBuy(tag);
            }

            @Override
            public void onView(AdventureTag tag) {
                raiseView(tag);
            }

            @Override
            public void onClose() {
            }
        }, startUp, isShowDownlaod());
        final ListView list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain row click selects without detail; a header row yields a null tag from
                // getItem.
                selectItem((AdventureTag) adapter.getItem(position), false);
            }
        });
        list.setAdapter(adapter);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // The close button dismisses with no selection, so the listener sees only onClose.
        builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AdventureTagsMenu.this.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name)));
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Recorded only after the dialog is fully built, so a later menu dismisses this one.
        instance = this;
        return dialog;
    }

    /**
     * Notifies first, then dismisses; dismissing triggers onDismiss, so the listener gets onBuy
     * before onClose.
     */
    private void raiseBuy(AdventureTag tag) {
        if (listener != null) {
            listener.onBuy(tag);
        }
        super.dismiss();
    }

    /**
     * Same order as raiseBuy: onView first, then onClose through onDismiss.
     */
    private void raiseView(AdventureTag tag) {
        if (listener != null) {
            listener.onView(tag);
        }
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared so that later menus do not try to dismiss this one.
        instance = null;
        // Only the startup variant has the checkbox. Leaving it unchecked stores true under
        // PREFS_STARTUP; a checked box writes nothing.
        if (startUp && chk != null && !chk.isChecked()) {
            Preferences.instance().setBoolean(PREFS_STARTUP, true);
        }
        if (listener != null) {
            listener.onClose();
        }
        super.onDismiss(dialog);
    }

    /**
     * Shared by row clicks and the download icon; showDetail is false for a row click and true for
     * the icon.
     */
    private void selectItem(AdventureTag tag, boolean showDetail) {
        if (listener != null) {
            listener.onTagSelected(tag, showDetail);
        }
        super.dismiss();
    }

    /**
     * Rows in display order; header rows have a null tag, and getItems and getItem skip them.
     */
    private static class TagItems extends ArrayList<TagItem> {
        /**
         * Collects tag strings in list order; runVersions passes them to Versions.
         */
        String[] getItems() {
            final ArrayList<String> items = new ArrayList<String>();
            for (TagItem item : TagItems.this) {
                if (item.tag != null) {
                    items.add(item.tag.getTag());
                }
            }
            return items.toArray(new String[0]);
        }

        /**
         * Linear search by tag string. It returns the first match, so duplicate tags resolve to
         * the earliest row, and it returns null when nothing matches.
         */
        TagItem getItem(String tag) {
            for (TagItem item : TagItems.this) {
                if (item.tag != null && item.tag.getTag().equals(tag)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * One list row: a header uses only text, a tag row uses tag, and onValidate fills version
     * later.
     */
    private static class TagItem {
        AdventureTag tag;
        String text;
        Version version;

        TagItem(String text) {
            this.text = text;
        }

        TagItem(AdventureTag tag) {
            this.tag = tag;
        }
    }

    /**
     * Builds rows from the fragment's input and picks compact or full row layouts. Version and
     * icon data are filled in later, asynchronously, on the same TagItems.
     */
    private class TagAdapter extends BaseAdapter {
        private final Context context;
        private final TagItems tags;
        private final LayoutInflater inflater;
        private final OnTagSelectListener listener;
        private final boolean startUp;
        /**
         * Layout for a row whose tag ends with the configured selected tag; layout serves all
         * other tag rows.
         */
        private final int layoutSelected;
        private final int layout;
        /**
         * True only when shown from an ActivityMap; together with startUp it decides whether
         * runVersions runs.
         */
        private final boolean runVersions;
        private final boolean showDownload;

        TagAdapter(Context context, AdventureTags[] allTags, AdventureTag[] tags, OnTagSelectListener listener, boolean startUp, boolean showDownload) {
            this.context = context;
            this.showDownload = showDownload;
            this.inflater = LayoutInflater.from(context);
            this.tags = initTags(allTags, tags);
            this.listener = listener;
            this.startUp = startUp;
            this.runVersions = (context instanceof ActivityMap);
            // Startup mode or a flat list uses the compact row layouts; a grouped list outside
            // startup uses the full ones.
            if (startUp || allTags == null) {
                this.layout = R.layout.list_item_application_tag;
                this.layoutSelected = R.layout.list_item_application_tag_selected;
            } else {
                this.layout = R.layout.list_item_application_tag_full;
                this.layoutSelected = R.layout.list_item_application_tag_full_selected;
            }
            // Loading starts in the constructor, so tags must already be built above.
            if (startUp || runVersions) {
                runVersions();
            }
        }

        private void runVersions() {
            // Version checks are skipped at startup, where rows never bind the download-state
            // views; icons load in both cases.
            if (!startUp) {
                final Versions versions = new Versions(this.tags.getItems(), new Versions.VersionListener() {
                    @Override
                    public void onValidate(Version version) {
                        TagAdapter.this.onValidate(version);
                    }
                });
                versions.runVersions();
            }
            // Passes the same TagItems the adapter shows, so the loader updates the rows' tags in
            // place.
            new PhotoLoder(TagAdapter.this).execute(this.tags);
        }


        /**
         * Attaches a version result to its row by tag string and redraws; results for tags not in
         * the list are dropped.
         */
        private void onValidate(Version version) {
            TagItem item = tags.getItem(version.getTag());
            if (item == null) {
                return;
            }
            item.version = version;
            super.notifyDataSetChanged();
        }

        /**
         * Only forwards to the fragment-side listener, which does the dismissing.
         */
        private void raiseBuy(AdventureTag tag) {
            if (listener == null) {
                return;
            }
            listener.onBuy(tag);
        }

        private void raiseView(AdventureTag tag) {
            if (listener == null) {
                return;
            }
            listener.onView(tag);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            // Header rows return null, because only tag rows carry a tag.
            return tags.get(position).tag;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagItem item = tags.get(position);
            Holder holder = null;
            // A recycled view is reused only for the position it was built for, and otherwise a
            // new one is inflated. This keeps header, selected and plain layouts from being bound
            // to the wrong row.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
                if (holder.id != position) {
                    convertView = null;
                }
            }
            if (convertView == null) {
                // Example: a header row inflates list_item_header, a tag row whose tag ends with
                // the selected tag gets layoutSelected, and any other tag row gets layout.
                convertView = this.inflater.inflate(item.tag == null ? R.layout.list_item_header : item.tag.getTag().endsWith(Shared.getConfig().selectedTags().getSelectedTag()) ? layoutSelected : layout, null);
                holder = new Holder();
                holder.id = position;
                if (item.tag == null) {
                    holder.txt = (TextView) convertView.findViewById(R.id.txtName);
                } else {
                    holder.img = (ImageView) convertView.findViewById(R.id.img);
                    holder.txt = (TextView) convertView.findViewById(R.id.txt);
                    holder.imgBuy = (ImageView) convertView.findViewById(R.id.imgBuy);
                    holder.imgGoogle = (ImageView) convertView.findViewById(R.id.imgGoogle);
                    holder.imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
                }
                // Download-state views are looked up only outside startup; at startup they stay
                // null and the version block below skips them.
                if (!startUp) {
                    holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.imgBook = (ImageView) convertView.findViewById(R.id.imgBook);
                    holder.imgData = (ImageView) convertView.findViewById(R.id.imgData);
                    holder.imgMap = (ImageView) convertView.findViewById(R.id.imgMap);
                    holder.imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
                }
                convertView.setTag(holder);
            }
            // Reset before binding, so the download icon shows only on tag rows when showDownload
            // is set; header rows keep it hidden.
            if (holder.imgDownload != null) {
                holder.imgDownload.setVisibility(View.GONE);
                holder.imgDownload.setOnClickListener(null);
            }
            if (item.tag == null) {
                holder.txt.setText(item.text);
            } else {
                if (showDownload) {
                    holder.imgDownload.setVisibility(View.VISIBLE);
                    // The icon selects with showDetail true, and the fragment turns that into
                    // onTagSelected followed by a dismiss.
                    holder.imgDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }
                            listener.onTagSelected(item.tag, true);
                        }
                    });
                }
                // Shows the tag's current icon; PhotoLoder replaces it later and refreshes the
                // list.
                holder.img.setImageDrawable(item.tag.getIcon());
                holder.txt.setText(item.tag.getName());
                int pt = item.tag.getPurchaseType();
                // Buy controls never show at startup, and purchase types 0 and 3 also hide both.
                // Type 1 shows only the buy icon, wired to raiseBuy. Any other type hides both and
                // attaches raiseView to the Google icon.
                if (startUp || pt == 0 || pt == 3) {
                    holder.imgBuy.setVisibility(View.GONE);
                    holder.imgGoogle.setVisibility(View.GONE);
                } else if (pt == 1) {
                    holder.imgBuy.setVisibility(View.VISIBLE);
                    holder.imgBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            raiseBuy(item.tag);
                        }
                    });
                    holder.imgGoogle.setVisibility(View.GONE);
                } else {
                    holder.imgBuy.setVisibility(View.GONE);
                    holder.imgGoogle.setVisibility(View.GONE);
                    holder.imgGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            raiseView(item.tag);
                        }
                    });
                }
                // Rows without a version keep their progress bar. Once onValidate stores one, each
                // icon shows its off drawable when needsBook, needsData or needsMap is true, and
                // its on drawable otherwise.
                if (item.version != null) {
                    if (holder.imgBook != null) {
                        holder.imgBook.setImageResource(item.version.needsBook() ? R.drawable.ic_downloaded_book_off : R.drawable.ic_downloaded_book_on);
                    }
                    if (holder.imgData != null) {
                        holder.imgData.setImageResource(item.version.needsData() ? R.drawable.ic_downloaded_data_off : R.drawable.ic_downloaded_data_on);
                    }
                    if (holder.imgMap != null) {
                        holder.imgMap.setImageResource(item.version.needsMap() ? R.drawable.ic_downloaded_map_off : R.drawable.ic_downloaded_map_on);
                    }
                    if (holder.progress != null) {
                        holder.progress.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        /**
         * allTags wins when both inputs are given; tags is read only when allTags is null.
         */
        private TagItems initTags(AdventureTags[] allTags, AdventureTag[] tags) {
            final TagItems items = new TagItems();
            // Both inputs null gives an empty list, so nothing is shown.
            if (allTags == null && tags == null) {
                return items;
            }
            int count;
            if (allTags == null) {
                count = tags.length;
                for (AdventureTag tag : tags) {
                    items.add(new TagItem(tag));
                }
            } else {
                count = allTags.length;
                for (AdventureTags adventure : allTags) {
                    // A header row is added only when there are several groups. Example: two
                    // groups of 3 and 2 tags give 2 headers plus 5 tag rows, 7 in all; a single
                    // group gives just its tag rows.
                    if (count > 1) {
                        items.add(new TagItem(adventure.getHeader()));
                    }
                    for (AdventureTag tag : adventure) {
                        items.add(new TagItem(tag));
                    }
                }
            }
            // Headers and tags are sorted together by Text.getSortName of the header text or tag
            // name, so the final order follows those names rather than group order.
            Collections.sort(items, new Comparator<TagItem>() {
                @Override
                public int compare(TagItem o1, TagItem o2) {
                    return Text.getSortName(o1.tag == null ? o1.text : o1.tag.getName()).compareTo(Text.getSortName(o2.tag == null ? o2.text : o2.tag.getName()));
                }
            });
            return items;
        }
        /**
         * Sets each tag's icon in doInBackground; onPostExecute redraws the list once every row
         * has been processed.
         */
        private class PhotoLoder extends AsyncTask<TagItems, Void, Void> {
            private final TagAdapter adapter;

            PhotoLoder(TagAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(TagItems... params) {
                final TagItems items = params[0];
                final Resources res = adapter.context.getResources();
                for (TagItem item : items) {
                    if (item.tag == null) {
                        continue;
                    }
                    final String tag = item.tag.getTag();
                    String url = item.tag.getIconKey();
                    // Rows with neither a tag string nor an icon key keep their current icon.
                    if (tag.length() == 0 && url.length() == 0) {
                        continue;
                    }
                    Photo photo;
                    boolean isSvg = false;
                    // A key that starts with http and is longer than four characters is its own
                    // download address, and it is SVG only if it ends in .svg. Otherwise the icon
                    // is an SVG named after the tag under a fixed base address.
                    if (url != null && url.length() > 4 && url.startsWith("http")) {
                        photo = new Photo(tag, url);
                        isSvg = url.endsWith(".svg");
                    } else {
                        isSvg = true;
                        url = "https://icons.example/app_mapping/icons/";
                        photo = new Photo(tag + ".svg", url);
                    }
                    Bitmap bmp = null;
                    final File file = new File(photo.getFileName());
                    // Downloads only when no local file exists; the second exists check catches a
                    // download that left no file.
                    if (!file.exists()) {
                        photo.download();
                    }
                    if (file.exists()) {
                        byte[] bytes = Photo.loadPhoto(file);
                        if (bytes != null) {
                            final BitmapFactory.Options options;
                            ByteArrayInputStream is = null;
                            // SVG data is rendered at the Small size; other images are decoded
                            // with BitmapFactory as mutable bitmaps.
                            if (isSvg) {
                                is = new ByteArrayInputStream(bytes);
                                bmp = SvgBitmap.createAndroidBitmap(is, SvgBitmap.ViewType.Small);
                            } else {
                                options = new BitmapFactory.Options();
                                options.inMutable = true;
                                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                    // A missing file, unreadable bytes or a failed decode all fall back to the
                    // bundled adventure image, so each processed row gets an icon.
                    if (bmp == null) {
                        bmp =  SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
                    }
                    // Stored on the AdventureTag, so getView picks it up after the refresh.
                    item.tag.setIcon( new BitmapDrawable(res, bmp));
                }
                return null;
            }
        }
        /**
         * Cached view lookups for one row; id records the position the view was built for, and
         * getView compares it before reuse.
         */
        private class Holder {
            ImageView img;
            ImageView imgBuy;
            ImageView imgGoogle;
            ImageView imgBook;
            ImageView imgData;
            ImageView imgMap;
            ImageView imgDownload;
            TextView txt;
            ProgressBar progress;
            int id;
        }
    }
}
