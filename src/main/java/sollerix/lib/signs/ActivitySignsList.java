/*
 * Lists the signs of one container, given by a type and an id from intent extras, and loads them
 * through LoaderTask into a SignsListAdapter. Tapping a row opens ActivitySign, and an OK result
 * from it reloads the list at the last tapped row. A delete button asks for confirmation, removes
 * the sign from the database, sets dirty and reloads. dirty decides whether closing returns
 * RESULT_OK, the result that makes ActivitySigns reload.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySignsList extends BaseActivity {
    private SignsListAdapter adapter;

    private ListView list;

    private FrameLayout wait;

    /**
     * Extra keys that ActivitySigns fills before starting this screen.
     */
    public static final String ARGS_TYPE = "args_type";
    public static final String ARGS_ID = "args_id";

    /**
     * Stays Alone when the intent carries no extras.
     */
    private SignContainer.ContainerType type = SignContainer.ContainerType.Alone;

    private long containerId;

    private final int REQUEST_SIGN = 1001;

    private int position = -1;

    /**
     * Set by any delete. It makes closing report RESULT_OK.
     */
    private boolean dirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_data);

        setTitle(R.string.app_name);
        setSubtitle(R.string.action_signs);
        setHomeButtonEnabled(true);

        list = (ListView)findViewById(R.id.list) ;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                showSign(pos);
            }
        });

        wait = (FrameLayout)findViewById(R.id.frameWait);

        Intent i = getIntent();
        if (i != null) {
            // Missing extras read as 0. fromLong maps the stored type id back to a ContainerType.
            type = SignContainer.ContainerType.fromLong(i.getLongExtra(ARGS_TYPE, 0L));
            containerId = i.getLongExtra(ARGS_ID, 0L);
        }

        refresh();

        setTitle();
    }

    /**
     * Keeps the default subtitle when the type is Alone, the id is 0 or the trimmed name is empty.
     * Adventure names come from getName(true), and every other type loads a Track by id.
     */
    private void setTitle() {
        if (type == SignContainer.ContainerType.Alone) return;
        if (containerId == 0L) return;

        String name;
        if (type == SignContainer.ContainerType.Adventure) {
            Adventure adventure = new Adventure(containerId);
            name = adventure.getName(true).trim();
        } else {
            Track track = new Track();
            track.load(containerId);
            name = track.getName().trim();
        }

        if (name.length() == 0) return;

        setSubtitle(name);
    }

    private void refresh() {
        wait.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        // The container id is the task's only argument, read back as longs[0].
        new LoaderTask(this, type).execute(containerId);
    }

    /**
     * Gets the signs for the given type and container id, wraps them in an adapter, and passes the
     * adapter to showData.
     */
    private class LoaderTask extends AsyncTask<Long, Void, SignsListAdapter> {
        private ActivitySignsList activity;
        private SignContainer.ContainerType type;

        public LoaderTask(ActivitySignsList caller, SignContainer.ContainerType type) {
            activity = caller;
            this.type = type;
        }

        @Override
        protected SignsListAdapter doInBackground(Long... longs) {
            Signs items = Signs.getSigns(type, longs[0]);

            return new SignsListAdapter(activity, items);
        }

        @Override
        protected void onPostExecute(SignsListAdapter adapter) {
            activity.showData(adapter);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SIGN) {
            if (resultCode == RESULT_OK) {
                refresh();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showData(SignsListAdapter items) {
        adapter = items;
        // A delete request from a row goes through the confirmation dialog first.
        adapter.setOnButtonActionInterface(new SignsListAdapter.ButtonActionInterface() {
            @Override
            public void onDelete(long signId) {
                delete(signId);
            }
        });
        list.setAdapter(adapter);

        // Scrolls back to the last tapped row after a reload. The initial -1 skips this.
        if (position >= 0) list.setSelection(position);

        wait.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    private void delete(final long signId) {
        View v = DialogHelper.setDialogTitle(this.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_delete_sign_post) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner(signId);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(v)
                .show();
    }

    /**
     * Deletes the sign, the signs whose parent is this sign, and the sign's item rows. The
     * database is closed before the reload starts.
     */
    private void deleteInner(long signId) {
        SqlDatabase db = Database.openSecondWriteble();
        db.execSQL("delete from signs where _id = " + signId + " or parent = " + signId);
        db.execSQL("delete from sign_items where sign_id = " + signId);
        db.close();

        dirty = true;

        refresh();
    }

    private void showSign(int pos) {
        this.position = pos;

        Sign sign = (Sign) adapter.getItem(pos);

        Intent i = new Intent(this, ActivitySign.class);
        // Passes the sign id to ActivitySign under the key args_sign_id.
        i.putExtra("args_sign_id", sign.getId());
        openActivityForResult(i, REQUEST_SIGN);
    }

    /**
     * Reports RESULT_OK only after a delete. Otherwise it closes through closeForm() without a
     * result code.
     */
    private boolean closeWithResult() {
        if (dirty) {
            closeForm(RESULT_OK);
        } else {
            closeForm();
        }

        return true;
    }

    @Override
    protected boolean onBackKey() {
        return closeWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return closeWithResult();
        }

        return super.onOptionsItemSelected(item);
    }
}
