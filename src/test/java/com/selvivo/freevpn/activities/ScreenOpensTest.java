/*
 * Opens MainActivity with the expiry preference set and the status forced to "Please wait...",
 * then checks the header texts, the AdView and the two tabs. SlidingTabLayout's first child is its
 * title strip, so the strip's children are the titles in page order. The fragments are found by
 * the tag TabPagerAdapter gives each page. Clicking the second title must move the pager to page
 * 1.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.profiles.LogFragment;
import com.selvivo.freevpn.profiles.ProfileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VPN screen opens with its status line, expiry, version, banner and two tabs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOpensTest {
    @Test
    public void opensWithStatusAndTabs() throws Exception {
        VpnHost host = new VpnHost("Japan");
        host.app.getSharedPreferences("MyPrefsVPN", 0).edit().putString("expire", "2027-06-30").commit();
        MainActivity screen = host.open();
        MainActivity.status = "Please wait...";
        // 1.2 s gives the screen time to show the forced status before the texts are read.
        host.run(1200);
        host.stop();

        assertEquals("Please wait...", text(screen, R.id.status));
        assertEquals("2027-06-30", text(screen, R.id.expire));
        assertEquals("Version 1.0.8", text(screen, R.id.version));
        assertTrue(screen.findViewById(R.id.adView) instanceof AdView);
        ViewGroup titles = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Servers", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals("Log", ((TextView) titles.getChildAt(1)).getText().toString());
        // The id is read from the view, so the tags are built exactly as the adapter builds them.
        int pager = screen.findViewById(R.id.pager).getId();
        assertTrue(screen.getFragmentManager().findFragmentByTag("android:switcher:" + pager + ":0") instanceof ProfileListFragment);
        assertTrue(screen.getFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1") instanceof LogFragment);
        titles.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
