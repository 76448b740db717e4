/*
 * A foreground Android service that downloads one vector map file into the vector map folder and
 * shows its progress in a notification. onStartCommand checks the intent extras, starts the
 * service in the foreground and runs a Downloader on a new thread. A Handler on the calling thread
 * refreshes the notification once a second from the max and current fields, which the download
 * thread writes. When the download ends, stopService stops the timer and the service, and on
 * success stores the new map version and switches the map screen to the default vector map.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VectorMapDownloader extends Service implements INotificationService
{

	/**
	 * Intent extra keys: the version must be non-zero, and the remote file must be non-empty, or
	 * the service stops at once.
	 */
	public static final String ARGS_VERSION = "args_version";
	public static final String ARGS_MAP_NAME = "args_map_name";
	public static final String ARGS_REMOTE_FILE = "args_remote_file";
	/**
	 * Content length from the response. It stays 0 until the response arrives, which keeps the
	 * progress bar indeterminate.
	 */
	private int max;
	private int current;
	private int version;
	private int notificationId;
	private Notification.Builder builder;
	private Handler timer;
	/**
	 * Calls nextTick, which posts this runnable again, so the refresh repeats every second until
	 * stopRegisterTimer removes it.
	 */
	private final Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			VectorMapDownloader.this.nextTick();
			
		}
		
	};

	//region INotificationService Members

	private int contentText = 0;
	@Override
	public String getNotificationId()
	{
		return "service_download_map";
	}

	@Override
	public String getNotificationName()
	{
		return super.getString(R.string.name_service_download_map);
	}

	//endregion

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		version = intent.getIntExtra(VectorMapDownloader.ARGS_VERSION, 0);
		String remoteFile = intent.getStringExtra(VectorMapDownloader.ARGS_REMOTE_FILE);
		// The map name becomes a file under the vector folder, for example "europe" gives
		// <folder>/europe.map.
		String localFile = Vector.getPath()+ File.separator+intent.getStringExtra(VectorMapDownloader.ARGS_MAP_NAME)+".map";
		// isInsideFolder rejects a map name that resolves outside the folder, such as "../x".
		if (version==0 || remoteFile==null || remoteFile.length() == 0 || !isInsideFolder(Vector.getPath(), localFile))
		{
			super.stopSelf();
			return Service.START_STICKY_COMPATIBILITY;
		}
		notificationId = Shared.getConfig().applicationUniqueId()+4100;
		// With max 0 this call also runs startForeground, so the service is in the foreground
		// before the download thread starts.
		initNotification(0, 0, R.string.service_download_map);
		final Downloader downloader = new Downloader(this, remoteFile, localFile);
		// Network I/O runs off the calling thread; stopService is then called from the download
		// thread.
		Thread thread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				boolean success = downloader.start();
				VectorMapDownloader.this.stopService(success);
			}
		});
		thread.start();
		timer = new Handler();
		nextTick();
		return Service.START_NOT_STICKY;
	}
	
	private void nextTick()
	{
		// The first tick runs at once, so the notification shows without a one-second wait.
		onTimeChange();
		timer.postDelayed(runnable, 1000);
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. A separator is appended so
	 * that "/maps2/a" does not count as inside "/maps". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			String folderPath = new File(folder).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	private void stopService(final boolean success)
	{
		// The timer is removed before the notification is taken down, so no later tick posts it
		// again.
		stopRegisterTimer();
		super.stopForeground(true);
		super.stopSelf();
		if (success)
		{
			// The version is stored before the switch, so the map change sees the new version.
			Vector.setDefaultMapVersion(version);
			ActivityMap.changeToDefaultVectorMap();
		}
	}
	
	private void stopRegisterTimer()
	{
		try
		{
			timer.removeCallbacks(runnable);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The builder is created once and reused. With max 0 the progress is indeterminate and
	 * startForeground runs, using the data-sync service type from Android 10 on. Otherwise the bar
	 * shows current out of max. Each call posts the notification again.
	 */
	private void initNotification(final int max, final int current, final int contentText)
	{
		if (builder == null)
		{
			builder = NotificationManager.createBuilder(this)
					.setLargeIcon(ResourceImage.getBitmap(this))
					.setSmallIcon(R.drawable.ic_notify_download)
					.setContentTitle(Shared.getConfig().hasRegions() ? Shared.getConfig().selectedTags().applicationText() : super.getString(R.string.app_name))
					.setContentText(super.getString(contentText))
					.setContentIntent(getNotificationForm())
					.setWhen(new DateTime().getTime())
					.setAutoCancel(false);
		}

		if (this.contentText != contentText)
		{
			String text = super.getString(contentText);
			builder.setContentText(text);
			builder.setStyle(new Notification.BigTextStyle()
					.bigText(text));
			this.contentText = contentText;
		}
		if (max == 0)
		{
			builder.setProgress(0, 0, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				super.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			else
				super.startForeground(notificationId, builder.build());
		}
		else
		{
			builder.setProgress(max, current, false);
		}
		NotificationManager.notify(this, notificationId, builder);
	}

	private PendingIntent getNotificationForm()
	{
		return PendingIntent.getActivity(this, 0, Shared.createMapIntent(this), NotificationManager.getIntentFlags());
	}
	
	/**
	 * Timer callback that pushes the latest byte counts into the notification.
	 */
	public void onTimeChange()
	{
		initNotification(max, current, R.string.service_download_map);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null because the service is only started, never bound.
		return null;
	}
	
	private class Downloader
	{

		private final VectorMapDownloader service;
		private final String remote;
		private final String local;
			
		Downloader(VectorMapDownloader service, String remote, String local)
		{
			this.service = service;
			this.remote = remote;
			this.local = local;
		}
		
		/**
		 * Returns true only after an HTTP 200 response, a full copy into the temporary file and a
		 * successful rename. Any exception gives false, and the connection is disconnected in
		 * every case.
		 */
		public boolean start()
		{
			Preferences preferences = Preferences.instance();
			int connectionTimeout = preferences.getConnectionTimeOut();
			int readTimeout = preferences.getScriptTimeOut();
			HttpURLConnection connection = null;
			try
			{
				// When no vector map source is configured, remote is a file name appended to the
				// default host; otherwise remote is used as the full URL.
				String url = Shared.getConfig().vectorMap().isEmpty() ? "http://maps.example/files/"+remote : remote;
				connection = WebClient.createConnection(new URL(url), connectionTimeout, readTimeout, WebClient.ActionType.None);
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { return false; }
				max = connection.getContentLength();
				File file = new File(local);
				File temp = new File(local + ".tmp");
				// The download is written to a temporary file first, so a failed download keeps the
				// existing map file.
				if (temp.exists()) { temp.delete(); }
				int read;
				InputStream input = null;
				OutputStream output = null;
				try
				{
					input = connection.getInputStream();
					output = new FileOutputStream(temp);
					byte[] data = new byte[65536];
					while ((read = input.read(data)) != -1)
					{
						// Adds the bytes read to the running total that the timer shows against
						// max.
						current += read;
						output.write(data, 0, read);
					}
				}
				catch (Exception ex)
				{
					// A partly written temporary file is removed when reading or writing fails.
					temp.delete();
					return false;
				}
				finally
				{
					try
					{
						if (output != null)
						{
							output.close();
						}
						if (input != null)
						{
							input.close();
						}
					}
					catch (IOException ignored)
					{
					}
				}
				// Only a complete download replaces the map file under its final name.
				if (!temp.renameTo(file)) { return false; }
			}
			catch (Exception ex)
			{
				return false;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			return true;
		}
		
	}

}
