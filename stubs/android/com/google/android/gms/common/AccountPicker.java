// Stand-in (stubs/): Google account picker; hands on to the framework's own account chooser.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AccountPicker {

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return AccountManager.newChooseAccountIntent(null, null, options.accountTypes.toArray(new String[0]),
                null, null, null, null);
    }

    public static class AccountChooserOptions {
        final List<String> accountTypes;

        AccountChooserOptions(List<String> accountTypes) {
            this.accountTypes = accountTypes;
        }

        public static class Builder {
            private List<String> accountTypes = new ArrayList<>();

            public Builder setAllowableAccountsTypes(List<String> accountTypes) {
                this.accountTypes = new ArrayList<>(accountTypes);
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(accountTypes);
            }
        }
    }
}
