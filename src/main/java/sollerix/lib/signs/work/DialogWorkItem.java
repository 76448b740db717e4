/*
 * Edits one WorkItem inside a dialog fragment, using the same layout and WorkItemEditor as the
 * full screen, with this fragment as holder. setParams must be called before showing, because
 * onCreateDialog reads the item. The buttons are rewired once the dialog shows, so it closes only
 * in onSave or through cancel. onSave passes the item to the listener before dismissing. Screen
 * orientation is held while the dialog exists and released in onDismiss. Photos, child items and a
 * crosshair point are not offered.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class DialogWorkItem extends DialogFragment implements WorkItemEditor.WorkItemHolder {
    public interface SaveListener {
        void onSave(WorkItem workItem);
    }

    private Activity activity;
    private WorkItem workItem;
    private WorkItemEditor editor;
    private SaveListener listener;
    private View rootView;

    /**
     * Must run before the dialog is shown; a null listener only skips the callback in onSave.
     */
    public void setParams(SaveListener listener, WorkItem workItem) {
        this.listener = listener;
        this.workItem = workItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.orientationPreserve(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.activity_workitem, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rootView);
        builder.setCancelable(false);
        // The handler is set in onShow instead; replacing the button's click listener keeps the
        // dialog from dismissing itself on OK.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        Bitmap bitmap = SvgBitmap.createAdventureAndroidBitmap(workItem.getImagePath(), SvgBitmap.ViewType.Small);

        View view = DialogHelper.setDialogTitle(inflater,
                bitmap,
                super.getString(workItem.getTextId())
        );

        builder.setCustomTitle(view);
        final AlertDialog dialog = builder.create();
        // With both flags off, the back key and outside touches do nothing, so only the two
        // buttons can end the dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        okClick();
                    }
                });

                // Replaced as well, so that cancel is reached without the builder's automatic
                // dismissal.
                btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancel();
                    }
                });
            }
        });

        // rootView is assigned above, so getRootView already returns the inflated layout when the
        // editor is built.
        editor = new WorkItemEditor(this);
        // A stored item (positive id) starts with the keyboard hidden; a new one starts with it
        // shown.
        if (workItem.getId() > 0) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    private void okClick() {
        editor.save();
    }

    /**
     * When the editor is dirty, yes dismisses and drops the changes, while no keeps the dialog
     * open.
     */
    private void cancel() {
        if (editor.isDirty()) {
            View titleView = DialogHelper.setDialogTitle(
                    activity.getLayoutInflater(),
                    R.drawable.ic_launcher,
                    super.getString(R.string.app_name)
            );

            new AlertDialog.Builder(activity)
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
                    .show();

            return;
        }

        super.dismiss();
    }

    @Override
    public Context getObjectContext() {
        return activity;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public WorkItem getLqtPoint() {
        return workItem;
    }

    @Override
    public TrackPoint getPointGps() {
        TrackPoint pt = new TrackPoint(workItem.getLatitude(), workItem.getLongitude());
        pt.setAltitude(workItem.getAltitude());
        return pt;
    }

    @Override
    public TrackPoint getPointCrossHair() {
        // The dialog has no crosshair position.
        return null;
    }

    @Override
    public void addChild() {

    }

    @Override
    public void editWorkItem(WorkItem workItem) {

    }

    @Override
    public void onSave(WorkItem workItem) {
        if (listener != null) listener.onSave(workItem);
        super.dismiss();
    }

    @Override
    public boolean supportsPhoto() {
        return false;
    }

    @Override
    public void requestPhoto(ImageView iv) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with the orientationPreserve call in onCreateDialog.
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }
}
