package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request (see FacebookSdk): only "/me", answered from
 * the token's user with the fields asked for (id always).
 */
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
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        // Throws here, while the Facebook SDK sends the request and reports a failure as the error
        // of the returned response.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            throw new FacebookException("no valid access token");
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            String fields = parameters.getString("fields", "");
            for (String field : fields.split(",")) {
                if (field.trim().equals("name")) {
                    me.put("name", FacebookSdk.getUserName());
                } else if (field.trim().equals("email")) {
                    me.put("email", FacebookSdk.getUserEmail());
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        GraphResponse response = new GraphResponse(me);
        if (callback != null) {
            callback.onCompleted(me, response);
        }
        return response;
    }
}
