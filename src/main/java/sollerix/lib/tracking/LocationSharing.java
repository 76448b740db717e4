/*
 * Sends the device position to the account server when location sharing is configured and enabled.
 * init loads the account, device id and sharing preferences and must run before positions arrive;
 * set then stores each new position and sends it right away when allowed. Each send runs on a
 * Worker thread that posts a userPosition JSON object, and only a success response calls
 * onSuccess, which records the time and arms a Handler timer to resend the latest position after
 * interval seconds. All state is static and shared by these paths.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.authentication.AdAccount;
import sollerix.lib.db.lib.JsonWebObject;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;
import sollerix.lib.validation.DeviceIDFactory;

import android.os.Handler;

import org.json.JSONObject;

public class LocationSharing {
	private static Handler handler;
	private static TrackPoint point;
	private static AdAccount account;
	private static String deviceId;
	private static boolean enabled;
	private static long interval;
	private static long lastTime;
	private static int condition;

	/**
	 * When the config disables sharing this returns before touching any field; without a signed-in
	 * account sharing is turned off.
	 */
	public static void init() {
		if (!Shared.getConfig().locationSharing()) {
			return;
		}

		account = AdAccount.current();
		deviceId = DeviceIDFactory.getAndroidId();

		if (account == null) {
			enabled = false;
		} else {
			Preferences preferences = Preferences.instance();
			enabled = preferences.getLocationEnabled();
			condition = preferences.getShareLocationCondition();
			interval = preferences.getShareLocationInterval();
		}
	}

	/**
	 * Drops any pending callback from the previous Handler, so at most one timer is pending; new
	 * Handler() binds to the Looper of the calling thread.
	 */
	private static void post() {
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
		}

		handler = new Handler();
		// interval is in seconds, so 30 gives a 30000 ms delay.
		handler.postDelayed(runnable, interval * 1000);
	}

	private static final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			LocationSharing.run();
		}
	};

	public static void set(TrackPoint p) {
		point = p;
		// With an interval under 2 seconds every position is sent; otherwise a position is sent
		// directly only when interval seconds have passed since the last success, and later ones
		// wait for the timer.
		if (interval < 2 || lastTime == 0 || (new DateTime().getTime()/1000 - lastTime) >= interval) {
			run();
		}
	}

	private static void run() {
		if (point == null) {
			return;
		}

		if (!enabled) {
			return;
		}
		
		// Condition 1 limits sharing to times when Tracker reports active tracking.
		if (condition == 1 && !Tracker.tracking()) {
			return;
		}

		// Throttles timed sends: with interval 30 and lastTime 1000, a call at second 1029 is
		// skipped and one at 1030 goes ahead.
		if (interval > 1 && lastTime > 0 && (new DateTime().getTime()/1000 - lastTime) < interval) {
			return;
		}

		// The Worker gets the current account, device id and point, so later changes to these
		// fields don't affect a send already started.
		new Worker(account, deviceId, point).start();
	}

	private static void onSuccess() {
		// Only a successful "ok" response advances lastTime and schedules the next run, so after
		// a failed post timed sharing resumes with the next position set once interval has passed.
		lastTime = new DateTime().getTime()/1000;
		
		if (interval < 2) {
			return;
		}
		
		post();
	}

	private static class Worker extends Thread {
		private final AdAccount account;
		private final TrackPoint point;
		private final String deviceId;

		Worker(AdAccount account, String deviceId, TrackPoint point) {
			this.account = account;
			this.point = point;
			this.deviceId = deviceId;
		}

		@Override
		public void run() {
			if (account == null || point == null) {
				return;
			}

			JsonWebObject o = new JsonWebObject(account.getMail(), "userPosition");
			o.add("deviceId", deviceId);
			o.add("latitude", point.getLatitude());
			o.add("longitude", point.getLongitude());
			// Altitude is truncated to an int and time is divided by 1000, the same scale as
			// lastTime.
			o.add("altitude", (int) point.getAltitude());
			o.add("time", point.getTime() / 1000);

			WebClient client = new WebClient();

			client.setOnResponseListener(new WebClient.OnResponseListener() {
				@Override
				public void onResponse(WebResponse webResponse) {
					// Any parse error or missing response field is caught and ignored, so it
					// counts as a failed send.
					try {
						if (webResponse.getStatusCode() == WebResponse.StatusCodeType.OK) {
							JSONObject json = new JSONObject(webResponse.getResponseString());
							if (json.getString("response").equals("ok")) {
								LocationSharing.onSuccess();
							}
						}
					} catch (Exception e) {
					}
				}
			});

			client.post(Shared.getConfig().accountSettings().url(), o);
		}
	}

}
