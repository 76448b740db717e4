/*
 * Shows a folder browser: a FolderAdapter lists subfolders, and the user can move up a level,
 * create a folder, rename a folder, and confirm the current folder. Call setParams before the
 * dialog is created, because onCreateDialog uses the starting folder for the title and the
 * adapter. The adapter reports navigation through onChange, which refreshes the title, the name
 * field and the up button. OK passes the adapter's current folder to the listener. Create and
 * rename open DialogName prompts whose callbacks return false when the adapter rejects the name,
 * which keeps the prompt open.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.NonScrollListView;
import sollerix.lib.db.Folder;
import sollerix.lib.db.FolderAdapter;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

@SuppressWarnings("WeakerAccess")
public class DialogFolder extends DialogFragment {
    /**
     * Starting folder; must be non-null before onCreateDialog, which reads its full path and hands
     * it to the adapter.
     */
    private Folder folder;

    private FolderSelectedListener listener;
    /**
     * Captured in onCreateDialog and used later to show name prompts and alerts; null before the
     * dialog is built.
     */
    private FragmentActivity activity;
    /**
     * The title TextView inside the custom title view, kept so onFolderChange can rewrite the path
     * shown.
     */
    private TextView title;
    private TextView txtName;
    private ImageView btnUp;
    /**
     * Holds the folder currently being browsed; ok() reads the selection from here, not from the
     * folder field.
     */
    private FolderAdapter adapter;


    /**
     * Must be called before show(), since onCreateDialog dereferences the folder without a null
     * check.
     */
    public void setParams(Folder folder, FolderSelectedListener listener) {
        this.folder = folder;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();

        LayoutInflater li = LayoutInflater.from(activity);
        View dialogView = li.inflate(R.layout.dialog_folder, null);

        // The title starts with the starting folder's full path; the alertTitle view is looked up
        // so later navigation can replace that text.
        View titleView = DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, folder.getFullPath());
        title = titleView.findViewById(R.id.alertTitle);

        btnUp = dialogView.findViewById(R.id.imgUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upFolder();
            }
        });

        txtName = dialogView.findViewById(R.id.txtName);

        ImageView btnNew = dialogView.findViewById(R.id.imgNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFolder();
            }
        });

        // Lists only folders, and routes the adapter's change and edit callbacks back into this
        // fragment.
        adapter = new FolderAdapter(activity, folder, FolderAdapter.FolderTypeEnum.Folders, new FolderAdapter.FolderChangeListener() {
            @Override
            public void onChange(Folder folder) {
                onFolderChange(folder);
            }

            @Override
            public void onEdit(Folder folder) {
                DialogFolder.this.onEdit(folder);
            }
        });

        NonScrollListView list = dialogView.findViewById(R.id.list);
        list.setDividerHeight(1);
        list.setAdapter(adapter);

        AlertDialog.Builder ad = new AlertDialog.Builder(this.activity);
        ad.setView(dialogView);
        ad.setCancelable(false);
        ad.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ok();
            }
        });
        ad.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        ad.setCustomTitle(titleView);

        AlertDialog dialog = ad.create();
        // These calls on the created dialog come after the builder's setCancelable(false), so back
        // or an outside tap still closes the dialog, without calling the listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void onEdit(final Folder folder) {
        DialogName dn = new DialogName();
        dn.setParams(folder.getName(), new DialogName.OnNameListener() {
            @Override
            public boolean onName(String name) {
                return editFolder(folder, name);
            }
        });

        // The rename prompt is a separate fragment on the activity's manager, tagged "EditName";
        // its result comes back through editFolder.
        FragmentManager fm = activity.getSupportFragmentManager();
        dn.show(fm, "EditName");
    }

    private void onFolderChange(Folder folder) {
        title.setText(folder.getFullPath());
        txtName.setText(folder.getName());
        // A folder with id 0 hides the up button; INVISIBLE keeps its layout space so the row does
        // not shift.
        btnUp.setVisibility(folder.getId() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void ok() {
        FolderSelectedListener listener = this.listener;
        if (listener != null) {
            // Reports the adapter's current folder, which differs from the starting folder once
            // the user has navigated.
            listener.onFolderSelected(adapter.getFolder());
        }
        super.dismiss();
    }

    private void cancel() {
        super.dismiss();
    }

    private void upFolder() {
        adapter.up();
    }

    private void newFolder() {
        DialogName dn = new DialogName();
        dn.setParams(new DialogName.OnNameListener() {
            @Override
            public boolean onName(String name) {
                return addFolder(name);
            }
        });

        FragmentManager fm = this.activity.getSupportFragmentManager();
        dn.show(fm, "SelectName");
    }

    /**
     * Returns true when the adapter accepts the rename. On failure it shows a folder-exists alert
     * and returns false, so DialogName.ok() leaves the prompt open for another try.
     */
    private boolean editFolder(Folder folder, String name) {
        if (adapter.editFolder(folder, name)) return true;

        LayoutInflater li = getLayoutInflater();
        View view = DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, getString(R.string.app_name));

        String msg = activity.getString(R.string.msg_folder_exists, name);

        // The blank lines around the message pad it vertically in the alert.
        new AlertDialog.Builder(this.activity)
                .setMessage("\n" + msg + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(view)
                .show();

        return false;
    }

    /**
     * Same contract as editFolder, but for creating a folder through the adapter.
     */
    private boolean addFolder(String name) {
        if (adapter.addFolder(name)) return true;

        LayoutInflater li = getLayoutInflater();
        View view = DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, getString(R.string.app_name));

        String msg = activity.getString(R.string.msg_folder_exists, name);

        new AlertDialog.Builder(this.activity)
                .setMessage("\n" + msg + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(view)
                .show();

        return false;
    }

    public interface FolderSelectedListener {
        void onFolderSelected(Folder folder);
    }
}
