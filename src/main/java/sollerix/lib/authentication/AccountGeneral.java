/*
 * Holds the shared keys and constants the authentication classes use to store account fields in
 * AccountManager user data and to pass arguments between the authenticator and the sign-in screen.
 * It also holds the account type string, which is read lazily and cached.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.R;

public class AccountGeneral {

	private static String accountType;

	static final String KEY_ACCOUNT_VERSION = "KEY_ACCOUNT_VERSION";
	static final String KEY_ACCOUNT_TOKEN = "USER_ACOUNT_TOKEN";
	static final String KEY_ACCOUNT_MAIL = "USER_MAIL";
	static final String KEY_ACCOUNT_NAME_FIRST = "USER_ACOUNT_NAME_FIRST";
	static final String KEY_ACCOUNT_NAME_LAST = "USER_ACOUNT_NAME_LAST";
	static final String KEY_ACCOUNT_CREATED = "USER_CREATED";
	static final String KEY_ACCOUNT_LICENSES = "USER_LICENSES";
	static final String KEY_ACCOUNT_VALIDATED = "USER_VALIDATED";
	static final String AUTHTOKEN_TYPE_NORMAL = "Normal";
	static final int AUTHTOKEN_TYPE_NORMAL_LABELID = R.string.account_description;

	static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

	static final ServerAuthenticate serverAuthenticate = new ParseComServerAuthenticate();

	/**
	 * Reads the account type from R.string.account_name on the first call and caches it in the
	 * static field, so AppBase.context() must already be available by then.
	 */
	public static String accountType() {
		if (AccountGeneral.accountType == null) {
			AccountGeneral.accountType = AppBase.context().getString(
					R.string.account_name);
		}

		return AccountGeneral.accountType;
	}
}
