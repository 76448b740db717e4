package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

public class DialogHelp extends DialogFragment
{
	private String formKey;

	public DialogHelp() { }

	public void setParameters(String formKey)
	{
		this.formKey = formKey;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// use the builder class for convenient dialog construction
		final Activity activity = super.getActivity();
		final LayoutInflater inflater = LayoutInflater.from(activity);
		String html = HelpContent.getHelp(activity, formKey);
		// set up webView
		View view = inflater.inflate(R.layout.activity_help, null);
		// If the cast fails, the view stays null, nothing is loaded and the dialog is built with
		// no web view.
		TnWebView webViewHelp = null;
		try {
			webViewHelp = (TnWebView) view.findViewById(R.id.webViewHelp);
		} catch (Exception ex) { }
		if (webViewHelp != null) {
			webViewHelp.setWebChromeClient(new WebChromeClient());
			webViewHelp.setWebViewClient(new WebViewClient());
			// The html comes from HelpContent.getHelp with this dialog's formKey and is loaded as
			// plain UTF-8 text, so a literal % or # in it is kept as written.
			webViewHelp.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(title);
    	// Close goes through getDialog(), so it relies on the dialog that this fragment shows and
    	// is built here.
    	builder.setView(webViewHelp)
				   .setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
				       @Override
				       public void onClick(DialogInterface dialog, int id) {
				           getDialog().cancel();
				       }
				   });
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
