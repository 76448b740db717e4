/*
 * Implements the Android account authenticator for the app's account type. addAccount always
 * answers with an intent that opens ActivityAuthentication with ARGS_FROM_SETTINGS set, so the
 * full form shows. getAuthToken returns a cached or newly fetched token, and falls back to the
 * same intent when it gets none. Confirming credentials, editing properties and updating
 * credentials all return null, and hasFeatures reports no features.
 */
package sollerix.lib.authentication;

import sollerix.lib.Shared;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AdAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public AdAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {

		// AccountManager launches this intent itself, and the response object travels along as an
		// extra in it.
		Intent intent = Shared.createTopIntent(this.context,
				ActivityAuthentication.class);

		intent.putExtra(AccountGeneral.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(AccountGeneral.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AccountGeneral.ARG_IS_ADDING_NEW_ACCOUNT, true);
		intent.putExtra(ActivityAuthentication.ARGS_FROM_SETTINGS, true);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {

		// Only the Normal token type is served, and any other type gets an error bundle. A null
		// authTokenType would throw here.
		if (!authTokenType
				.equals(AccountGeneral.AUTHTOKEN_TYPE_NORMAL)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE,
					"invalid authTokenType");
			return result;
		}

		final AccountManager am = AccountManager.get(this.context);
		// A cached token is used first. Only when it is empty is the stored password sent through
		// serverAuthenticate, and a failed sign-in is printed and treated as no token.
		String authToken = am.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(authToken)) {
			// Null when the account was stored without a password.
			final String password = am.getPassword(account);
			if (password != null) {
				try {
					authToken = AccountGeneral.serverAuthenticate
							.userSignIn(account.name, password, null,
									authTokenType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// If we have an auth token then give it back to the AccountManager
		if (!TextUtils.isEmpty(authToken)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME,
					account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE,
					account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		// No auth token could be obtained. Prompt the user to sign in.
		Intent intent = Shared.createTopIntent(this.context,
				ActivityAuthentication.class);

		// Carries the same extras as addAccount plus the account name, and ARGS_FROM_SETTINGS
		// again selects the full form.
		intent.putExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra(AccountGeneral.ARG_ACCOUNT_TYPE, account.type);
		intent.putExtra(AccountGeneral.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AccountGeneral.ARG_ACCOUNT_NAME,
				account.name);
		intent.putExtra(ActivityAuthentication.ARGS_FROM_SETTINGS, true);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Any other token type is labelled with its own type string.
		if (AccountGeneral.AUTHTOKEN_TYPE_NORMAL
				.equals(authTokenType)) {
			return this.context
					.getString(AccountGeneral.AUTHTOKEN_TYPE_NORMAL_LABELID);
		} else {
			return authTokenType;
		}
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features)
			throws NetworkErrorException {
		final Bundle result = new Bundle();
		// Always false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {

		return null;
	}
}
