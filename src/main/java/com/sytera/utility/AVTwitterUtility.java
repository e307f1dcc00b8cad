/*
 * Lets the game activity post tweets and follow users. It checks stored credentials through
 * TwitterUtils against the default shared preferences. With credentials, the network call runs on
 * a new background thread. Without them, it launches PrepareRequestTokenActivity carrying the
 * pending tweet or user as an extra. Results are shown as alert dialogs by sending a message to a
 * Handler, so worker threads never build UI themselves.
 */
package com.sytera.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.sytera.angrygranrunbase.AVUnityActivity;
import com.sytera.utility.twitter.PrepareRequestTokenActivity;
import com.sytera.utility.twitter.TwitterUtils;

public class AVTwitterUtility {
    private AVUnityActivity m_MainActivity;
    private SharedPreferences m_SharedPrefs;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs AVTwitterUtility. That thread must have a Looper, and alerts are built there.
     */
    private Handler messageHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            String title = msg.getData().getString("title");
            String message = msg.getData().getString("message");
            AVTwitterUtility.this.makeAlert(title, message);
        }
    };

    /**
     * Title and message travel in the message's Bundle, which lets the worker threads in
     * runTweetThread and runFollowThread call this method.
     */
    public void showConfirmBox(String title, String message) {
        Message msg = this.messageHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        msg.setData(b);
        this.messageHandler.sendMessage(msg);
    }

    protected void makeAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_MainActivity);
        builder.setTitle(title);
        // The dialog cannot be dismissed with back, and the empty click listener relies on the
        // platform's default dismissal when the button is pressed.
        builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        // Any exception from show is swallowed, so a failed alert does not propagate out of
        // handleMessage.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    public AVTwitterUtility(AVUnityActivity context) {
        this.m_MainActivity = context;
        this.m_SharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.m_MainActivity);
    }

    public void followUser(String user) {
        if (TwitterUtils.isAuthenticated(this.m_SharedPrefs)) {
            runFollowThread(user);
        } else {
            initOAuthWithFollow(user);
        }
    }

    public boolean isLoggedIn() {
        return TwitterUtils.isAuthenticated(this.m_SharedPrefs);
    }

    public void login() {
        // Login reuses the tweet OAuth path with an empty message.
        initOAuthWithTweet("");
    }

    public void postMessage(String tweet) {
        if (TwitterUtils.isAuthenticated(this.m_SharedPrefs)) {
            runTweetThread(tweet);
        } else {
            initOAuthWithTweet(tweet);
        }
    }

    private void initOAuthWithTweet(String tweet) {
        // Sets a static field shared by every caller before launching, so the last caller's
        // activity class is the one PrepareRequestTokenActivity sees.
        PrepareRequestTokenActivity.cls = this.m_MainActivity.getClass();
        Intent i = new Intent(this.m_MainActivity.getApplicationContext(), PrepareRequestTokenActivity.class);
        i.putExtra("tweet_msg", tweet);
        this.m_MainActivity.startActivity(i);
    }

    private void initOAuthWithFollow(String user) {
        PrepareRequestTokenActivity.cls = this.m_MainActivity.getClass();
        Intent i = new Intent(this.m_MainActivity.getApplicationContext(), PrepareRequestTokenActivity.class);
        i.putExtra("follow_user", user);
        this.m_MainActivity.startActivity(i);
    }

    private void runTweetThread(final String tweet) {
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                try {
                    // The confirmation shows only after sendTweet returns. A failure only prints a
                    // stack trace, with no alert.
                    TwitterUtils.sendTweet(AVTwitterUtility.this.m_SharedPrefs, tweet);
                    AVTwitterUtility.this.showConfirmBox("Twitter", "Tweeted!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    private void runFollowThread(final String user) {
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                try {
                    TwitterUtils.followUser(AVTwitterUtility.this.m_SharedPrefs, user);
                    AVTwitterUtility.this.showConfirmBox("Twitter", "Followed!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
