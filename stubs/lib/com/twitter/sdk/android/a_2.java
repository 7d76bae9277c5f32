package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

/**
 * Stand-in for the Twitter Kit, with the name as the app calls it: the kit that Fabric starts
 * with the app's credentials.
 */
public class a_2 {

    public a_2(TwitterAuthConfig authConfig) {
    }
}
