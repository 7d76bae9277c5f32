package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

/**
 * Stand-in for Twitter Kit's tweet composer, which no registry here serves: the builder makes an
 * intent that opens the tweet web intent with the text and the link.
 */
public class TweetComposer {

    public static class Builder {

        private String text = "";
        private URL url;

        public Builder(Context context) {
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            // Always the web intent; the library first targets an installed Twitter app.
            Uri.Builder tweet = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text);
            if (url != null) {
                tweet.appendQueryParameter("url", url.toString());
            }
            return new Intent(Intent.ACTION_VIEW, tweet.build());
        }
    }
}
