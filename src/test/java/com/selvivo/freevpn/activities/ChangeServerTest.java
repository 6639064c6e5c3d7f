/*
 * Finds the change-server button by its text and presses it under two statuses. While connected it
 * shows a toast and the screen stays; while idle the screen finishes. A second screen is then
 * opened through the host and run for over 5 s. The status line and connect button must follow the
 * shared status on the new screen only, not on the finished one.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The change-server button goes back to the list when idle, and only warns while connected. */
@RunWith(RobolectricTestRunner.class)
public class ChangeServerTest {
    @Test
    public void leavesOnlyWhenIdle() throws Exception {
        VpnHost host = new VpnHost("Japan");
        MainActivity screen = host.open();
        host.stop();
        ArrayList<View> buttons = new ArrayList<>();
        // Looked up by visible text rather than by id; the first match is the one pressed.
        screen.getWindow().getDecorView().findViewsWithText(buttons, "Change server", View.FIND_VIEWS_WITH_TEXT);

        MainActivity.status = "Connected";
        buttons.get(0).performClick();
        assertEquals("Disconnect first to change server", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        MainActivity.status = "Not connected";
        buttons.get(0).performClick();
        assertTrue(screen.isFinishing());

        // The list opens it again: only the new screen's status line and button follow the status.
        MainActivity again = host.open();
        MainActivity.status = "Please wait...";
        // 5.5 s gives the new screen time to show the changed status.
        host.run(5500);
        assertEquals("Not connected", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("Please wait...", ((TextView) again.findViewById(R.id.status)).getText().toString());
        assertTrue(host.shows(again.findViewById(R.id.connectButton), R.drawable.disconnect));
    }
}
