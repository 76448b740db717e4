/*
 * Runs the sign-in and registration screen. onCreate shows either a bare no-account layout or,
 * when the intent asks for it, the full form, which switches between login and register modes. In
 * either mode the fields are validated, an AdAccount is built and a JSON request is posted to the
 * configured account URL. An "ok" reply leads to createAccount, which first removes any existing
 * device account matching the current AdAccount. createAccountInner then adds the new account,
 * starts FCM validation and location sharing, and closes the screen with RESULT_OK.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonWebObject;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.LocationSharing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class ActivityAuthentication extends BaseActivity {

	public static final String ARGS_FROM_SETTINGS = "args_from_settings";

	private EditText txtNameFirst;
	private EditText txtNameLast;
	private EditText txtMail;
	private EditText txtPassword;
	private EditText txtPasswordVerify;

	private AdAccount account;
	private boolean isNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// May be null when no account of this app's type exists on the device; both the prefill
		// below and createAccount branch on that.
		this.account = AdAccount.current();

		super.setTitle(R.string.sollerix);

		Intent intent = super.getIntent();
		// Only intents built by AdAuthenticator set this extra to true. Any other launch, or a
		// null intent, shows the no-account layout and skips wiring the form, so the EditText
		// fields stay null.
		boolean shouldShowDetails = intent != null ? intent.getBooleanExtra(
				ARGS_FROM_SETTINGS, false) : false;

		if (!shouldShowDetails) {
			super.setContentView(R.layout.activity_no_account);
			return;
		}

		super.setContentView(R.layout.activity_account);

		super.findViewById(R.id.linkMember).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						layoutForm(false);
					}
				});

		super.findViewById(R.id.linkRegister).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						layoutForm(true);
					}
				});

		super.findViewById(R.id.btnRegister).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						register();
					}
				});

		super.findViewById(R.id.btnLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						login();
					}
				});

		this.txtNameFirst = (EditText) super
				.findViewById(R.id.txtNameFirst);
		this.txtNameLast = (EditText) super.findViewById(R.id.txtNameLast);
		this.txtMail = (EditText) super.findViewById(R.id.txtMail);
		this.txtPassword = (EditText) super.findViewById(R.id.txtPassword);
		this.txtPasswordVerify = (EditText) super
				.findViewById(R.id.txtPasswordVerify);

		// Starts in login mode.
		layoutForm(false);

		if (this.account == null) {
			return;
		}

		// Prefills the form from the stored account, putting its password in both password boxes
		// so the match check in register passes unchanged.
		this.txtNameFirst.setText(this.account.getFirstName());
		this.txtNameLast.setText(this.account.getLastName());
		this.txtMail.setText(this.account.getMail());
		this.txtPassword.setText(this.account.getPassword());
		this.txtPasswordVerify.setText(this.account.getPassword());
	}

	/**
	 * Checks the fields in screen order and stops at the first blank one, showing its message and
	 * focusing it. Then it requires the two passwords to match before sending a register request.
	 */
	private void register() {
		AdAccount account = new AdAccount();

		if (!this.validateField(this.txtNameFirst, R.string.msg_no_first_name)) {
			return;
		}

		if (!this.validateField(this.txtNameLast, R.string.msg_no_last_name)) {
			return;
		}

		if (!this.validateField(this.txtMail, R.string.msg_no_mail)) {
			return;
		}

		if (!this.validateField(this.txtPassword, R.string.msg_no_password1)) {
			return;
		}

		if (!this.validateField(this.txtPasswordVerify, R.string.msg_no_password2)) {
			return;
		}

		String password = this.txtPassword.getText().toString();
		// The comparison uses the untrimmed text, so "abc " and "abc" do not match, even though
		// setPassword trims the stored value afterwards.
		if (!password.equals(this.txtPasswordVerify.getText().toString())) {
			super.showMessage(R.string.msg_passwords_missmatch);
			return;
		}

		account.setFirstName(this.txtNameFirst.getText().toString());
		account.setLastName(this.txtNameLast.getText().toString());
		account.setMail(this.txtMail.getText().toString());
		account.setPassword(password);

		this.createAccountRequest(account);
	}

	/**
	 * Login needs only mail and password; the first and last names are filled in from the server
	 * reply in createLoginRequest.
	 */
	private void login() {
		AdAccount account = new AdAccount();

		if (!this.validateField(this.txtMail, R.string.msg_no_mail)) {
			return;
		}

		if (!this.validateField(this.txtPassword, R.string.msg_no_password1)) {
			return;
		}

		String password = this.txtPassword.getText().toString();

		account.setMail(this.txtMail.getText().toString());
		account.setPassword(password);

		this.createLoginRequest(account);
	}

	private void createLoginRequest(final AdAccount user) {
		// The request is keyed by the mail address with action "login", and the password is added
		// as a field.
		JsonWebObject webObject = new JsonWebObject(user.getMail(), "login");
		webObject.add("password", user.getPassword());

		WebClient client = new WebClient();
		client.setOnResponseListener(new WebClient.OnResponseListener() {

			@Override
			public void onResponse(WebResponse response) {
				try {
					// Replies with a non-OK HTTP status are dropped with no message shown.
					if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
						return;
					}

					JSONObject responseJSON = new JSONObject(
							response.getResponseString());

					String responseType = responseJSON.getString("response");
					if (responseType.equals("ok")) {

						JSONObject data = responseJSON.getJSONObject("data");
						String lastName = data.getString("lastName");
						String firstName = data.getString("firstName");
						// The names arrive encoded and are passed through WebClient.decode before
						// being stored on the account that is then added to the device.
						user.setLastName(WebClient.decode(lastName));
						user.setFirstName(WebClient.decode(firstName));
						createAccount(user);

					} else if (responseType.equals("error")) {
						String message = responseJSON.getString("message");

						// An "error" reply with an empty message shows nothing, and any other
						// response value is ignored.
						if (message.length() > 0) {
							showMessage(message);
						}
					}
				} catch (Exception e) {
					// Parse failures, including missing keys, are printed and the screen stays
					// open.
					e.printStackTrace();
				}
			}
		});

		client.post(Shared.getConfig().accountSettings().url(), webObject);
	}

	private void createAccountRequest(final AdAccount user) {

		// Same request shape as login, but with action "register" and the names added. On "ok" the
		// locally entered values become the account, and no data is read back from the server.
		JsonWebObject webObject = new JsonWebObject(user.getMail(), "register");
		webObject.add("password", user.getPassword());
		webObject.add("firstName", user.getFirstName());
		webObject.add("lastName", user.getLastName());

		WebClient client = new WebClient();
		client.setOnResponseListener(new WebClient.OnResponseListener() {

			@Override
			public void onResponse(WebResponse response) {
				try {
					if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
						return;
					}

					JSONObject responseJSON = new JSONObject(
							response.getResponseString());

					String responseType = responseJSON.getString("response");
					if (responseType.equals("ok")) {
						createAccount(user);

					} else if (responseType.equals("error")) {
						String message = responseJSON.getString("message");

						if (message.length() > 0) {
							showMessage(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		client.post(Shared.getConfig().accountSettings().url(), webObject);
	}

	/**
	 * If the screen already holds an account, the device account with the same name is looked up.
	 * If it is not found, the new account is added directly. Otherwise it is removed first, and
	 * the new account is added only in the removal callback once removal reports success.
	 */
	private void createAccount(final AdAccount user) {

		if (this.account != null) {

			AccountManager am = AccountManager.get(this);
			Account[] accounts = am.getAccountsByType(AccountGeneral
					.accountType());
			Account account = null;

			for (Account acc : accounts) {
				if (acc.name.equals(this.account.getName())) {
					account = acc;
					break;
				}
			}

			if (account == null) {
				this.createAccountInner(user);
				return;
			}

			am.removeAccount(account,
					new AccountManagerCallback<Boolean>() {

						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							try {
								// If removal returns false or throws, the exception is swallowed
								// and no new account is added.
								if (future.getResult()) {
									// Dropping the cached AdAccount makes the next
									// AdAccount.current() reread from AccountManager.
									AdAccount.clear();
									createAccountInner(user);
								}
							} catch (Exception e) {
							}
						}
					}, null);

		} else {
			this.createAccountInner(user);
		}
	}

	private void createAccountInner(final AdAccount account) {

		// Later calls to createAccount on this screen look for a device account with this
		// account's name.
		this.account = account;
		Bundle bundle = AdAccount.getBundle(account);
		Intent res = new Intent();
		res.putExtras(bundle);

		// getName falls back to the mail when no name was set, so accounts created here are named
		// by their mail address.
		Account androidAccount = new Account(account.getName(),
				AccountGeneral.accountType());
		// The bundle stores every field as user data, which AdAccount.init reads back.
		AccountManager.get(this).addAccountExplicitly(androidAccount,
				account.getPassword(), bundle);

		// Runs after the account is added, so FCM validation and location sharing see the new
		// account.
		AppBase.instance().getFcmValidator().validate();
		LocationSharing.init();
		super.closeForm(BaseActivity.RESULT_OK);
	}

	/**
	 * A field counts as filled only if it contains non-whitespace text.
	 */
	private boolean validateField(EditText field, int messageId) {
		if (field.getText().toString().trim().length() != 0) {
			return true;
		}

		super.showMessage(messageId);
		field.requestFocus();
		return false;
	}

	/**
	 * Register mode shows frameNew1 and frameNew2 and hides frameEdit; login mode does the
	 * reverse.
	 */
	private void layoutForm(boolean newUser) {

		this.isNew = newUser;
		if (this.isNew) {
			super.findViewById(R.id.frameNew1).setVisibility(View.VISIBLE);
			super.findViewById(R.id.frameNew2).setVisibility(View.VISIBLE);
			super.findViewById(R.id.frameEdit).setVisibility(View.GONE);
		} else {
			super.findViewById(R.id.frameNew1).setVisibility(View.GONE);
			super.findViewById(R.id.frameNew2).setVisibility(View.GONE);
			super.findViewById(R.id.frameEdit).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean onBackKey() {
		return false;
	}
}
