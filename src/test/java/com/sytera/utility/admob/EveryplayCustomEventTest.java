/*
 * Checks EveryplayCustomEvent's interstitial flow using listeners that record each callback as a
 * string. A request must yield received. Showing must yield present and dismiss and log a gem
 * award under the Unity tag. A later request's listener must take over the events. A skipped video
 * must log nothing.
 */
package com.sytera.utility.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EveryplayCustomEventTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void requestedAdIsReceivedShownAndRewarded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EveryplayCustomEvent event = new EveryplayCustomEvent();
        event.requestInterstitialAd(listener(""), activity, "label", "", new MediationAdRequest(), null);
        // Idling the main looper runs the callbacks posted to it, so events are checked only
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("received"), events);

        event.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("received", "present", "dismiss"), events);
        assertEquals("AVAdvertisingManager.ReceivedAdvertAward(gem:1)", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // A later request brings its own listener, which gets the events from then on.
        event.requestInterstitialAd(listener("2 "), activity, "label", "", new MediationAdRequest(), null);
        event.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // The first three events belong to the first listener, so subList(3) holds only the second
        // listener's events.
        assertEquals(List.of("2 received", "2 present", "2 dismiss"), events.subList(3, events.size()));
    }

    private CustomEventInterstitialListener listener(final String name) {
        return new CustomEventInterstitialListener() {
            public void onReceivedAd() { events.add(name + "received"); }
            public void onFailedToReceiveAd() { events.add(name + "failed"); }
            public void onPresentScreen() { events.add(name + "present"); }
            public void onDismissScreen() { events.add(name + "dismiss"); }
        };
    }

    @Test
    public void skippedVideoGivesNoGem() {
        EveryplayCustomEvent.getInstance().onVideoCompleted("zone", true);
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
