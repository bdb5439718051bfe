/*
 * Runs a Facebook login for an Activity and turns the result into a ProviderCredential for the
 * caller's LoginCallback. The constructor initializes the SDK and a CallbackManager; login starts
 * the SDK flow and registers a callback. The host must pass its activity results to
 * onActivityResult so the CallbackManager can dispatch them. On success a Graph "me" request for
 * id and name runs before the access token is handed on, and the SDK session is logged out
 * afterwards. Cancel and error are mapped to LoginStatus values by checking network connectivity.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHandler implements LoginHandler {

    private final Activity activity;
    private final String tag = "LinkLib_Facebook";
    /**
     * Receives the activity results passed to onActivityResult and routes them to the callback
     * registered in login.
     */
    private final CallbackManager callbackManager;

    public FacebookLoginHandler(Activity activity) {
        this.activity = activity;
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void login(final LoginCallback callback) {
        // No extra read permissions are requested.
        List<String> permissionNeeds = new ArrayList<String>();
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
        // The callback is registered again on every login call, on the same CallbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult result) {
                        handleLoginResult(result);
                    }

                    // Requests the current user's id and name with the fresh access token; the
                    // token handed on comes from the login result, not from the Graph response.
                    public void handleLoginResult(final LoginResult result) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                result.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,
                                                            GraphResponse response) {
                                        try {
                                            String token = result.getAccessToken().getToken();
                                            AimingLinkLogger.info(tag, "Accesstoken received");
                                            // The user fields are only logged; the credential is
                                            // built from the token whether or not the Graph
                                            // response had a body.
                                            if (object != null) {

                                                String userName = object.getString("name");
                                                AimingLinkLogger.info(tag, "UserName = " + userName);
                                                String userID = object.getString("id");
                                                AimingLinkLogger.info(tag, "UserID = " + userID);
                                            }
                                            callback.onSuccess(new ProviderCredential(Provider.FACEBOOK, token));
                                        } catch (Exception e) {
                                            AimingLinkLogger.error(tag, "Exception: " + e.getMessage(), e);
                                        }
                                        // Logs out of the SDK after every attempt, so the session
                                        // is not kept between logins.
                                        LoginManager.getInstance().logOut();
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        AimingLinkLogger.info(tag, "Facebook login canceled!");
                        // A cancel becomes CANCELED when the device is online and NETWORK_ERROR
                        // when it is offline, so an offline cancel reaches the caller as a
                        // connection problem.
                        if (AimingLinkGlobal.isNetworkConnected(activity)) {
                            callback.onError("facebook", LoginCallback.LoginStatus.CANCELED, "Facebook login canceled");
                        } else {
                            callback.onError("facebook", LoginCallback.LoginStatus.NETWORK_ERROR, "Network error!");
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        AimingLinkLogger.error(tag, "Facebook login failed error!", e);
                        // Online errors become CAN_NOT_GET_ACCESS_TOKEN and offline ones
                        // NETWORK_ERROR; both carry the SDK's message.
                        if (AimingLinkGlobal.isNetworkConnected(activity)) {
                            callback.onError("facebook", LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN, e.getMessage());
                        } else {
                            callback.onError("facebook", LoginCallback.LoginStatus.NETWORK_ERROR, e.getMessage());
                        }
                    }
                });
    }
}
