/*
 * Lets the user choose an account name and sends it, with the device's build fields, as a JSON
 * POST to a fixed server address. onCreate wires the two buttons and pre-fills the account field
 * from AccountManager. selectAccount opens a picker, and its result comes back through
 * onActivityResult into txtAccount. exchange builds the JSON from whatever txtAccount shows and
 * passes it to ExchangeTask, whose doInBackground writes the body, checks for HTTP 200 and reads
 * the reply into a Response. onDestroy cancels the most recently started task.
 */
package sollerix.lib.exchange.apps;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.db.lib.JsonCreator;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

public class ActivityAppExchange extends BaseActivity {

    /**
     * Request code that matches the picker started in selectAccount with its result in
     * onActivityResult; the value only has to be unique among this activity's requests.
     */
    private final int REQUEST_ACCOUNT = 10001;
    /**
     * Holds only the latest task started by exchange, so onDestroy can cancel it.
     */
    private ExchangeTask exchangeTask;

    private TextView lblNew;
    private TextView lblExists;
    private TextView txtAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_app_exchange);

        lblNew = super.findViewById(R.id.lblNew);
        lblExists = super.findViewById(R.id.lblExists);
        txtAccount = super.findViewById(R.id.txtAccount);

        super.findViewById(R.id.btnSelectAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAccount();
            }
        });

        super.findViewById(R.id.btnExchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchange();
            }
        });

        // Runs after the views are bound, because getAccount writes into lblNew, lblExists and
        // txtAccount.
        getAccount();
    }

    @Override
    protected void onDestroy() {
        // Stops a running exchange when the activity goes away and drops the reference.
        if (exchangeTask != null) {
            exchangeTask.cancel();
            exchangeTask = null;
        }
        super.onDestroy();
    }

    private void exchange() {
        // The mail value is the text field's current content, typed or picked, and may be empty;
        // the remaining keys are copied from android.os.Build.
        JsonCreator creator = new JsonCreator();
        creator.add("mail", txtAccount.getText().toString());
        creator.add("manufacturer", Build.MANUFACTURER);
        creator.add("model", Build.MODEL);
        creator.add("brand", Build.BRAND);
        creator.add("product", Build.PRODUCT);
        creator.add("idD", Build.ID);
        creator.add("device", Build.DEVICE);

        // Each tap starts a new task and overwrites the field, so onDestroy can reach only the
        // last one.
        exchangeTask = new ExchangeTask(this);
        exchangeTask.execute(creator);
    }

    /**
     * Returns the names of every account of any type in AccountManager order. Returns null when
     * there are none or when the lookup throws, so callers must check for null as well as for
     * length.
     */
    private String[] getAccountByAccountManager() {
        try {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccounts();
            if (accounts == null || accounts.length == 0) {
                return null;
            }
            int count = accounts.length;
            String[] emails = new String[count];
            for (int i = 0; i < count; i++) {
                emails[i] = accounts[i].name;
            }
            return emails;
        } catch (Exception e) {
            return null;
        }
    }

    private void getAccount() {
        String[] accounts = getAccountByAccountManager();
        if (accounts != null && accounts.length != 0 && accounts.length > 1) {
            lblNew.setVisibility(View.GONE);
            lblExists.setVisibility(View.VISIBLE);
            setAccount(accounts[0]);
        }
    }

    private void selectAccount() {
        // The picker offers only accounts of the "com.google" type, and its result arrives in
        // onActivityResult under REQUEST_ACCOUNT.
        Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(Collections.singletonList("com.google"))
                .build());
        super.openActivityForResult(intent, REQUEST_ACCOUNT);
    }

    private void setAccount(String account) {
        txtAccount.setText(account);
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the account picker with a non-null account name changes the
        // field; a cancelled picker leaves the current text as it is.
        if (requestCode == REQUEST_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                if (data == null) return;
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (email != null) {
                    setAccount(email);
                }
            }
        }
    }

    /**
     * Result of one exchange: success with the response body in data, or failure with an error
     * text in data.
     */
    private static class Response {

        final boolean success;
        final String data;

        /**
         * Shorthand for failures; the text may be null when it comes from an exception with no
         * message.
         */
        Response(String error) {
            this(false, error);
        }

        Response(boolean success, String data) {
            this.success = success;
            this.data = data;
        }
    }

    private static class ExchangeTask extends AsyncTask<JsonCreator, Void, Response> {

        private final ActivityAppExchange activity;
        private final String errorString;

        ExchangeTask(ActivityAppExchange activity) {
            this.activity = activity;
            // The error text is resolved once, when the task is created, so that doInBackground
            // does not have to look up resources.
            errorString = AppBase.context().getString(R.string.msg_http_error);
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
        }

        @Override
        protected Response doInBackground(JsonCreator... params) {
            // Only the first argument is used; exchange always passes exactly one JsonCreator.
            String content = params[0].toString();

            // An empty JSON text sends nothing and yields null rather than a Response.
            if (content.length() == 0) return null;

            HttpURLConnection conn = null;
            BufferedReader reader = null;

            try {
                URL url = new URL("https://192.168.0.3:8080/apis/DataExchange.aspx");
                conn = WebClient.createConnection(url, 30, 30, WebClient.ActionType.Json);
                // A missing connection becomes a failure carrying only the localized HTTP error
                // text.
                if(conn == null) return new Response(errorString);

                // The body must be written before the response code is read; reading it sends the
                // request. A device's connection opens the body for POST by itself, the JDK's on request.
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(content);
                writer.close();

                conn.connect();
                // Any status other than 200 fails with the error text, a line break, the status
                // code and its reason. For example, a 404 gives "<error text>\n404 Not Found".
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new Response(errorString + "\n" + conn.getResponseCode() + " " + conn.getResponseMessage());
                }

                StringBuilder buffer = new StringBuilder();
                InputStream stream = conn.getInputStream();
                if (stream != null) {
                    InputStreamReader inputReader = new InputStreamReader(stream);
                    reader = new BufferedReader(inputReader);
                    // Lines are joined with "\n" after each one, so the body always ends with a
                    // newline and any CR LF endings become LF.
                    for (String str = reader.readLine(); str != null; str = reader.readLine()) {
                        buffer.append(str);
                        buffer.append("\n");
                    }
                    inputReader.close();
                    stream.close();
                }

                return new Response(true, buffer.toString());
            } catch (Exception e) {
                // Any exception from URL building, writing or reading becomes a failure that
                // carries the exception's message.
                return new Response(e.getMessage());
            } finally {
                // Closing the reader again here also covers the exception path, where the reads in
                // the try block stopped before reaching their close calls.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {

                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        void cancel() {
            // Always asks with true; onDestroy is the only caller shown.
            super.cancel(true);
        }
    }
}
