/*
 * Robolectric tests for signing up and signing in through the system account authenticator, for
 * push messages handled by FcmService, for position sharing from the map, and for the data
 * exchange screen. Each check of outgoing traffic scans StubServer.requests(), a list of recorded
 * request lines that requested() matches by prefix and by substrings. setUp clears the cached
 * signed-in account and grants the notification permission, so every test starts signed out.
 * Asynchronous work is awaited with waitFor, which keeps advancing the main looper while real time
 * passes so that worker threads can also finish.
 */
package sollerix.lib.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.authentication.AccountGeneral;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.AdAccount;
import sollerix.lib.authentication.AdAuthenticatorService;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.exchange.apps.ActivityAppExchange;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/** Account, push messages, position sharing and the data exchange screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountPushTest {

    /**
     * Prefix that requested() matches against; the recorded lines take the form "METHOD
     * host/path".
     */
    private static final String ACCOUNT_SERVER = "POST www.maps-provider.example/apps/account.php";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the signed-in account is cached in a static; this test's device starts without one
        AdAccount.clear();
        // The push tests read posted notifications from the shadow NotificationManager, so the app
        // is allowed to post them before any test runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main thread and the app's worker threads until done, for up to 10 s. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline of 10,000 ms of wall time. Each pass runs 100 ms of simulated main-looper time,
        // including delayed posts, then sleeps 20 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more, so one that became true right at the deadline still
        // counts; on timeout this returns false and callers assert on it.
        return done.getAsBoolean();
    }

    /** Whether the servers' replacement got a request starting so whose text holds every part. */
    private static boolean requested(String start, String... parts) {
        // A line matches only if it starts with start and contains every part, in any order; with
        // no parts the prefix alone decides. For example, the register check needs a POST to
        // account.php holding both the quoted "register" key and the mail address.
        for (String r : StubServer.requests()) {
            boolean all = r.startsWith(start);
            for (String p : parts)
                all &= r.contains(p);
            if (all)
                return true;
        }
        return false;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The account form as the settings open it. */
    private static Activity form(Intent intent) {
        // This sets the target class on the caller's own intent, so the intent passed in is
        // changed.
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityAuthentication.class);
        intent.putExtra(ActivityAuthentication.ARGS_FROM_SETTINGS, true);
        // setup() takes the form through create, start and resume, so its views exist before
        // register() clicks them.
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    /** Creates an account with the account server through the given form. */
    private static Activity register(Activity form, String mail) throws InterruptedException {
        // The link switches the form to its registration fields before they are filled; the
        // password and its verification are the same, so validation passes.
        form.findViewById(R.id.linkRegister).performClick();
        type(form, R.id.txtNameFirst, "Eleni");
        type(form, R.id.txtNameLast, "Papadaki");
        type(form, R.id.txtMail, mail);
        type(form, R.id.txtPassword, "olympus");
        type(form, R.id.txtPasswordVerify, "olympus");
        form.findViewById(R.id.btnRegister).performClick();
        // The form finishes only after the account server has answered and the account has been
        // added, which is why this waits instead of asserting at once.
        assertTrue(waitFor(form::isFinishing));
        return form;
    }

    private Account[] accounts() {
        // Filtered by the app's own account type, so accounts of other types on the device are not
        // counted.
        return AccountManager.get(app).getAccountsByType(AccountGeneral.accountType());
    }

    /** The account screen that the authenticator's answer asks the system to open. */
    private static Activity opened(Bundle[] answer) {
        // answer[0] is the bundle most recently given to onResult; it must hold an intent aimed at
        // ActivityAuthentication, which is then run as the system would run it.
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ActivityAuthentication.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    @Test
    public void accountIsCreatedAndSignedIn() throws Exception {
        // the system's "add account" reaches the authenticator service, which opens the account form
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Binds AdAuthenticatorService in process and wraps its binder, so the test calls
        // addAccount and getAuthToken directly, as AccountManager would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AdAuthenticatorService.class).create().get().onBind(new Intent()));
        // A one-element array lets the anonymous callback store its result. Each authenticator
        // call overwrites it, so opened(answer) always reads the latest answer.
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answer[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        };
        // opened(answer) reads answer[0] right after this, so the authenticator is expected to
        // answer through onResult before addAccount returns.
        authenticator.addAccount(response, AccountGeneral.accountType(), "Normal", null, new Bundle());

        String mail = "eleni@hikers.example";
        Activity created = register(opened(answer), mail);
        // The registration form hands RESULT_OK back to whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(created).getResultCode());
        assertTrue(requested(ACCOUNT_SERVER, "\"register\"", mail));
        // Exactly one account, named by the mail address, is stored on the device after
        // registering.
        assertEquals(1, accounts().length);
        assertEquals(mail, accounts()[0].name);
        // the new account registers this device's push token with the account server
        assertTrue(waitFor(() -> requested(ACCOUNT_SERVER, "\"addDevice\"", mail, "cloudMessagingID")));

        // its password gone, a token asked for prompts the sign-in form; a wrong password is refused and keeps the account as it is
        AccountManager.get(app).clearPassword(accounts()[0]);
        // With no stored password, asking for a token answers with an intent to the sign-in form
        // rather than with a token.
        authenticator.getAuthToken(response, accounts()[0], "Normal", new Bundle());
        Activity login = opened(answer);
        // The sign-in form is pre-filled with the account's mail address.
        assertEquals(mail, ((TextView) login.findViewById(R.id.txtMail)).getText().toString());
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal shows up as an alert dialog. Waiting for it also ensures the login request
        // has already been recorded before the next line checks for it.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(requested(ACCOUNT_SERVER, "\"login\"", "wrong"));
        // After a refused password the form stays open and the stored account is left as it was.
        assertFalse(login.isFinishing());
        type(login, R.id.txtPassword, "olympus");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertEquals(1, accounts().length);
        // The key is spelled as it stands; after sign-in the account's user data holds the first
        // name given at registration.
        assertEquals("Eleni", AccountManager.get(app).getUserData(accounts()[0], "USER_ACOUNT_NAME_FIRST"));
    }

    /** Delivers a push message to the app's messaging service as Firebase would. */
    private static void push(String... pairs) {
        // vendor is set to the app's own id, so FcmService accepts the message. pairs alternate
        // key and value; an odd count throws at pairs[i + 1].
        Map<String, String> data = new HashMap<>();
        data.put("vendor", Shared.getConfig().applicationId());
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        // A fresh service instance is built for every message, and the message goes straight to
        // onMessageReceived.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("1234", data));
        // Runs whatever the service posted to the main thread, so notifications and screen updates
        // exist before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Every push type checked here is read from this one notification id,
        // applicationUniqueId() * 1000, so each call returns whatever was posted last under it.
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Shared.getConfig().applicationUniqueId() * 1000);
    }

    private Intent opens(Notification n) {
        // The intent that tapping the notification would send, taken from its PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesReachTheirScreens() throws Exception {
        // a news message is stored and its notification opens the message screen
        push("type", "1", "title", "Refuge open", "message", "Spilios Agapitos is open from May", "time", "1714550400000");
        // The news message is stored in app_messages before any screen shows it, so this query
        // sees it right after push().
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery("select message from app_messages where title = ?", new String[] {"Refuge open"});
        assertTrue(c.moveToFirst());
        assertEquals("Spilios Agapitos is open from May", c.getString(0));
        c.close();
        db.close();
        Intent open = opens(notification());
        assertEquals(ActivityMessage.class.getName(), open.getComponent().getClassName());
        ActivityController<ActivityMessage> screen = Robolectric.buildActivity(ActivityMessage.class, open).setup();
        // The message screen renders the stored title as an h1 heading, followed by the message
        // text, in its WebView.
        String html = shadowOf((android.webkit.WebView) screen.get().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Refuge open</h1>") && html.contains("Spilios Agapitos is open from May"));
        // The message screen is destroyed here because an open one takes new messages itself;
        // otherwise the link push below would post no notification.
        screen.pause().stop().destroy();

        // a link: its notification opens the address in the browser
        push("type", "2", "title", "Trail news", "message", "www.hikers.example/olympus");
        Intent link = opens(notification());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.hikers.example/olympus", link.getDataString());

        // another user's position, with no map open: its notification opens the map at that user
        push("type", "4", "fromUser", "nikos", "latitude", "40.0853", "longitude", "22.3588", "altitude", "2918");
        Notification at = notification();
        assertTrue(at.extras.getString(Notification.EXTRA_TEXT).contains("nikos"));
        // The map is opened with the whole push message as an FcmMessage parcelable under
        // USER_LOCATION; its point keeps the pushed latitude.
        FcmMessage where = opens(at).getParcelableExtra("USER_LOCATION");
        assertEquals(ActivityMap.class.getName(), opens(at).getComponent().getClassName());
        assertEquals(40.0853, where.getPoint().getLatitude(), 1e-9);
    }

    @Test
    public void pushRules() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // messages for another application, and positions without coordinates, are dropped
        Map<String, String> other = new HashMap<>();
        other.put("vendor", "sollerix.topoguide.other");
        other.put("type", "1");
        other.put("title", "Not ours");
        // Built by hand because push() always sets vendor to the app's own id.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("1", other));
        // A position push without latitude or longitude.
        push("type", "4", "fromUser", "nikos");
        // Neither of the two messages above posted a notification.
        assertEquals(0, shadowOf(nm).size());
        // an open message screen shows a new message itself, without a notification
        push("type", "1", "title", "First", "message", "one");
        // The message screen is opened from the first message's notification.
        ActivityController<ActivityMessage> screen = Robolectric.buildActivity(ActivityMessage.class, opens(notification())).setup();
        // Clears the first message's notification, so the count below only covers the second push.
        nm.cancelAll();
        push("type", "1", "title", "Second", "message", "two");
        // With the screen open, the second message posts no notification and replaces the HTML the
        // screen shows.
        assertEquals(0, shadowOf(nm).size());
        String html = shadowOf((android.webkit.WebView) screen.get().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Second</h1>"));
        screen.pause().stop().destroy();
    }

    @Test
    public void positionIsShared() throws Exception {
        // signed in, the positions the map's tracker gets are posted to the account server
        Preferences.instance().setShareLocationCondition(0);
        String mail = "nikos@hikers.example";
        register(form(new Intent()), mail);
        Host.bindServices();
        Preferences.instance().setShowLicenseAgreement(true);
        // Location permission lets the map's tracker receive the simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityMap> map = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(app)).setup();
        Host.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0853);
        fix.setLongitude(22.3588);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix gets both wall time and elapsed realtime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Waits until a userPosition request carries the account's mail address and both
        // coordinates exactly as set on the fix.
        assertTrue(waitFor(() -> requested(ACCOUNT_SERVER, "\"userPosition\"", mail, "40.0853", "22.3588")));
        map.pause().stop().destroy();
    }

    @Test
    public void dataExchangeSendsThePickedAccount() throws Exception {
        // the exchange screen posts the picked account and the device's build fields
        Activity exchange = Robolectric.buildActivity(ActivityAppExchange.class).setup().get();
        // The select button starts an account picker for a result; the test answers it instead of
        // a real picker.
        exchange.findViewById(R.id.btnSelectAccount).performClick();
        Intent picker = shadowOf(exchange).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        // The picked account comes back as KEY_ACCOUNT_NAME, and the screen shows it in
        // txtAccount.
        shadowOf(exchange).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "maria@hikers.example"));
        assertEquals("maria@hikers.example", ((TextView) exchange.findViewById(R.id.txtAccount)).getText().toString());
        exchange.findViewById(R.id.btnExchange).performClick();
        // The exchange is posted to a separate host, not the account server; "model" is one of the
        // device build fields sent along with the account name.
        assertTrue(waitFor(() -> requested("POST 192.168.0.3:8080/apis/DataExchange.aspx", "maria", "model")));
    }
}
