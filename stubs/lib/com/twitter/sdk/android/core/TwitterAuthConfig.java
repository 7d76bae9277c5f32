package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's app credentials, which no registry here serves.
 */
public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
