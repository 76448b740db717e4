/*
 * Implements ServerAuthenticate without any network call. Both sign-up and sign-in ignore their
 * arguments and return a newly generated random UUID string as the token. Every call therefore
 * yields a different value, and no call ever fails.
 */
package sollerix.lib.authentication;

import java.io.Serializable;
import java.util.UUID;

public class ParseComServerAuthenticate implements ServerAuthenticate {

    @Override
    public String userSignUp(String name, String email, String pass, String authType, String appToken,
                             final String gcmToken) throws Exception {

        return UUID.randomUUID().toString();
    }

    @Override
    public String userSignIn(String user, String pass, String authType, final String appToken) throws Exception {

        return UUID.randomUUID().toString();
    }

    private class ParseComError implements Serializable {

        private static final long serialVersionUID = -7000430792419523492L;

        int code;
        String error;
    }
}
