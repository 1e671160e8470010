// Stand-in for the Play services AccountPicker, which the served GoogleAccountCredential can call
// (newChooseAccountIntent). The intent it makes names the wanted account type; nothing here
// answers it, as the app picks its account through the stand-in GoogleSignIn instead.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Sets no target package and ignores the add-account arguments, while the Play services
        // intent goes to its own account chooser.
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        if (selectedAccount != null) {
            intent.putExtra("selectedAccount", selectedAccount);
        }
        if (allowableAccounts != null) {
            intent.putParcelableArrayListExtra("allowableAccounts", allowableAccounts);
        }
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
        intent.putExtra("descriptionTextOverride", descriptionOverrideText);
        return intent;
    }
}
