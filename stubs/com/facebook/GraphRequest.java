/**
 * Stand-in for the Facebook SDK's GraphRequest (not served by any registry here): only the "me"
 * request. It answers, from the access token it was given, the token's user id ("id") and name
 * ("name"), limited to the "fields" parameter when one is set; the answer is delivered later on
 * the main looper, as the real request answers asynchronously.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        final JSONObject object = buildMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse());
                }
            }
        });
    }

    /** Null when there is no token to ask about. A null id or name leaves that field out. */
    private JSONObject buildMe() {
        if (accessToken == null) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                // Fields other than id and name are dropped. The real Graph API also answers
                // others, such as email.
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.equals("name")) {
                    me.put("name", accessToken.getUserName());
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
