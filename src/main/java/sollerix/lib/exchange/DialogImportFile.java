/*
 * Lets the user pick a file to import from a list built for one of several import types, with
 * optional spinners for the type and the sort order. Choosing a type starts an ImporterTask, which
 * shows the wait view, builds an ImportFileAdapter for that type using the current sort index, and
 * hands it to refreshImport to fill the list. Re-sorting a list that is already loaded is done on
 * the main looper after a short delay. A click on a row passes the chosen file's Uri to the
 * listener and closes the dialog, and the orientation is locked while the dialog is open.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogImportFile extends DialogFragment {

    private ResultsListener listener;
    private ImportFileAdapter adapter;
    /**
     * Types on offer. Null means all ImportType values, and fewer than two hides the spinners.
     */
    private ImportFileAdapter.ImportType[] types;
    private ListView list;
    private View wait;
    private TextView txtInfo;
    private Activity activity;
    Spinner spinImportType;
    Spinner spinImportSort;
    /**
     * 0 selects name order and 1 the "last" order, matching the order of the sort labels.
     * ImporterTask reads it when it loads files, so a choice made before any list exists still
     * applies.
     */
    private int sortIndex = 0;

    public DialogImportFile() {
    }

    /**
     * Must be called before the dialog is created, because the fields are only read in
     * onCreateDialog and later.
     */
    public void setParams(ResultsListener listener, ImportFileAdapter.ImportType[] types)
    {
        this.listener = listener;
        this.types = types;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;

        activity = super.getActivity();
        Shared.orientationPreserve(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.dialog_import_data, null);

        if (types == null) {
            types = ImportFileAdapter.ImportType.values();
        }

        // With a single type there is nothing to choose, so the top frame is hidden and the files
        // load at once. That load starts before list and wait are looked up, which is why showWait
        // checks them for null.
        if (types.length < 2) {
            dialogView.findViewById(R.id.frameTop).setVisibility(View.GONE);
            ImportFileAdapter.ImportType importType = types[0];
            showFiles(importType);
        }
        else
        {
            ArrayList<String> list = new ArrayList<String>();
            for (ImportFileAdapter.ImportType type : types) {
                list.add(activity.getString(type.getTextId()));
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinImportType = (Spinner) dialogView.findViewById(R.id.spinImportType);
            // Every type selection reloads the list from scratch through a new ImporterTask.
            spinImportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    ImportFileAdapter.ImportType importType = types[position];
                    showFiles(importType);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    //ignore.
                }
            });

            spinImportType.setAdapter(dataAdapter);

            ArrayList<String> sortLabels = new ArrayList<String>();
            sortLabels.add(activity.getString(R.string.label_sort_name));
            sortLabels.add(activity.getString(R.string.label_sort_last));

            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, sortLabels);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinImportSort = (Spinner) dialogView.findViewById(R.id.spinImportSort);
            spinImportSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    sortFiles(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    //ignore.
                }
            });

            spinImportSort.setAdapter(sortAdapter);
        }

        // A row's position maps straight to the adapter item that returnResults looks up.
        list = (ListView) dialogView.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnResults(position);
            }
        });

        wait = dialogView.findViewById(R.id.wait);

        txtInfo = (TextView) dialogView.findViewById(R.id.txtInformDirs);
        txtInfo.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // No click handler is given. The AlertDialog closes itself, and that still ends in
        // onDismiss.
        builder.setNegativeButton(R.string.label_cancel, null);

        builder.setView(dialogView);
        builder.setCustomTitle(DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, super.getString(R.string.action_import_data)));

        dialog = builder.create();
        return dialog;
    }

    /**
     * Swaps the list for the wait view and disables both spinners while a load or sort is in
     * progress, so no second one can be started meanwhile.
     */
    private void showWait(boolean show) {
        // With a single import type the spinners are never set up, and the list may not exist yet.
        if (list != null && wait != null) {
            if (show) {
                list.setVisibility(View.GONE);
                wait.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                wait.setVisibility(View.GONE);
            }
        }

        if (spinImportType != null) {
            spinImportType.setEnabled(!show);
        }
        if (spinImportSort != null) {
            spinImportSort.setEnabled(!show);
        }
    }

    private void sortFiles(int type) {

        // Choosing the current order again does nothing. Since sortIndex starts at 0, selecting
        // the name entry first causes no work.
        if (sortIndex == type) {
            return;
        }

        sortIndex = type;

        if (adapter == null) {
            return;
        }

        showWait(true);

        // Posting with a 250 ms delay lets the wait view be drawn before the sort runs on the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.sort(type);
                DialogImportFile.this.showWait(false);
            }
        }, 250);
    }

    private void showFiles(ImportFileAdapter.ImportType type) {
        new ImporterTask(DialogImportFile.this).execute(type);
    }

    /**
     * If the row has no file, the dialog stays open. Otherwise it always dismisses, even when
     * there is no adapter or listener.
     */
    private void returnResults(int i) {

        if (adapter != null && listener != null) {
            ImportFile file = (ImportFile) adapter.getItem(i);
            if (file == null) {
                return;
            }

            listener.onImport(file.getUri());
        }
        super.dismiss();
    }

    /**
     * Called with each freshly loaded adapter. It replaces the old adapter, updates the info text
     * and brings the list back.
     */
    public void refreshImport(ImportFileAdapter adapter) {
        txtInfo.setText(adapter.getInfo());
        this.adapter = adapter;
        list.setAdapter(this.adapter);
        showWait(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Uses the activity stored in onCreateDialog to release the orientation lock.
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    public interface ResultsListener {
        void onImport(Uri uri);
    }

    /**
     * Builds the file adapter in doInBackground and passes it to the dialog in onPostExecute.
     */
    private static class ImporterTask extends AsyncTask<ImportFileAdapter.ImportType, Void, ImportFileAdapter> {

        private final DialogImportFile dialog;

        ImporterTask(DialogImportFile dialog) {
            this.dialog = dialog;
            // The wait view is shown as soon as the task is constructed, before execute is called.
            dialog.showWait(true);
        }

        @Override
        protected ImportFileAdapter doInBackground(ImportFileAdapter.ImportType... types) {

            if (types == null || types.length == 0) {
                return null;
            }

            ImportFileAdapter adapter = new ImportFileAdapter(dialog.activity);

            ImportFileAdapter.ImportType type = types[0];
            adapter.show(type, dialog.sortIndex);

            return adapter;
        }

        @Override
        protected void onPostExecute(ImportFileAdapter adapter) {
            dialog.refreshImport(adapter);
        }

    }

}
