/*
 * Exercises MainActivity.onBackPressed under both values of the static status. When idle, back
 * shows a confirmation dialog whose negative button only closes it. With status "Connected", back
 * launches a home-category intent instead of finishing. The host is stopped right after opening,
 * so nothing else changes status meanwhile.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selvivo.freevpn.VpnHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back asks to exit when idle (No stays), and shows the home screen otherwise. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void asksToExitWhenIdleElseGoesHome() throws Exception {
        VpnHost host = new VpnHost("Japan");
        MainActivity screen = host.open();
        host.stop();

        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button dismisses the dialog through a message posted to the main looper, so the
        // looper is idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());

        MainActivity.status = "Connected";
        screen.onBackPressed();
        // Read straight from the application's started-activity queue, since run is not called to
        // consume it.
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.isFinishing());
    }
}
