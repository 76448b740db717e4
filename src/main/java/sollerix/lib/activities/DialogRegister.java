/*
 * Runs a two-step account dialog: an information text first, then a mail and password form, then a
 * waiting panel while an AppLogin check runs. The mode field, set only by setStatus, decides both
 * which panel is visible and what the positive button does: from mode 0 it reveals the form,
 * otherwise it checks the input and starts the login. The positive button is wired in onStart
 * rather than through the builder, so a click does not close the dialog. Success notifies the
 * OnRegisterListener and dismisses; orientation is locked on create and restored on dismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.AppLogin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog to ask for TopoGuide mail and password and log in with them.
 */
public class DialogRegister extends DialogFragment {

    /**
     * Text for the info panel, parsed as HTML; when null, titleRes is resolved in onCreateDialog,
     * and a zero id gives an empty text.
     */
    private String title;
    private int titleRes;
    private Activity activity;
    private TextView txtInfo;
    private TextView txtMail;
    private TextView txtPassword;
    private LinearLayout frameLogin;
    private FrameLayout frameWait;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Current panel: 0 is the info text, 1 the login form, and any other value the waiting panel
     * with both buttons disabled.
     */
    private int mode;

    private OnRegisterListener listener;

    public interface OnRegisterListener {
        // Register success
        void onRegister();
    }

    //======================================================================================
    //  Init Dialog
    //======================================================================================

    /**
     * Set the dialog title
     * @param title Dialog title and info text
     */
    public void setParams(String title) {
        this.title = title;
    }

    /**
     * Set the dialog title
     * @param titleRes Dialog ID title and info text
     */
    public void setParams(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Disable Landscape
        activity = super.getActivity();
        Shared.orientationPreserve(activity);

        // Get title text
        if (title == null) {
            // A string set with setParams(String) wins over a resource id; with neither set the
            // info text is empty.
            if (titleRes == 0)
                title = "";
            else
                title = activity.getString(titleRes);
        }

        // Inflate the custom
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_register, null);

        // Get the different views
        txtInfo = (TextView)dialogView.findViewById(R.id.txtInfo);
        txtInfo.setText(Html.fromHtml(title));
        // LinkMovementMethod makes links inside the HTML text clickable.
        txtInfo.setMovementMethod(LinkMovementMethod.getInstance());
        txtMail = (TextView)dialogView.findViewById(R.id.txtMail);
        txtPassword = (TextView)dialogView.findViewById(R.id.txtPassword);
        frameLogin = (LinearLayout)dialogView.findViewById(R.id.frameLogin);
        frameWait = (FrameLayout)dialogView.findViewById(R.id.frameWait);
        // Runs before the dialog buttons exist, so btnOk and btnCancel are still null here and
        // setButtonEnable skips them; only the panels change.
        setStatus(0);

        // Create and return the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // No listener is given here, because a builder listener would dismiss the dialog on click;
        // onStart attaches its own handler instead.
        builder.setPositiveButton(R.string.label_register, null);
        builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back returns true only on key-up, which consumes it; key-down and every other
                // key return false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Consume the back key
                        return true;
                    }

                }
                return false;
            }
        });
        View titleView = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher,
                activity.getString(R.string.app_name));
        builder.setCustomTitle(titleView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Return the AlertDialog
        return dialog;
    }

    //======================================================================================
    //  Dialog events
    //======================================================================================

    @Override
    public void onStart()
    {
        super.onStart();

        //As the dialog uses a custom layout, the buttons have to be activated here.
        AlertDialog d = (AlertDialog)getDialog();
        // With no dialog there are no buttons to wire, so the handler setup is skipped.
        if (d == null)
            return;

        // Replaces the button's default handler, so clicks route to ok() and the dialog stays open
        // between steps.
        btnOk = d.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               ok();
            }
        });
        btnCancel = d.getButton(AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * Stores the mode and makes exactly one of the three panels visible; the buttons stay enabled
     * in modes 0 and 1 and are disabled while waiting, so neither can be pressed during the login.
     */
    private void setStatus(int status) {
        mode = status;
        if (status == 0) {
            txtInfo.setVisibility(View.VISIBLE);
            frameLogin.setVisibility(View.GONE);
            frameWait.setVisibility(View.GONE);
            setButtonEnable(btnOk, true);
            setButtonEnable(btnCancel, true);
        } else if (status == 1) {
            txtInfo.setVisibility(View.GONE);
            frameLogin.setVisibility(View.VISIBLE);
            frameWait.setVisibility(View.GONE);
            setButtonEnable(btnOk, true);
            setButtonEnable(btnCancel, true);
        } else {
            txtInfo.setVisibility(View.GONE);
            frameLogin.setVisibility(View.GONE);
            frameWait.setVisibility(View.VISIBLE);
            setButtonEnable(btnOk, false);
            setButtonEnable(btnCancel, false);
        }
    }

    private void setButtonEnable(Button button, boolean enabled) {
        if (button == null)
            return;
        button.setEnabled(enabled);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    //======================================================================================
    //  Topoguide events
    //======================================================================================

    private void ok() {
        // Mode 0 only switches to the form; mode 1, and mode 2 although its button is disabled
        // then, goes on to the input checks.
        if (mode == 0) {
            okFirst();
        } else {
            okSecond();
        }
    }

    private void okFirst() {
        setStatus(1);
    }

    private void okSecond() {

        // Get input Data
        String mail = txtMail.getText().toString();
        // Empty fields show a message and keep the form open; the text is not trimmed, so spaces
        // count as input.
        if (mail.length() == 0) {
            // Mail is mandatory
            showMessage(R.string.msg_email);
            return;
        }
        String password = txtPassword.getText().toString();
        if (password.length() == 0) {
            // Password is mandatory
            showMessage(R.string.msg_no_password1);
            return;
        }

        // Ask for TopoGuide registration
        setStatus(2);
        // The wait panel is shown before the request starts; the anonymous listener routes the
        // validation result to validate() and any message to a separate alert.
        final AppLogin login = new AppLogin(mail, password);
        login.refresh(new AppLogin.AppLoginListener() {
            @Override
            public void onValidate(boolean validate) {
                validate(login, validate);
            }

            @Override
            public void onMessage(int msgId) {
                showMessage(msgId);
            }

            @Override
            public void onMessage(String message) {
                showMessage(message);
            }
        });
    }



    private void validate(AppLogin login,boolean valid) {
        // Returns to the form whatever the result, so after a failed login the user can correct
        // the fields and press again.
        setStatus(1);
        if (valid) {
            // On success the listener, if any, is called before the dialog is dismissed.
            if (listener != null) {
                listener.onRegister();
            }
            super.dismiss();
        }
    }

    /**
     * Stores the mail in Preferences, dismisses, then notifies the listener when one is set.
     */
    private void register(String mail) {

        // Set the TopoGuide mail
        Preferences.instance().setTopoGuideMail(mail);

        // Close the dialog
        super.dismiss();
        if (listener == null)
            return;
        listener.onRegister();
    }

    //======================================================================================
    //  Show messages
    //======================================================================================

    private void showMessage(int msgId) {
        showMessage(super.getString(msgId));
    }

    private void showMessage(String message) {
        View view = DialogHelper.setDialogTitle(
                activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        // Shows a separate alert above this dialog, with the message padded by a blank line above
        // and below.
        new AlertDialog.Builder(activity)
                .setMessage("\n" + message + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(view).show();
    }

    //======================================================================================
    //  Event Handling
    //======================================================================================

    /** Define the callback endpoint */
    public void setOnRegisterListener(OnRegisterListener onRegisterListener) {
        // When no listener is set, a successful login only closes the dialog.
        this.listener = onRegisterListener;
    }
}
