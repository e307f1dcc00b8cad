/*
 * Checks that launching AVUnityActivity under Robolectric leaves it as Unity Ads' current
 * activity, running under the package com.sytera.angrygranrun.
 */
package com.sytera.angrygranrunbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.ads.android.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVUnityActivityTest {
    @Test
    public void startingTheAppHandsTheActivityToUnityAds() {
        AVUnityActivity activity = Robolectric.buildActivity(AVUnityActivity.class).setup().get();
        assertEquals("com.sytera.angrygranrun", activity.getPackageName());
        assertSame(activity, UnityAds.getCurrentActivity());
    }
}
