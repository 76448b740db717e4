/*
 * Shows signs grouped by container in an expandable list and lets the user select, show, hide and
 * export them. refresh hides the list behind a wait frame and starts LoaderTask. LoaderTask builds
 * a SignsAdapter and passes it to showSigns, which binds it, expands every group, returns to the
 * last tapped child and updates the menu. onCreateOptionsMenu fills the menu item fields, and
 * prepareMenu reads them whenever the adapter reports a visibility or selection change. Tapping a
 * child opens ActivitySignsList, and an OK result from that screen reloads the list. Export opens
 * a dialog and, on success, offers to send the written file through a share chooser.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.io.File;

public class ActivitySigns extends BaseActivity {
    private SignsAdapter adapter;
    private ExpandableListView list;

    private FrameLayout wait;

    private MenuItem mnuExport;
    private MenuItem mnuShowAll;
    private MenuItem mnuShowNone;
    private MenuItem mnuShowInvert;
    private MenuItem mnuSelectAll;
    private MenuItem mnuSelectNone;
    private MenuItem mnuSelectInvert;

    /**
     * Only an OK result for this request code reloads the list. Any other code or result goes to
     * the base class.
     */
    private final int REQUEST_SIGNS = 1001;

    /**
     * Last tapped group and child, kept so the reload after ActivitySignsList returns can select
     * the same child. -1 means nothing has been tapped yet.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pois);

        setTitle(R.string.app_name);
        setSubtitle(R.string.action_signs);
        setHomeButtonEnabled(true);

        list = (ExpandableListView)findViewById(R.id.list) ;
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long l) {
                showSign(groupPosition, childPosition);
                // Returning true marks the child click as handled.
                return true;
            }
        });

        wait = (FrameLayout)findViewById(R.id.frameWait);

        refresh();
    }

    /**
     * Called on create and after an OK return from the list screen. The wait frame covers the list
     * until showSigns gets the new adapter.
     */
    private void refresh() {
        wait.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        new LoaderTask(this).execute();
    }

    /**
     * Each action is shown only when it would change something, and every item is hidden while no
     * adapter exists. For example, with every sign selected, Select all and Invert are hidden and
     * Select none is shown. Invert is shown only in a mixed state, because inverting all or none
     * does the same as the opposite bulk action. Export needs at least one selected sign.
     */
    private void prepareMenu() {
        if (adapter == null) {
            setMenu(mnuExport, false);

            setMenu(mnuShowAll, false);
            setMenu(mnuShowNone, false);
            setMenu(mnuShowInvert, false);

            setMenu(mnuSelectAll, false);
            setMenu(mnuSelectNone, false);
            setMenu(mnuSelectInvert, false);
            return;
        }

        boolean selectedAll = adapter.areAllSelected();
        boolean selectedNone = adapter.areNoneSelected();

        setMenu(mnuExport, !selectedNone);

        setMenu(mnuSelectAll, !selectedAll);
        setMenu(mnuSelectNone, !selectedNone);
        setMenu(mnuSelectInvert, !selectedAll && !selectedNone);

        boolean visibleAll = adapter.areAllVisible();
        boolean visibleNone = adapter.areNoneVisible();

        setMenu(mnuShowAll, !visibleAll);
        setMenu(mnuShowNone, !visibleNone);
        setMenu(mnuShowInvert, !visibleAll && !visibleNone);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to appear, so visibility matches the current selection.
        prepareMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This changes visibility, not the enabled state. A null item is
     * ignored because the menu may not be inflated yet.
     */
    private void setMenu(MenuItem item, boolean visible) {
        if (item == null) return;
        item.setVisible(visible);
    }

    private void showSign(int groupPosition, int childPosition) {
        // Stored before the adapter check so the position is still kept for the next reload.
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;

        if (adapter == null) return;

        SignContainer container = (SignContainer)adapter.getGroup(groupPosition);
        SignContainerItem item = (SignContainerItem)adapter.getChild(groupPosition, childPosition);

        Intent i = new Intent(this, ActivitySignsList.class);
        // ActivitySignsList reads both extras as longs under these keys: the container type id and
        // the child's id.
        i.putExtra(ActivitySignsList.ARGS_TYPE, container.getType().getId());
        i.putExtra(ActivitySignsList.ARGS_ID, item.getId());
        openActivityForResult(i, REQUEST_SIGNS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SIGNS) {
            if (resultCode == RESULT_OK) {
                refresh();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Holds the activity explicitly. The adapter is built in doInBackground and passed to
     * showSigns through onPostExecute.
     */
    private static class LoaderTask extends AsyncTask<Void, Void, SignsAdapter> {
        private final ActivitySigns activity;

        private LoaderTask(ActivitySigns caller) {
            activity = caller;
        }

        @Override
        protected SignsAdapter doInBackground(Void... voids) {
            return new SignsAdapter(activity);
        }

        @Override
        protected void onPostExecute(SignsAdapter adapter) {
            activity.showSigns(adapter);
        }
    }

    private void showSigns(SignsAdapter items) {
        adapter = items;
        // Selection or visibility changes reported by the adapter update the menu items.
        adapter.setOnStateChangeListener(new SignsAdapter.StateChangeListener() {
            @Override
            public void onVisibleChange() {
                prepareMenu();
            }

            @Override
            public void onCheckedChange() {
                prepareMenu();
            }
        });
        list.setAdapter(adapter);

        // Expands every group so all children are visible after each load.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }

        // Moves back to the child tapped before the list screen opened. The initial -1/-1 pair
        // skips this.
        if (groupPosition >= 0 || childPosition >= 0) {
            list.setSelectedChild(groupPosition, childPosition, true);
        }

        wait.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        prepareMenu();
    }

    /**
     * The selection helpers update the menu themselves. Each helper returns true, so
     * onOptionsItemSelected reports the item as handled.
     */
    private boolean selectAll() {
        if (adapter != null) adapter.selectAll();
        prepareMenu();
        return true;
    }

    private boolean unSelectAll() {
        if (adapter != null) adapter.unSelectAll();
        prepareMenu();
        return true;
    }

    private boolean invertSelection() {
        if (adapter != null) adapter.invertSelection();
        prepareMenu();
        return true;
    }

    /**
     * Unlike the selection helpers, these do not call prepareMenu directly.
     */
    private boolean showAll() {
        if (adapter != null) adapter.showAll();
        return true;
    }

    private boolean hideAll() {
        if (adapter != null) adapter.hideAll();
        return true;
    }

    private boolean invertVisibility() {
        if (adapter != null) adapter.invertVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home closes with RESULT_OK, the same as the back key.
            return closeForm(RESULT_OK);
        }

        if (id == R.id.action_data_export) {
            return export();
        }

        if (id == R.id.action_select_all) {
            return selectAll();
        }
        if (id == R.id.action_select_none) {
            return unSelectAll();
        }
        if (id == R.id.action_select_invert) {
            return invertSelection();
        }

        if (id == R.id.action_show_all) {
            return showAll();
        }
        if (id == R.id.action_show_none) {
            return hideAll();
        }
        if (id == R.id.action_show_invert) {
            return invertVisibility();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signs, menu);

        // References kept for prepareMenu. They stay null until this runs, and setMenu ignores
        // null items.
        mnuExport = menu.findItem(R.id.action_data_export);

        mnuShowAll = menu.findItem(R.id.action_show_all);
        mnuShowNone = menu.findItem(R.id.action_show_none);
        mnuShowInvert = menu.findItem(R.id.action_show_invert);

        mnuSelectAll = menu.findItem(R.id.action_select_all);
        mnuSelectNone = menu.findItem(R.id.action_select_none);
        mnuSelectInvert = menu.findItem(R.id.action_select_invert);

        return true;
    }

    @Override
    protected boolean onBackKey() {
        // Back always returns RESULT_OK and consumes the key.
        closeForm(RESULT_OK);
        return true;
    }

    /*
        Экспорт пунктов
     */
    private boolean export() {
        DialogExport dialog = new DialogExport();
        // The dialog gets the current adapter and reports back through onExport with a success
        // flag and the file name. Cancel does nothing.
        dialog.setParams(adapter,
                new DialogExport.ExportInterface(){
                    @Override
                    public void onExport(boolean ok, String filename) {
                        exportResults(ok, filename);
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
        dialog.show(getSupportFragmentManager(), "EXPORTSIGNS");
        return true;
    }

    /**
     * On failure, shows a message with the file name. On success, asks whether to send the file,
     * and Yes calls sendMail.
     */
    private void exportResults(boolean ok, String filename) {
        if (!ok) {
            showMessage(getString(R.string.label_export_signs_failed, filename));
            return;
        }

        View v = DialogHelper.setDialogTitle(this.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.label_export_signs_success, filename) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMail(filename);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(v)
                .show();
    }

    /**
     * Does nothing if the file is not on disk. Otherwise builds an ACTION_SEND intent: the subject
     * is the app name plus the file name, and the file is attached as EXTRA_STREAM through
     * FileUtils.getUri. A chooser lets the user pick the sending app.
     */
    private void sendMail(String dbFileName) {
        File dbFile = new File(dbFileName);
        if (!dbFile.exists()) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + dbFile.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + dbFile.getName());
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(this, dbFile));
        this.startActivity(Intent.createChooser(sendIntent, getString(R.string.label_share_choose)));
    }
}
