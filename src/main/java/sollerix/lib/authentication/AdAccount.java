/*
 * Holds one user's account data together with a process-wide cached current account. current()
 * builds that account lazily through init, which reads the first AccountManager account of the
 * app's type and returns null when there is none. clear() drops the cache so the next call
 * rereads. getBundle writes every field as a string under the keys that init reads back, so the
 * two must change together.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.LocationSharing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AdAccount {

	private String name;
	private String password;
	private String token;
	private String mail;
	private String firstName;
	private String lastName;
	private long created;
	private boolean validated;
	private String[] licences;
	private int version;

	/**
	 * Null both before the first read and while no account exists, so current() repeats the lookup
	 * on each call until an account is added.
	 */
	private static AdAccount instance;

	/**
	 * Text fields start empty rather than null, though the plain setters can still store null in
	 * token, mail and the names.
	 */
	public AdAccount() {
		this.name = "";
		this.password = "";
		this.token = "";
		this.mail = "";
		this.firstName = "";
		this.lastName = "";
	}

	public static AdAccount current() {
		if (AdAccount.instance == null) {
			AdAccount.instance = AdAccount.init();
		}

		return AdAccount.instance;
	}

	/**
	 * Also reinitialises location sharing so that it follows the account change.
	 */
	public static void clear() {
		AdAccount.instance = null;
		LocationSharing.init();
	}

	private static AdAccount init() {
		AccountManager am = AccountManager.get(AppBase.context());
		Account[] accounts = am.getAccountsByType(AccountGeneral
				.accountType());

		// Only the first account of the type is used; any others are ignored.
		if (accounts.length > 0) {
			Account account = accounts[0];

			AdAccount adAccount = new AdAccount();
			adAccount.setName(account.name);
			// The password is read from user data under KEY_PASSWORD, where getBundle puts it, not
			// through AccountManager.getPassword.
			adAccount.setPassword(am.getUserData(account,
					AccountManager.KEY_PASSWORD));
			adAccount
					.setVersion(AdAccount.getDataInt(am, account,
							AccountGeneral.KEY_ACCOUNT_VERSION, 0));
			adAccount.setToken(am.getUserData(account,
					AccountGeneral.KEY_ACCOUNT_TOKEN));
			adAccount.setMail(am.getUserData(account,
					AccountGeneral.KEY_ACCOUNT_MAIL));
			adAccount.setFirstName(am.getUserData(account,
					AccountGeneral.KEY_ACCOUNT_NAME_FIRST));
			adAccount.setLastName(am.getUserData(account,
					AccountGeneral.KEY_ACCOUNT_NAME_LAST));
			adAccount.setCreated(AdAccount.getDataLong(am, account,
					AccountGeneral.KEY_ACCOUNT_CREATED, 0));
			// Stored as "1" or "0"; any other string reads as false.
			adAccount.setValidated(am
					.getUserData(account,
							AccountGeneral.KEY_ACCOUNT_VALIDATED).equals(
							"1"));
			// Licences are joined with ", " but split on "," alone, so every item after the first
			// keeps a leading space: "a, b" becomes "a" and " b".
			adAccount.setLicences(am.getUserData(account,
					AccountGeneral.KEY_ACCOUNT_LICENSES));

			return adAccount;
		}

		return null;
	}

	/**
	 * Numbers and the flag are written as strings because user data holds only strings. The token
	 * goes under both the standard auth-token key and KEY_ACCOUNT_TOKEN.
	 */
	public static Bundle getBundle(AdAccount account) {
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
				AccountGeneral.accountType());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_VERSION,
				Integer.toString(account.getVersion()));
		bundle.putString(AccountManager.KEY_AUTHTOKEN, account.getToken());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_TOKEN, account.getToken());
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.getName());
		bundle.putString(AccountManager.KEY_PASSWORD, account.getPassword());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_MAIL, account.getMail());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_NAME_FIRST,
				account.getFirstName());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_NAME_LAST,
				account.getLastName());
		bundle.putString(AccountGeneral.KEY_ACCOUNT_CREATED,
				Long.toString(account.getCreated()));
		bundle.putString(AccountGeneral.KEY_ACCOUNT_VALIDATED,
				account.isValidated() ? "1" : "0");
		bundle.putString(AccountGeneral.KEY_ACCOUNT_LICENSES,
				TextUtils.join(", ", account.getLicences()));
		return bundle;
	}

	/**
	 * Any parse failure, including a missing key, yields def; init passes 0.
	 */
	private static int getDataInt(AccountManager am, Account account,
			String field, int def) {
		try {
			return Integer.parseInt(am.getUserData(account, field));

		} catch (Exception e) {
			return def;
		}
	}

	private static long getDataLong(AccountManager am, Account account,
			String field, long def) {
		try {
			return Long.parseLong(am.getUserData(account, field));

		} catch (Exception e) {
			return def;
		}
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Null, empty or unparseable input leaves the current version unchanged.
	 */
	public void setVersion(String version) {

		if (version == null || version.length() == 0) {
			return;
		}

		try {
			this.version = Integer.parseInt(version);
		} catch (Exception e) {
		}
	}

	/**
	 * An empty name is replaced by the mail on the first read and kept, so later mail changes no
	 * longer affect it.
	 */
	public String getName() {
		if (this.name.length() == 0) {
			this.name = this.mail;
		}

		return this.name;
	}

	public void setName(String value) {
		if (value == null) {
			value = "";
		}

		// Null becomes "", and surrounding whitespace is removed.
		this.name = value.trim();
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String value) {
		if (value == null) {
			value = "";
		}

		this.password = value.trim();
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public String getMail() {
		return this.mail;
	}

	public void setMail(String value) {
		this.mail = value;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String value) {
		this.lastName = value;
	}

	public long getCreated() {
		return this.created;
	}

	public void setCreated(long value) {
		this.created = value;
	}

	public boolean isValidated() {
		return this.validated;
	}

	public void setValidated(boolean value) {
		this.validated = value;
	}

	/**
	 * Never returns null, because a missing array is replaced by an empty one and cached.
	 */
	public String[] getLicences() {
		if (this.licences == null) {
			this.licences = new String[0];
		}

		return this.licences;
	}

	public void setLicences(String[] value) {
		this.licences = value;
	}

	/**
	 * Null keeps the existing licences, while "" yields a single empty entry because split returns
	 * one element.
	 */
	public void setLicences(String value) {
		if (value == null) {
			return;
		}

		this.licences = value.split(",");
	}
}
