/*
 * Opens the main screen through the VpnHost harness, connects to the "Japan" profile and, after
 * letting it run, checks the screen and the running service against each other.
 */
package com.selvivo.freevpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selvivo.freevpn.LaunchVPN;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect button connects through LaunchVPN and the engine, and then offers disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectButtonConnects() throws Exception {
        VpnHost host = new VpnHost("Japan");
        MainActivity screen = host.open();
        assertTrue(host.connect());
        View button = screen.findViewById(R.id.connectButton);
        // Every check below comes after host.run(1500), so each one assumes the connect has
        // settled within that span.
        host.run(1500);
        assertEquals("Connected", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertTrue(host.shows(button, R.drawable.disconnect));
        assertEquals(1, host.starts(LaunchVPN.class));
        // A non-null management object is the sign this test takes that the service is up.
        assertNotNull(host.service.getManagement());
        host.stop();
    }
}
