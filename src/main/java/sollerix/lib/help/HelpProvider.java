/*
 * Starts the help, app info, legend, what's-new and startup-help screens and passes choices as
 * extras keyed by the constants below. What's-new and startup help appear once each: the app's
 * version code is stored in Preferences under "whatsnew" or a per-class "startup_" key and checked
 * on later calls. showWhatsNew stores the version itself, while for startup help it is stored only
 * when closeStartupHelp is called with the same key.
 */
package sollerix.lib.help;

import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class HelpProvider
{
	public final static String argsAppInfo = "argsAppInfo";
	public final static String appHelp = "appHelp";
	public final static String appLegend = "appLegend";
	public final static String appInfoFolder = "appInfoFolder";
	public final static String appInfoId = "appInfoId";
	public final static String appInfoHeader = "appInfoHeader";
	public final static String formKey = "formKey";
	public final static String className = "className";
	static final String layoutResId = "layoutResId";

	static void showHelp(FragmentActivity activity, String formKey)
	{
		showHelp(activity, formKey, false);
	}

	/**
	 * The dialog goes through the framework fragment manager; otherwise ActivityHelp gets the key
	 * under "formKey", the same text as the formKey constant.
	 */
	static void showHelp(FragmentActivity activity, String formKey, boolean asDialog)
	{
		if (asDialog) {
			DialogHelp dialog = new DialogHelp();
			dialog.setParameters(formKey);
			dialog.show(activity.getFragmentManager(), "HelpDialog");
		}
		else {
			Intent intent = new Intent(activity, ActivityHelp.class);
			Bundle args = new Bundle();
			args.putString("formKey", formKey);
			intent.putExtras(args);
			activity.startActivity(intent);
		}
	}

	public static void showHelp(FragmentActivity activity)
	{
		Intent intent = Shared.createAppInfoIntent(activity);

		Bundle args = new Bundle();
		args.putBoolean(appHelp, true);
		intent.putExtras(args);

		activity.startActivity(intent);
	}

	public static void showAppInfo(BaseActivityWithResults activity)
	{
		activity.openActivityForResult(Shared.createAppInfoIntent(activity), ActivityMap.REQUEST_ADVENTURES);
	}

	public static void showAppLegend(FragmentActivity activity, MapItem selInfo)
	{
		// Does nothing when there is no item or it has no legend.
		if (selInfo == null || !selInfo.hasLegend()) return;

		Intent intent = Shared.createAppInfoIntent(activity);

		Bundle args = new Bundle();
		args.putBoolean(appLegend, true);
		args.putString(appInfoId, selInfo.getLegendKeys());
		args.putString(appInfoHeader, activity.getString(selInfo.getLegendTextIds()));
		intent.putExtras(args);

		activity.startActivity(intent);
	}

	public static void showWhatsNew(Context ctx)
	{
		Preferences appSettings = getAppSettings();
		if (appSettings == null) return;
		int version = getVersion(ctx);
		int whatsnew = appSettings.getInt("whatsnew", 0);
		// Shown only when the stored version is below the current one: a stored 0 with version
		// code 12 shows it and stores 12. If the version code can't be read, getVersion gives 0
		// and nothing is shown.
		if (whatsnew >= version) return;
		// This is an exact class match, so an Activity subclass takes the else branch and starts
		// directly from ctx. In the exact-match case the start is posted to the UI thread and any
		// failure is dropped.
		if (ctx.getClass() == Activity.class) {
			final Activity activity = (Activity) ctx;
			new Thread(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								activity.startActivity(new Intent(activity, ActivityWhatsNew.class));
							} catch (Exception ignore) { }
						}
					});
				}
			}).start();
		}
		else
			ctx.startActivity(new Intent(ctx, ActivityWhatsNew.class));
		// Stored as soon as the start is requested, before the posted start has run, so a failed
		// start is not retried.
		appSettings.setInt("whatsnew", version);
	}

	public static void showStartupHelp(Context ctx, int layoutResId)
	{
		Preferences appSettings = getAppSettings();
		if (appSettings == null) return;
		String clsName = ctx.getClass().getName();
		// Class a.b.Main gives startup_a_b_Main, which is passed as the className extra.
		String key = "startup_" + clsName.replace(".", "_");
		// Any stored value above 0 hides it for good; unlike what's-new, the stored value is not
		// compared with the current version.
		if (appSettings.getInt(key, 0) > 0) return;
		final Intent intent = new Intent(ctx, ActivityStartupHelp.class);
		Bundle args = new Bundle();
		args.putString(className, key);
		args.putInt(HelpProvider.layoutResId, layoutResId);
		intent.putExtras(args);
		if (ctx.getClass() == Activity.class) {
			final Activity activity = (Activity) ctx;
			new Thread(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								activity.startActivity(intent);
							} catch (Exception ignore) { }
						}
					});
				}
			}).start();
		}
		else
			ctx.startActivity(intent);
	}

	/**
	 * Returns the package's versionCode, or 0 on any exception.
	 */
	private static int getVersion(Context context)
	{
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    return pInfo.versionCode;
		}
		catch (Exception ex) { }
		return 0;
	}

	static void closeStartupHelp(Context ctx, String key)
	{
		int version = getVersion(ctx);
		// With an unreadable version nothing is stored, so startup help keeps appearing.
		if (version == 0) return;
		Preferences appSettings = getAppSettings();
		if (appSettings == null) return;
		appSettings.setInt(key, version);
	}

	private static Preferences getAppSettings()
	{
		return Preferences.instance();
	}

}
