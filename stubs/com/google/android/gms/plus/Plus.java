/**
 * Stand-in for Google Play services' Plus (not served by any registry here): the current person
 * and account are those of the account name set on the client, which must be connected. The
 * person's display name is the part of the account name before '@', and its id a 20-digit number
 * derived from the account name (same account, same id).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        public static Person getCurrentPerson(GoogleApiClient client) {
            final String accountName = AccountApi.getAccountName(client);
            final String id = idOf(accountName);
            int at = accountName.indexOf('@');
            // Name and id are made up from the account name; Plus answers from the user's profile.
            final String displayName = at >= 0 ? accountName.substring(0, at) : accountName;
            return new Person() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getDisplayName() {
                    return displayName;
                }
            };
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            String accountName = client.getAccountName();
            if (accountName == null) {
                throw new IllegalStateException("No account name was set on the GoogleApiClient.");
            }
            return accountName;
        }
    }

    private static String idOf(String accountName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(accountName.getBytes(StandardCharsets.UTF_8));
            BigInteger number = new BigInteger(1, digest).mod(BigInteger.TEN.pow(19));
            return String.format("1%019d", number);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
