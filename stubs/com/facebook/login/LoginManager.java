/**
 * Stand-in for the Facebook SDK's LoginManager (not served by any registry here): a login opens a
 * login screen for result on the activity (action ACTION_LOGIN, request code REQUEST_CODE, the
 * asked read permissions in EXTRA_PERMISSIONS). Whoever plays that screen answers with:
 * RESULT_OK and EXTRA_TOKEN (plus EXTRA_USER_ID, EXTRA_USER_NAME) for a login, RESULT_CANCELED
 * for a cancel, or EXTRA_ERROR (a message) for an error. The answer reaches the callback through
 * the activity's onActivityResult -> CallbackManager.onActivityResult, and goes to the callback
 * registered last, looked up when the answer arrives.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_USER_NAME = "com.facebook.login.USER_NAME";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException(
                    "The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions == null
                ? new ArrayList<String>() : new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return deliver(resultCode, data);
            }
        });
    }

    /** This stand-in keeps no logged-in session between logins, so there is nothing to forget. */
    public void logOut() {
    }

    private boolean deliver(int resultCode, Intent data) {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return false;
        }
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        if (error != null) {
            target.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            target.onSuccess(new LoginResult(new AccessToken(token,
                    data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_USER_NAME))));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else {
            target.onError(new FacebookException(
                    "Login screen answered result code " + resultCode + " without an access token"));
        }
        return true;
    }
}
