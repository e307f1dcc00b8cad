package com.sytera.utility.twitter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.sytera.angrygranrunbase.AVUnityActivity;
import com.sytera.utility.AVTwitterUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the Unity scripts and the browser against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private AVUnityActivity main;

    @Before
    public void setUp() throws Exception {
        // start does nothing after its first call, so every test reuses one server, its twitter4j
        // URLs and its recorded lists.
        TwitterStandIn.start();
        this.main = Robolectric.buildActivity(AVUnityActivity.class).setup().get();
    }

    /** Runs the main looper until check holds, for at most 10 s. */
    private static void await(Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static boolean alerted(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent dialog is checked, so an earlier alert with the same message stops
        // counting once another dialog appears.
        return d != null && message.equals(shadowOf(d).getMessage().toString());
    }

    /** Runs call, then acts as the browser on the sign-in page until the game is back. */
    private void signIn(Runnable call) throws Exception {
        call.run();
        // The intent that the call started from the game activity is replayed here to build
        // PrepareRequestTokenActivity.
        ActivityController<PrepareRequestTokenActivity> c = Robolectric.buildActivity(
                PrepareRequestTokenActivity.class, shadowOf(this.main).getNextStartedActivity()).setup();
        ShadowActivity s = shadowOf(c.get());
        // A one-slot array lets the lambdas keep the intent they found, since captured locals must
        // be effectively final.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = s.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(next[0].getDataString()).openConnection();
        // Redirects are not followed, so the Location header can be read. It holds the callback
        // with oauth_token and oauth_verifier, and is handed back as a new intent, as a browser
        // opening the callback would.
        page.setInstanceFollowRedirects(false);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        await(() -> (next[0] = s.getNextStartedActivity()) != null);
        // Sign-in counts as done only once the game activity is started again.
        assertEquals(AVUnityActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void tweetWaitsForSignIn() throws Exception {
        signIn(() -> new AVTwitterUtility(this.main).postMessage("Hello there"));
        assertTrue(TwitterStandIn.posted.contains("Hello there"));
    }

    @Test
    public void followWaitsForSignIn() throws Exception {
        signIn(() -> new AVTwitterUtility(this.main).followUser("bob"));
        assertTrue(TwitterStandIn.followed.contains("bob"));
    }

    @Test
    public void loginPostsNothingThenTweetAndFollowShowAlerts() throws Exception {
        // The size is taken first because the shared list may already hold entries from earlier
        // tests.
        int posted = TwitterStandIn.posted.size();
        signIn(() -> new AVTwitterUtility(this.main).login());
        assertEquals(posted, TwitterStandIn.posted.size());
        AVTwitterUtility twitter = new AVTwitterUtility(this.main);
        assertTrue(twitter.isLoggedIn());
        twitter.postMessage("Hi");
        await(() -> alerted("Tweeted!"));
        assertTrue(TwitterStandIn.posted.contains("Hi"));
        twitter.followUser("amy");
        await(() -> alerted("Followed!"));
        assertTrue(TwitterStandIn.followed.contains("amy"));
    }
}
