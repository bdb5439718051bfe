/**
 * Stand-in for Google Play services' AccountPicker (not served by any registry here): builds the
 * Intent of an account chooser (action ACTION_CHOOSE_ACCOUNT) carrying the choices it was given.
 * Whoever plays the chooser answers RESULT_OK with the picked account's name in
 * android.accounts.AccountManager.KEY_ACCOUNT_NAME (and its type in KEY_ACCOUNT_TYPE).
 * The add-account arguments are not used: the stand-in chooser adds no accounts.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
    public static final String EXTRA_SELECTED_ACCOUNT = "selectedAccount";
    public static final String EXTRA_ALLOWABLE_ACCOUNTS = "allowableAccounts";
    public static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES = "allowableAccountTypes";
    public static final String EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT = "alwaysPromptForAccount";
    public static final String EXTRA_DESCRIPTION_TEXT_OVERRIDE = "descriptionTextOverride";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount,
                                                ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes,
                                                boolean alwaysPromptForAccount,
                                                String descriptionOverrideText,
                                                String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures,
                                                Bundle addAccountOptions) {
        // No package is set on this Intent, unlike Play services, which aims it at its own
        // package.
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra(EXTRA_SELECTED_ACCOUNT, selectedAccount);
        intent.putParcelableArrayListExtra(EXTRA_ALLOWABLE_ACCOUNTS, allowableAccounts);
        intent.putExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES, allowableAccountTypes);
        intent.putExtra(EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT, alwaysPromptForAccount);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT_OVERRIDE, descriptionOverrideText);
        return intent;
    }
}
