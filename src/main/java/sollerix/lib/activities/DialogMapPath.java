/*
 * Lists the storage paths found by SdCards, marks the one matching the current map path, and
 * reports choices to a MapSelectionListener. onCreateDialog loads the saved path from Preferences;
 * when that is empty, it derives a default from the first card's paths. Each row is labelled
 * internal or external and app or common. Tapping a row reports that row's path, and this fragment
 * does not dismiss itself then. The single button reports the initial path. Screen orientation is
 * held while the dialog exists and released in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.ExternalStorage;
import sollerix.lib.storage.SdCards;
import sollerix.lib.storage.StoragePath;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class DialogMapPath extends DialogFragment {
    private Activity activity;

    private String mapPath;
    private String[] valuesSD;
    private String[] valuesSDInfo;
    private CharSequence internal;
    private CharSequence external;
    private CharSequence storageApp;
    private CharSequence storageCommon;
    private MapSelectionListener listener;
    /**
     * Prefix of emulated storage from the EMULATED_STORAGE_TARGET variable, or "-" when unset;
     * empty only until onCreateDialog runs.
     */
    private String emulated = "";


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // Locks orientation for the dialog's lifetime; paired with orientationReset in onDismiss.
        Shared.orientationPreserve(activity);

        internal = activity.getText(R.string.label_storage_internal);
        external = activity.getText(R.string.label_storage_external);
        storageApp = activity.getText(R.string.label_storage_app);
        storageCommon = activity.getText(R.string.label_storage_common);
        emulated = getEnv("EMULATED_STORAGE_TARGET");

        // May be null or empty, which triggers the fallbacks below; also used to decide which row
        // is checked.
        mapPath = Preferences.getMapPath();

        SdCards sdCards = new SdCards(mapPath);
        // With no saved map path, walks the first card's paths. The first non-private path that lacks a trailing separator
        // gets one added, and the loop stops there. A path that already ends with a separator is
        // assigned but the loop keeps going, so a later path can overwrite it.
        if (sdCards.size() > 0) {
            StoragePaths requiredPaths = sdCards.get(0).getPaths();

            if (mapPath == null || mapPath.length() == 0) for (StoragePath p : requiredPaths) {
                if (!p.isPrivate()) {
                    mapPath = p.getFile().getAbsolutePath();
                    if (!mapPath.endsWith(File.separator)) {
                        mapPath += File.separator;
                        break;
                    }
                }
            }

            // Second fallback, used when every path on the first card is private: take the first
            // path whatever its privacy and ensure a trailing separator.
            if (mapPath == null || mapPath.length() == 0) {
                if (requiredPaths.size() > 0) {
                    mapPath = requiredPaths.get(0).getFile().getAbsolutePath();
                    if (!mapPath.endsWith(File.separator))
                        mapPath += File.separator;
                }
            }
        }

        // Parallel arrays indexed by row position: valuesSD supplies the path text and
        // valuesSDInfo the line under it.
        valuesSD = sdCards.getPaths();
        valuesSDInfo = sdCards.getPathInfos();

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);

        LayoutInflater li = LayoutInflater.from(activity);
        View view = li.inflate(R.layout.dialog_map_path, null);

        ListView list = view.findViewById(R.id.list);

        ArrayAdapter<String> pathAdapter = new ArrayAdapter<String>(activity, R.layout.list_item_sdcard, valuesSD) {
            class ViewHolder {
                TextView type;
                TextView typeDesc;
                RadioButton chk;
                TextView title;
                TextView subTitle;
                /**
                 * The position this row was built for; getView rebinds a recycled row only when
                 * this matches.
                 */
                int id;
            }

            // One holder field shared by the whole adapter, reassigned on every getView call
            // rather than kept per row.
            ViewHolder holder;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row;

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled view is kept only when its holder was built for this same position; a
                // row from another position is discarded and a fresh one inflated.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                    if (holder != null && holder.id != position) {
                        row = null;
                    } else {
                        row = convertView;
                    }
                } else {
                    row = null;
                }

                if (row == null) {
                    row = inflater.inflate(R.layout.list_item_sdcard, null);

                    holder = new ViewHolder();
                    holder.id = position;
                    holder.type = row.findViewById(R.id.txtType);
                    holder.typeDesc = row.findViewById(R.id.txtTypeDesc);
                    holder.title = row.findViewById(R.id.txtPath);
                    holder.subTitle = row.findViewById(R.id.txtFree);
                    holder.chk = row.findViewById(R.id.chkMapFolder);
                    row.setTag(holder);
                }

                String p = valuesSD[position];
                // A path containing "/android/data/" in any letter case is labelled app storage,
                // any other path common storage.
                boolean isExternal = p.toLowerCase().contains("/android/data/");
                CharSequence typeDesc = isExternal ? storageApp : storageCommon;

                boolean type = false;
                // Paths under the emulated prefix stay internal. When the variable is unset the
                // prefix is "-", so an absolute path such as "/storage/x" never matches and always
                // goes through the mount check.
                if (!p.startsWith(emulated)) {
                    // outside emulated storage: external only if the card holding the path is mounted
                    String root = ExternalStorage.getRootOfInnerSdCardFolder( new File(valuesSD[position]) );
                    type = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(new File(root)));
                }

                holder.type.setText(type ? external : internal);
                holder.typeDesc.setText(typeDesc);
                holder.title.setText(valuesSD[position]);
                holder.subTitle.setText(valuesSDInfo[position]);
                // The radio button shows checked when the path equals mapPath ignoring case.
                holder.chk.setChecked(mapPath.equalsIgnoreCase(valuesSD[position]));

                return row;
            }
        };

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Reports the tapped row's path straight to the listener; mapPath itself is not
                // changed.
                selectPath(position);
            }
        });
        list.setAdapter(pathAdapter);

        ad.setView(view);
        // Despite the OK label this is the negative button, and it reports mapPath, the loaded or
        // defaulted path, not a row tapped earlier.
        ad.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogMapPath.this.cancel();
            }
        });

        ad.setCustomTitle(DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, getString(R.string.label_select_map_path)));

        AlertDialog dialog = ad.create();
        // Fragment-level cancel is off, so back does not close the dialog; only the button does.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    private void cancel() {
        selectPath(mapPath);
    }

    private void selectPath(int position) {
        selectPath(valuesSD[position]);
    }

    private void selectPath(String path) {
        // With no listener set, selections are dropped silently.
        if (listener == null) return;
        listener.onMapSelected(path);
    }

    /**
     * Returns the trimmed variable value, or "-" when the variable is not defined.
     */
    private String getEnv(String env) {
        String s = System.getenv(env);
        if (s == null) s = "-";
        return s.trim();
    }

    public void setOnMapSelectionListener(MapSelectionListener listener) {
        this.listener = listener;
    }

    public interface MapSelectionListener {
        void onMapSelected(String path);
    }
}
