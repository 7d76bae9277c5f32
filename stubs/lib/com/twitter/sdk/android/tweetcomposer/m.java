package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

/**
 * Stand-in for Twitter Kit's tweet composer, with the names as the app calls them: the builder
 * makes an intent that opens the tweet web intent with the text and the link.
 */
public class m {

    public static class a_2 {

        private String text = "";
        private URL url;

        public a_2(Context context) {
        }

        /** The link. */
        public a_2 a(URL url) {
            this.url = url;
            return this;
        }

        /** The text. */
        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        /** The composer intent. */
        public Intent a() {
            Uri.Builder tweet = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text);
            if (url != null) {
                tweet.appendQueryParameter("url", url.toString());
            }
            return new Intent(Intent.ACTION_VIEW, tweet.build());
        }
    }
}
