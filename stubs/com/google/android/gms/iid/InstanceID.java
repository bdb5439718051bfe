/**
 * Stand-in for Google Play services' InstanceID (not served by any registry here): the token is
 * the SHA-256 hex digest of the app's package name, the authorized entity (the sender id) and the
 * scope, so the same app, sender and scope always get the same token. A blank sender or scope is
 * refused with an IOException, as the real service refuses it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InstanceID {

    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /** extras are not used by the stand-in. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (scope == null || scope.trim().isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        // Computed locally with no main-thread check; Play services asks its server and rejects
        // the main thread.
        return sha256Hex(packageName + "\n" + authorizedEntity + "\n" + scope);
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
