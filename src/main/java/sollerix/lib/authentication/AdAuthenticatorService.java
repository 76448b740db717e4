/*
 * Each bind creates a new AdAuthenticator and hands its binder to the system, which is how
 * AccountManager reaches the authenticator.
 */
package sollerix.lib.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AdAuthenticator authenticator = new AdAuthenticator(this);
        return authenticator.getIBinder();
    }
}
