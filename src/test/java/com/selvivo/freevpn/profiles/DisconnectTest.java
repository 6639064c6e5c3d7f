/*
 * Connects to the "Korea Republic of" profile through VpnHost, then presses the connect button
 * again and expects the status, the service's management object and the button drawable all back
 * at not connected.
 */
package com.selvivo.freevpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pressing the button while connected stops the engine. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    @Test
    public void buttonStopsEngine() throws Exception {
        VpnHost host = new VpnHost("Korea Republic of");
        MainActivity screen = host.open();
        assertTrue(host.connect());
        View button = screen.findViewById(R.id.connectButton);
        host.run(500);

        // The second click on the same button is the disconnect; the 500 ms run before it lets the
        // connect take hold first.
        button.performClick();
        host.run(1000);
        assertEquals("Not connected", MainActivity.status);
        assertNull(host.service.getManagement());
        assertTrue(host.shows(button, R.drawable.connect));
        host.stop();
    }
}
