/*
 * Shows a message with up to three buttons and an optional checkbox, reporting clicks and checkbox
 * changes to a DialogMessageInterface. Button labels arrive either as strings or as resource ids
 * through the setParams overloads. validateParams turns them into final strings when the dialog is
 * created, and an empty label means that button is left out. Orientation is locked at creation and
 * released by dismiss() or onCancel. It extends the platform android.app.DialogFragment, not the
 * androidx one.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.NumberFormat;

@SuppressWarnings("WeakerAccess")
public class DialogMessage extends DialogFragment {
	private String message;

	private String positiveMessage;
	private String negativeMessage;
	private String neutralMessage;

	private int positiveMessageId;
	private int negativeMessageId;
	private int neutralMessageId;

	private boolean checkBoxChecked;
	private boolean showCheckBox;

	private DialogMessageInterface listener;
	private Activity activity;


	/**
	 * Blank negative and neutral labels mean only the positive button appears.
	 */
	public void setParams(String message, String positiveMessage) {
		setParams(message, positiveMessage, "", "");
	}

	/**
	 * Ids of 0 for the other buttons mean they are not resolved and stay absent.
	 */
	public void setParams(String message, int positiveMessageId) {
		setParams(message, positiveMessageId, 0, 0);
	}

	public void setParams(String message, String positiveMessage, String negativeMessage) {
		setParams(message, positiveMessage, negativeMessage, "");
	}

	public void setParams(String message, int positiveMessageId, int negativeMessageId) {
		setParams(message, positiveMessageId, negativeMessageId, 0);
	}


	public void setParams(String message, String positiveMessage, String negativeMessage, String neutralMessage) {
		// Null labels and null message become "", so the length checks in onCreateDialog never see
		// null.
		this.message = validateString(message);
		this.positiveMessage = validateString(positiveMessage);
		this.negativeMessage = validateString(negativeMessage);
		this.neutralMessage = validateString(neutralMessage);
	}

	/**
	 * Stores the message as given, null included, and leaves any string labels from an earlier
	 * call untouched; a non-zero id replaces the matching string in validateParams.
	 */
	public void setParams(String message, int positiveMessageId, int negativeMessageId, int neutralMessageId) {
		this.message = message;
		this.positiveMessageId = positiveMessageId;
		this.negativeMessageId = negativeMessageId;
		this.neutralMessageId = neutralMessageId;
	}






	/**
	 * You can set check box visibily and value
	 * @param showCheckBox  is check box displayed in the dialog
	 * @param checkBoxChecked if display check box is also set this value reflect its value
	 */
	public void setCheckBox(boolean showCheckBox, boolean checkBoxChecked) {
		this.showCheckBox = showCheckBox;
		this.checkBoxChecked = checkBoxChecked;
	}
	

	
	
	private String validateString(String s) {
		if (s == null)
			s = "";
		return s;
	}
	
	
	/**
	 * A non-zero id wins over a string label. For example, positiveMessageId set to a string
	 * resource replaces positiveMessage with its text, while id 0 with a null positiveMessage
	 * yields "".
	 */
	private void validateParams(Activity activity) {
		if (positiveMessageId != 0)
			positiveMessage = activity.getString(positiveMessageId);
		positiveMessage = validateString(positiveMessage);

		if (negativeMessageId != 0)
			negativeMessage = activity.getString(negativeMessageId);
		negativeMessage = validateString(negativeMessage);

		if (neutralMessageId != 0)
			neutralMessage = activity.getString(neutralMessageId);
		neutralMessage = validateString(neutralMessage);
	}


	
	

    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		validateParams(activity);

		Shared.orientationPreserve(activity);
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		
		LayoutInflater li = LayoutInflater.from(this.activity);
		View view = li.inflate(R.layout.dialog_message, null);		
		
		TextView lbl = view.findViewById(R.id.lblMsg);
		lbl.setText(this.message);

		// The change listener is attached after setChecked, so the initial value does not fire
		// onChecked; only user toggles do.
		CheckBox chkNoShow = view.findViewById(R.id.chkShowAgain);
		if (showCheckBox) {
			chkNoShow.setChecked(checkBoxChecked);
			chkNoShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					raiseCheck(isChecked);
				}
			});
		} else {
			chkNoShow.setVisibility(View.GONE);
		}

        AlertDialog.Builder ad = new AlertDialog.Builder(this.activity);

		View title = DialogHelper.setDialogTitle(li, R.drawable.ic_launcher, getString(R.string.app_name));
        ad.setView(view);
        
        // Each button is added only when its resolved label is non-empty.
        if (positiveMessage.length() > 0) {
	        ad.setPositiveButton(positiveMessage,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	raisePositive();
	            }
	        });
        }
        
        if (negativeMessage.length() > 0) {
	        ad.setNegativeButton(negativeMessage,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	raiseNegative();
	            }
	        });
        }

        if (neutralMessage.length() > 0) {
			ad.setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					raiseNeutral();
				}
			});
        }

        ad.setCustomTitle(title);
        // Clears any plain title so only the custom title view is shown.
        ad.setTitle(null);
        
		AlertDialog dialog = ad.create();
		// Cancelling by back or outside tap bypasses dismiss(); onCancel resets the orientation and
		// reports it as negative.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
	
	@Override
	public void dismiss() {
		// Releases the orientation lock before the fragment is removed; raisePositive,
		// raiseNegative and raiseNeutral all come through here.
		Shared.orientationReset(this.activity);
		super.dismiss();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// Back or an outside tap reports onNegative, the same callback the negative button gives,
		// so the listener cannot tell them apart.
		super.onCancel(dialog);
		Shared.orientationReset(this.activity);
		if (listener == null) return;
		listener.onNegative();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);

	}


    /**
     * Dismisses first and then notifies, so the listener runs after the orientation reset; with no
     * listener the click only closes the dialog.
     */
    private void raisePositive() {
    	dismiss();
    	if (listener == null) return;
    	listener.onPositive();		
	}

    private void raiseNegative() {
    	dismiss();
    	if (listener == null) return;
    	listener.onNegative();
	}

    private void raiseNeutral() {
    	dismiss();
    	if (listener == null) return;
    	listener.onNeutral();
	}


	/**
	 * Forwards every user toggle of the checkbox; the dialog stays open.
	 */
	private void raiseCheck(boolean newVal) {
    	if (listener == null) return;
    	listener.onChecked(newVal);
	}
	



	public interface DialogMessageInterface {
		void onPositive();
		void onNegative();
		void onNeutral();
		void onChecked(boolean newVal);
	}
	
	public void setOnDialogMessageListener(DialogMessageInterface listener) {
		this.listener = listener;
	}
}
