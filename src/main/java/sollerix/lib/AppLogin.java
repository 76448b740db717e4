/*
 * Handles a sign-in to the account server. load() restores mail, token, user id and expiry from
 * the preferences with a null password. refresh() posts mail and password, parses the JSON reply
 * and, on success, writes the new values back through save(). Validity and expiry are checked
 * locally from the stored fields and involve no request.
 */
package sollerix.lib;

import sollerix.lib.db.lib.JsonWebObject;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;

import org.json.JSONObject;

/**
 * The sign-in to the account server: mail, the token it issues, the user id and the token's
 * expiry, kept in the preferences.
 */
public class AppLogin {

    /**
     * Preference keys; changing them leaves previously stored logins unread.
     */
    private static final String PREFS_MAIL = "app_login_mail";
    private static final String PREFS_TOKEN = "app_login_token";
    private static final String PREFS_USER_ID = "app_login_user_id";
    private static final String PREFS_EXPIRES = "app_login_expires";

    private final String mail;
    private final String password;
    private String token;
    private String userId;
    /**
     * Milliseconds since the epoch, or 0 for no expiry.
     */
    private long expires;

    public AppLogin(String mail, String password) {
        this.mail = mail;
        this.password = password;
    }

    public static AppLogin load() {
        Preferences prefs = Preferences.instance();
        // The password is never stored, so a restored login carries null.
        AppLogin login = new AppLogin(prefs.getString(PREFS_MAIL, ""), null);
        login.token = prefs.getString(PREFS_TOKEN, "");
        login.userId = prefs.getString(PREFS_USER_ID, "");
        login.expires = prefs.getLong(PREFS_EXPIRES, 0);
        return login;
    }

    private void save() {
        Preferences prefs = Preferences.instance();
        prefs.setString(PREFS_MAIL, mail);
        prefs.setString(PREFS_TOKEN, token);
        prefs.setString(PREFS_USER_ID, userId);
        prefs.setLong(PREFS_EXPIRES, expires);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        // Null becomes an empty string, so callers can concatenate it without a check.
        return userId == null ? "" : userId;
    }

    /**
     * A login is valid once the server issued a token for a mail.
     */
    public boolean isValid() {
        return mail != null && mail.length() > 0 && token != null && token.length() > 0;
    }

    /**
     * Expiry is in milliseconds since 1970; zero means the token does not expire.
     */
    public boolean isExpired() {
        // Example: expires 1000 and current time 2000 gives true; expires 0 is never expired.
        return expires > 0 && System.currentTimeMillis() > expires;
    }

    /**
     * Signs in with mail and password and stores the new token; the listener hears the result on
     * the main thread.
     */
    public void refresh(final AppLoginListener listener) {
        JsonWebObject request = new JsonWebObject(mail, "login");
        request.add("password", password);

        WebClient client = new WebClient();
        client.setOnResponseListener(new WebClient.OnResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                boolean valid = false;
                try {
                    // Any status other than OK shows the generic error; valid stays false and
                    // nothing is saved.
                    if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
                        listener.onMessage(R.string.msg_http_error);
                    } else {
                        JSONObject json = new JSONObject(response.getResponseString());
                        // Any response value other than "ok" leaves the stored login unchanged. A
                        // missing "response" or "data" key makes getString or getJSONObject throw,
                        // which lands in the catch.
                        if ("ok".equals(json.getString("response"))) {
                            JSONObject data = json.getJSONObject("data");
                            // The token is required, since getString throws when it is missing,
                            // which skips save(); userId and expires are optional and default to
                            // "" and 0.
                            token = data.getString("token");
                            userId = data.optString("userId", "");
                            expires = data.optLong("expires", 0);
                            save();
                            // Recomputed from the new values; an empty token from the server is
                            // saved but gives false.
                            valid = isValid();
                        } else {
                            String message = json.optString("message", "");
                            // An empty message reaches the listener only as onValidate(false).
                            if (message.length() > 0)
                                listener.onMessage(message);
                        }
                    }
                } catch (Exception ex) {
                    listener.onMessage(R.string.msg_http_error);
                }
                // Called exactly once per response, after any message, on every path including the
                // catch.
                listener.onValidate(valid);
            }
        });
        client.post(Shared.getConfig().accountSettings().url(), request);
    }

    public interface AppLoginListener {
        void onValidate(boolean valid);

        void onMessage(int msgId);

        void onMessage(String message);
    }
}
