/*
 * Holds the library's process-wide settings (link access token, base URL, item display name and
 * base64 public key) in one static instance that initialize creates. A null constructor argument
 * is replaced by a string read from the app's AndroidManifest meta-data, so callers may pass null
 * for anything configured there. Other classes reach the settings through getInstance, which
 * returns null until initialize has run. Static helpers also check network connectivity and
 * request runtime permissions.
 */
package com.norlanex.link.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import junit.framework.Assert;

public class AimingLinkGlobal {
    /**
     * Null until initialize runs; each initialize call replaces it.
     */
    private static AimingLinkGlobal instance;

    String linkAccessToken;
    String linkBaseUrl;
    String itemDisplayName;
    String base64PublicKey;

    public String getLinkAccessToken() {
        return linkAccessToken;
    }

    public String getLinkBaseUrl() {
        return linkBaseUrl;
    }

    public String getItemDisplayName() {
        return itemDisplayName;
    }

    public String getBase64PublicKey() {
        return base64PublicKey;
    }

    /**
     * Only null falls back to meta-data, so an empty string argument is kept as it is. A missing
     * or empty meta-data key gives "" from readMetaString.
     */
    public AimingLinkGlobal(Context context, String linkAccessToken, String linkBaseUrl, String itemDisplayName, String base64PublicKey) {
        this.linkBaseUrl = (linkBaseUrl != null) ? linkBaseUrl :
                readMetaString(context, "com.norlanex.link.LinkUrlBase");

        this.linkAccessToken = (linkAccessToken != null) ? linkAccessToken :
                readMetaString(context, "com.norlanex.link.LinkAccessToken");

        this.base64PublicKey = (base64PublicKey != null) ? base64PublicKey :
                readMetaString(context, "com.norlanex.link.purchase.Base64PublicKey");

        // A display name missing from both the argument and the manifest becomes the fixed
        // placeholder that fallbackItemName supplies.
        this.itemDisplayName = (itemDisplayName != null) ? itemDisplayName :
                fallbackItemName(readMetaString(context, "com.norlanex.link.purchase.ItemDisplayName"));
    }

    /**
     * Returns null before initialize. RestClientFactory and Storage dereference the result
     * directly, so initialize must be called first.
     */
    public static AimingLinkGlobal getInstance() {
        return instance;
    }

    /**
     * A second call logs a warning, which shows only when AimingLinkLogger debug output is on. The
     * call still replaces the existing instance with a new one.
     */
    public static AimingLinkGlobal initialize(Context context, String linkAccessToken, String linkBaseUrl, String itemDisplayName, String base64PublicKey) {
        if (null != instance) {
            AimingLinkLogger.warn("LinkLib","AimingLinkGlobal is already initialized.");
        }

        AimingLinkLogger.logMethodName();
        instance = new AimingLinkGlobal(context,linkAccessToken, linkBaseUrl, itemDisplayName, base64PublicKey);
        return instance;
    }

    /**
     * True only when an active network exists and reports itself connected; having no active
     * network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (null != networkInfo && networkInfo.isConnected());
    }

    /**
     * Asks only when the permission isn't already granted. Request code 11 comes back in the
     * activity's permission-result callback.
     */
    public static void requestWriteExternalStoragePermissionIfNeeded(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // 許可を求めるダイアログの表示
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    11);
        }

    }

    /**
     * Follows the same pattern as the storage request but uses request code 12, so a result
     * callback can tell the two requests apart.
     */
    public static void requestGetAccountsPermissionIfNeeded(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {

            // 許可を求めるダイアログの表示
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    12);
        }
    }

    /**
     * Whitespace-only names count as empty, so "  " also becomes the placeholder. The input must
     * be non-null, which readMetaString guarantees by returning "" on every failure path.
     */
    private String fallbackItemName(String itemName){
        return itemName.trim().isEmpty()
                ? "[\u8ab2\u91d1\u30a2\u30a4\u30c6\u30e0]"
                : itemName;
    }

    /**
     * Returns "" when the key is absent or empty. assertNotNull throws for null; that
     * AssertionError and other failures are logged and "" is returned.
     */
    protected static String readMetaString(Context context, String key) {
        String value = "";

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;

            // getString returns null for an absent key. An app with no meta-data has a null
            // bundle, which makes this line throw and go to the catch block.
            value = bundle.getString(key);
            if (TextUtils.isEmpty(value)) {
                Assert.assertNotNull("Set " + key + " value in AndroidManifest.xml", value);
                value = "";
            }
        } catch (Exception | AssertionError e) {
            AimingLinkLogger.error("LinkLib", Log.getStackTraceString(e));
            value = "";
        }

        return value;
    }

}
