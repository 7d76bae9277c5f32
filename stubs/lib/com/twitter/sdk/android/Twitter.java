package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

/**
 * Stand-in for the Twitter Kit, which no registry here serves: the kit that Fabric starts with the
 * app's credentials.
 */
public class Twitter {

    public Twitter(TwitterAuthConfig authConfig) {
    }
}
