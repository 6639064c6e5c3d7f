/*
 * Checks that MainActivity's interstitial runnable on the shared handler keeps rescheduling itself
 * while no ad is loaded. The host is stopped first, so only the ad schedule is left running.
 * Standard output is captured to count the "Ad here" lines the schedule prints, and it is restored
 * afterwards.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvivo.freevpn.VpnHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interstitial schedule runs against the ad stand-in, which never has an ad to show. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void scheduleKeepsReloading() throws Exception {
        VpnHost host = new VpnHost("Japan");
        MainActivity screen = host.open();
        host.stop();
        assertTrue(MainActivity.handler.hasCallbacks(screen.adRunnable));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on, so each printed line is in the buffer before it is counted.
        System.setOut(new PrintStream(out, true));
        try {
            // The first check comes 10 minutes after start; with no ad loaded the next is 4 later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            // A split with limit -1 keeps trailing empty strings, so the piece count minus one
            // equals the number of matches, even when the text ends with one.
            assertEquals(1, out.toString().split("Ad here", -1).length - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals(2, out.toString().split("Ad here", -1).length - 1);
            assertTrue(MainActivity.handler.hasCallbacks(screen.adRunnable)); // what a click removes
        } finally {
            System.setOut(stdout);
        }
        assertFalse(MainActivity.interstitialAd.isLoaded());
    }
}
