/*
 * Builds twitter4j clients carrying the app's consumer key. When SharedPreferences are given, the
 * client also carries the access token and secret stored under oauth_token and oauth_token_secret.
 * sendTweet and followUser each build a new client from those preferences and let its exceptions
 * reach the caller.
 */
package com.sytera.utility.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
    static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String TOKEN = "oauth_token";
    static final String SECRET = "oauth_token_secret";

    public static boolean isAuthenticated(SharedPreferences prefs) {
        // Both stored values must be present. Either one missing counts as signed out.
        return prefs.getString(TOKEN, null) != null && prefs.getString(SECRET, null) != null;
    }

    /**
     * A client with the app's consumer key, and with the stored access token when prefs is given.
     */
    static Twitter getTwitter(SharedPreferences prefs) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        if (prefs != null) {
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString(TOKEN, null), prefs.getString(SECRET, null)));
        }
        return twitter;
    }

    public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
        getTwitter(prefs).updateStatus(msg);
    }

    public static void followUser(SharedPreferences prefs, String user) throws Exception {
        getTwitter(prefs).createFriendship(user);
    }
}
