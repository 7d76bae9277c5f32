package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Branch deep-linking SDK, which no registry here serves, with the member names
 * as the app calls them. No network: a session hands back the parameters of the link that opened
 * the app, and links are built locally (see BranchUniversalObject).
 */
public class Branch {

    private static Branch instance;

    /** The Branch instance of the app. */
    public static synchronized Branch a(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** Starts a session: the callback gets the query parameters of the link that opened the app. */
    public void a(e callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException ex) {
            callback.a(params, new d(ex.getMessage()));
            return;
        }
        callback.a(params, null);
    }

    /** Session callback: the referring parameters, or an error. */
    public interface e {
        void a(JSONObject referringParams, d error);
    }

    /** Link callback: the link, or an error. */
    public interface b {
        void a(String url, d error);
    }
}
