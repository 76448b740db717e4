/*
 * Shows the license text with clickable links. The OK button records acceptance in Preferences,
 * sets ARGS_LICENSE_AGREEMENT as the result code, closes the form with RESULT_OK and plays a slide
 * transition.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityLicense extends BaseActivity
{
	/**
	 * Result code set in onOk so the caller can tell that the close came from this screen.
	 */
	public static final int ARGS_LICENSE_AGREEMENT = 5001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.activity_license);
		TextView txtLicenseText = (TextView)super.findViewById(R.id.txtLicenseText);
		txtLicenseText.setMovementMethod(LinkMovementMethod.getInstance());
		Button btnLicense = (Button)super.findViewById(R.id.btnLicense);
		btnLicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onOk();
			}
		});
	}

	private void onOk()
	{
		Preferences.instance().setShowLicenseAgreement(true);
		super.setResult(ARGS_LICENSE_AGREEMENT);
		super.closeForm(Activity.RESULT_OK);
		// The transition is set right after closing, so the slide animation replaces the default
		// one.
		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
	}

	@Override
	protected boolean onBackKey()
	{
		return false;
	}
}
