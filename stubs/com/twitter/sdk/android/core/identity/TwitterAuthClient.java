/**
 * Stand-in for Twitter Kit's TwitterAuthClient (not served by any registry here): authorize opens
 * a login screen for result on the activity (action ACTION_AUTHORIZE, request code REQUEST_CODE).
 * Whoever plays that screen answers with: RESULT_OK and EXTRA_TOKEN, EXTRA_SECRET, EXTRA_USER_NAME
 * and EXTRA_USER_ID (a long) for a login; RESULT_CANCELED for a cancel, reported as a failure whose
 * message says the request was canceled; anything else is a failure. The answer comes through the
 * activity's onActivityResult, forwarded to onActivityResult here, and goes to the callback of the
 * pending authorize, once.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final int REQUEST_CODE = 140;
    public static final String EXTRA_TOKEN = "com.twitter.sdk.android.TOKEN";
    public static final String EXTRA_SECRET = "com.twitter.sdk.android.SECRET";
    public static final String EXTRA_USER_NAME = "com.twitter.sdk.android.USER_NAME";
    /** A long. */
    public static final String EXTRA_USER_ID = "com.twitter.sdk.android.USER_ID";

    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null || callback == null) {
            throw new IllegalArgumentException("Activity and callback must not be null.");
        }
        pending = callback;
        // Starts this stub's own action; Twitter Kit logs in through the Twitter app or a web page
        // instead.
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        String secret = data != null ? data.getStringExtra(EXTRA_SECRET) : null;
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                    data.getLongExtra(EXTRA_USER_ID, 0L), data.getStringExtra(EXTRA_USER_NAME));
            callback.success(new Result<TwitterSession>(session));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.failure(new TwitterException("Authorize failed, request was canceled."));
        } else {
            callback.failure(new TwitterException("Authorize failed, the login screen answered"
                    + " result code " + resultCode + " without a token and secret."));
        }
    }
}
