package sollerix.lib.net;

import sollerix.lib.AppLogin;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonWebObject;
import sollerix.lib.settings.Preferences;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WebClient {
	private static final String encodeType = "UTF-8";
	private ActionType type = ActionType.None;
	private boolean keepLineBreaks;

	/**
	 * Shorthand for a connection that never adds the Authorization header.
	 */
	public static HttpURLConnection createConnection(URL url, int connectTimeOut, int readTimeOut, ActionType type) {
		return createConnection(url, connectTimeOut, readTimeOut, type, false);
	}

	/**
	 * Returns null instead of throwing when opening or configuring the connection fails, so
	 * callers must check for null. Timeouts are given in seconds and converted to milliseconds
	 * here, e.g. 30 becomes 30000.
	 */
	public static HttpURLConnection createConnection(URL url, int connectTimeOut, int readTimeOut, ActionType type, boolean needsAuth) {
		try {
			HttpURLConnection connection;
			connection = (HttpURLConnection) url.openConnection();
			// This is a static switch, so it turns off redirect following for every
			// HttpURLConnection created afterwards, not just this one.
			HttpURLConnection.setFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(connectTimeOut * 1000);
			connection.setReadTimeout(readTimeOut * 1000);
			connection.setRequestProperty("Accept-Encoding", "utf-8");
			// The bearer token is added only when the caller asks for it, the config requires
			// login, and the stored login is valid and not expired; otherwise the request goes out
			// without it.
			if (needsAuth && Shared.getConfig().accountSettings().needsLogin()) {
				AppLogin login = AppLogin.load();
				if (login.isValid() && !login.isExpired())
					connection.setRequestProperty("Authorization", "Bearer " + login.getToken());
			}

			// Form and Json both send POST; None and URL fall through to GET.
			if (type == ActionType.Form) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
			} else if (type == ActionType.Json) {
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestMethod("POST");
			} else {
				connection.setRequestMethod("GET");
			}
			return connection;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unused")
	public WebClient() {
	}

	@SuppressWarnings("unused")
	public WebClient(boolean keepLineBreaks) {
		this.keepLineBreaks = keepLineBreaks;
	}

	@SuppressWarnings("unused")
	public void setType(ActionType type) {
		this.type = type;
	}

	/**
	 * Null or empty values are skipped so no blank header is sent.
	 */
	public static void setConnectionParam(HttpURLConnection connection, String id, String value) {
		if (value == null || value.length() == 0) return;
		connection.setRequestProperty(id, value);
	}

	/**
	 * Get request and execute with default timeout<br/>
	 * - with timeout of 30 seconds
	 *
	 * @param page page name
	 */
	public void get(String page) {
		get(page, null, 30);
	}

	/**
	 * Get request and execute with default timeout<br/>
	 * - with timeout of 30 seconds
	 *
	 * @param page    page name
	 * @param request with header request data
	 */
	public void get(String page, WebRequest request) {
		get(page, request, 30);
	}

	/**
	 * Get request and execute with web client timeout<br/>
	 *
	 * @param page    page name
	 * @param timeOut timeout in seconds
	 */
	public void get(String page, int timeOut) {
		get(page, null, timeOut);
	}

	/**
	 * Get request and execute with web client timeout<br/>
	 * - run on an new thread
	 *
	 * @param pageName page name
	 * @param request  with header request data
	 * @param timeOut  timeout in seconds
	 */
	public void get(final String pageName, final WebRequest request, final int timeOut) {
		// Runs on a new thread; the result comes back through the listener on the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// An empty body means nothing is written, so the request is sent as-is without a
				// body.
				getInner(pageName, request, timeOut, "");
			}
		};
		thread.start();
	}

	/**
	 * Post request and execute with default timeout<br/>
	 * - with timeout of 30 seconds
	 *
	 * @param pageName page url to send post data
	 * @param postJson post json data
	 */
	public void post(String pageName, String postJson) {
		// A null request means no extra headers are added.
		post(pageName, null, 30, postJson);
	}

	/**
	 * The headers come from the object's own request and the body is its string form.
	 */
	public void post(String page, JsonWebObject request) {
		post(page, request.getRequest(), request.toString());
	}

	/**
	 * Post request and execute with default timeout<br/>
	 * - with timeout of 30 seconds
	 *
	 * @param pageName page url to send post data
	 * @param request  with header request data
	 * @param postJson post json data
	 */
	public void post(String pageName, WebRequest request, String postJson) {
		post(pageName, request, 30, postJson);
	}

	/**
	 * Post request and execute with web client timeout<br/>
	 *
	 * @param pageName page url to send post data
	 * @param timeOut  timeout in seconds
	 * @param postJson post json data
	 */
	public void post(String pageName, int timeOut, String postJson) {
		post(pageName, null, timeOut, postJson);
	}

	/**
	 * Post request and execute with web client timeout<br/>
	 * - run on an new thread
	 *
	 * @param pageName page url to send post data
	 * @param request  with header request data
	 * @param timeOut  timeout in seconds
	 * @param postJson post json data
	 */
	public void post(final String pageName, final WebRequest request, final int timeOut, final String postJson) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				getInner(pageName, request, timeOut, postJson);
			}
		};
		thread.start();
	}

	/**
	 * Every path ends in exactly one raiseOnResponse call, including no connection and a failed
	 * connection. The IOException branch keeps the last code read, or 0 (Unknown) if the failure
	 * came before a response.
	 */
	private void getInner(String pageName, WebRequest request, int timeOut, String postJson) {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		WebResponse response;
		int responseCode = 0;

		try {
			if (!Preferences.instance().hasInternetConnection()) {
				raiseOnResponse(new WebResponse(WebResponse.StatusCodeType.NoConnection, ""));
				return;
			}

			if (postJson == null) postJson = "";

			// The type is inferred only once per client: a body starting with "{" becomes Json and
			// anything else becomes Form. After that, the chosen type sticks for later calls on
			// the same instance.
			if (type == ActionType.None)
				if (postJson.length() > 0 && postJson.startsWith("{")) type = ActionType.Json;
				else type = ActionType.Form;

			connection = createConnection(new URL(pageName), Preferences.instance().getConnectionTimeOut(), timeOut, type);

			if (connection == null) {
				// getValue(0) yields Unknown, the first enum constant with value 0, not
				// NoConnection.
				response = new WebResponse(WebResponse.StatusCodeType.getValue(0), "");
				raiseOnResponse(response);
				return;
			}

			if (request != null) {
				WebParams requestData = request.getHeader();
				for (WebParam vo : requestData)
					connection.addRequestProperty(vo.getName(), vo.getValue());
			}

			// The body has to be written before connect and getResponseCode; writing the output
			// stream implicitly opens the connection.
			if (postJson.length() > 0) {
				// a device's HttpURLConnection opens the body for POST by itself; the JDK's needs it asked
				connection.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(postJson);
				wr.close();
			}

			connection.connect();
			responseCode = connection.getResponseCode();

			StringBuilder body = new StringBuilder();
			// For error status codes getInputStream throws IOException, so the error body is lost
			// and the exception message is reported instead.
			InputStream inputStream = connection.getInputStream();
			if (inputStream != null) {
				InputStreamReader ireader = new InputStreamReader(inputStream);
				reader = new BufferedReader(ireader);
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
					// Without keepLineBreaks the lines are joined with no separator.
					if (keepLineBreaks) body.append("\n");
				}
				ireader.close();
				inputStream.close();
			}

			response = new WebResponse(WebResponse.StatusCodeType.getValue(responseCode), body.toString());
		} catch (MalformedURLException e) {
			response = new WebResponse(WebResponse.StatusCodeType.InvalidUrl, e.getMessage());
		} catch (IOException e) {
			response = new WebResponse(WebResponse.StatusCodeType.getValue(responseCode), e.getMessage());
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
				}
			if (connection != null) connection.disconnect();
		}

		raiseOnResponse(response);
	}

	@SuppressWarnings("CanBeFinal")
	private void raiseOnResponse(final WebResponse response) {
		if (listener == null) return;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResponse(response);
			}
		});
	}

	public interface OnResponseListener {
		void onResponse(WebResponse webResponse);
	}

	private OnResponseListener listener;

	/**
	 * Event on page response
	 *
	 * @param listener interface
	 */
	public void setOnResponseListener(OnResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Uses UTF-8 URL encoding; returns an empty string if the charset is unavailable.
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, encodeType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	@SuppressWarnings("unused")
	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, encodeType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public enum ActionType {
		None,
		Json,
		Form,
		URL
	}

	@SuppressWarnings("unused")
	public static String base64Encode(String value) {
		byte[] bytesEncoded = null;
		try {
			bytesEncoded = value.getBytes(encodeType);
		} catch (UnsupportedEncodingException ignored) {
		}
		// NO_WRAP keeps the output on one line with no inserted line breaks.
		return Base64.encodeToString(bytesEncoded, Base64.NO_WRAP);
	}

	public static String base64Decode(String value) {
		String base64Decoded;
		// DEFAULT accepts input with or without line breaks.
		byte[] mByte = Base64.decode(value, Base64.DEFAULT);
		try {
			base64Decoded = new String(mByte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			base64Decoded = null;
		}
		return base64Decoded;
	}

}
