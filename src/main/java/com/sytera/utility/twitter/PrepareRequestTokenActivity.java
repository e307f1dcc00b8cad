package com.sytera.utility.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * Signs in through the browser: gets a request token, opens the authorization page, and on the
 * browser's callback stores the access token, does the pending tweet or follow and returns to cls.
 * A failed step is printed, and it returns to cls all the same.
 */
public class PrepareRequestTokenActivity extends Activity {
    static final String CALLBACK_URL = "sytera-twitter://callback";
    /**
     * Set this before the activity starts; back() opens it.
     */
    public static Class cls;
    private Twitter twitter;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without prefs this client has only the consumer key. onNewIntent uses the same instance,
        // which holds the request token.
        this.twitter = TwitterUtils.getTwitter(null);
        // The OAuth calls go over the network, which Android does not allow on the main thread.
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                try {
                    String url = PrepareRequestTokenActivity.this.twitter.getOAuthRequestToken(CALLBACK_URL).getAuthorizationURL();
                    PrepareRequestTokenActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure no browser opens, so the user is sent back at once.
                    PrepareRequestTokenActivity.this.back();
                }
            }
        }.start();
    }

    /**
     * The browser's callback. The pending "tweet_msg" and "follow_user" come from the intent that
     * created this activity.
     */
    @Override // android.app.Activity
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                PrepareRequestTokenActivity activity = PrepareRequestTokenActivity.this;
                try {
                    // Uses the request token kept in this.twitter since onCreate.
                    AccessToken token = activity.twitter.getOAuthAccessToken(intent.getData().getQueryParameter("oauth_verifier"));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // commit writes synchronously. sendTweet and followUser read the token from
                    // prefs, so it must be stored first.
                    prefs.edit().putString(TwitterUtils.TOKEN, token.getToken()).putString(TwitterUtils.SECRET, token.getTokenSecret()).commit();
                    String tweet = activity.getIntent().getStringExtra("tweet_msg");
                    // An empty tweet is skipped, but an empty follow_user is still passed on.
                    if (tweet != null && tweet.length() > 0) {
                        TwitterUtils.sendTweet(prefs, tweet);
                    }
                    String user = activity.getIntent().getStringExtra("follow_user");
                    if (user != null) {
                        // A failed tweet throws before this, so the follow is skipped.
                        TwitterUtils.followUser(prefs, user);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after success or failure, on this worker thread.
                activity.back();
            }
        }.start();
    }

    private void back() {
        startActivity(new Intent(this, cls));
        finish();
    }
}
