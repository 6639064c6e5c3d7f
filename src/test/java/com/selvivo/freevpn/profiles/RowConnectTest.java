/*
 * Clicks the connect button in the first row of the profile list and waits up to 30 s for the
 * status to read "Connected". It then checks that LaunchVPN started once, with that row's profile
 * UUID in its shortcut extra.
 */
package com.selvivo.freevpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.selvivo.freevpn.LaunchVPN;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row's own connect button connects that row's profile. */
@RunWith(RobolectricTestRunner.class)
public class RowConnectTest {
    @Test
    public void rowButtonConnectsItsProfile() throws Exception {
        VpnHost host = new VpnHost("Germany");
        MainActivity screen = host.open();
        // The network was seen by an earlier connect.
        MainActivity.prefs.edit().putString("locationParams", MainActivity.locationParams).commit();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        VpnProfile profile = (VpnProfile) list.getAdapter().getItem(0);
        list.getChildAt(0).findViewById(R.id.connect_button).performClick();
        assertTrue(host.runUntil(() -> "Connected".equals(MainActivity.status), 30000));
        host.stop();

        assertEquals(1, host.starts(LaunchVPN.class));
        for (Intent intent : host.started) {
            // Only LaunchVPN intents are checked, matched by class name; any other started intents
            // are passed over.
            if (intent.getComponent().getClassName().equals(LaunchVPN.class.getName()))
                assertEquals(profile.getUuid().toString(), intent.getStringExtra("com.selvivo.freevpn.shortcutProfileUUID"));
        }
    }
}
