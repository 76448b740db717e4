/*
 * Declares sign-up and sign-in calls that each return an auth token string. AdAuthenticator
 * reaches userSignIn through AccountGeneral.serverAuthenticate.
 */
package sollerix.lib.authentication;

public interface ServerAuthenticate {

    public String userSignUp(final String name, final String email, final String pass, String authType, String appToken,
                             final String gcmToken) throws Exception;

    public String userSignIn(final String user, final String pass, String authType, final String appToken) throws Exception;

}
