/*
 * Presses connect on the "France" list and waits up to 60 s for ProfileListFragment's sequential
 * retries to end. It then checks the number of LaunchVPN starts, the reset retry state and the
 * idle button, and last that a random connect on an emptied list leaves the button as it was.
 */
package com.selvivo.freevpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.selvivo.freevpn.LaunchVPN;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed attempt makes the status timer try each profile from the first, then stop. */
@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    @Test
    public void triesProfilesInTurnThenStops() throws Exception {
        VpnHost host = new VpnHost("France");
        MainActivity screen = host.open();
        View button = screen.findViewById(R.id.connectButton);
        button.performClick();
        // Requiring two starts keeps the wait from ending at once, before any retry has set
        // sequentialConnecting.
        assertTrue(host.runUntil(() -> host.starts(LaunchVPN.class) >= 2 && !ProfileListFragment.sequentialConnecting, 60000));
        host.run(1000);
        host.stop();

        int profiles = ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount();
        // One start for the button plus one per profile in the list; with 4 profiles that is 5.
        assertEquals(1 + profiles, host.starts(LaunchVPN.class));
        assertEquals(-1, ProfileListFragment.retryPosition);
        assertEquals("Not connected", MainActivity.status);
        assertTrue(host.shows(button, R.drawable.connect));

        // A random connect that finds the list empty, as while a refetch imports, does nothing.
        ProfileListFragment fragment = (ProfileListFragment) screen.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        fragment.clearProfiles();
        fragment.connectToRandomServer();
        host.run(1500);
        assertTrue(host.shows(button, R.drawable.connect));
    }
}
