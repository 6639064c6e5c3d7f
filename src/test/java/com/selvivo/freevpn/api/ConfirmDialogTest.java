/*
 * Tests ConfirmDialog, the activity that asks the user to allow a calling package. open installs a
 * labelled package, builds the activity, sets the calling package before resume, and idles so the
 * dialog's show listener runs. The tests then press buttons and check the allowed_apps string set
 * and the result code. OK is enabled only after the check box is ticked and stores the caller with
 * RESULT_OK. Cancel or back store nothing and give RESULT_CANCELED. A null caller ends the
 * activity without RESULT_OK.
 */
package com.selvivo.freevpn.api;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import com.selvivo.freevpn.R;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private static final String PKG = "org.example.caller";
    private ActivityController<ConfirmDialog> c;

    private AlertDialog open(String caller) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.nonLocalizedLabel = "Caller App";
        // Installing the package lets the activity resolve the caller's label, which the prompt
        // must contain.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        c = Robolectric.buildActivity(ConfirmDialog.class).create().start();
        // Set before resume, which is when the dialog is shown.
        shadowOf(c.get()).setCallingPackage(caller);
        c.resume();
        idle(); // runs the dialog's OnShowListener
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> stored() {
        // Null until something is stored, so null means no caller was ever allowed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("allowed_apps", 0)
                .getStringSet("allowed_apps", null);
    }

    private void assertEnded(int code) {
        assertTrue(c.get().isFinishing());
        assertEquals(code, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void tickAndOkAllowsCaller() {
        AlertDialog d = open(PKG);
        assertTrue(d.isShowing());
        String prompt = ((TextView) d.findViewById(R.id.prompt)).getText().toString();
        assertTrue(prompt, prompt.contains("Caller App"));
        assertFalse(d.getButton(BUTTON_POSITIVE).isEnabled());
        ((CheckBox) d.findViewById(R.id.check)).setChecked(true);
        assertTrue(d.getButton(BUTTON_POSITIVE).isEnabled());
        assertNull(stored());
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The set is passed as the message, so a failure shows what was stored.
        assertTrue(String.valueOf(stored()), stored().contains(PKG));
        assertEnded(RESULT_OK);
    }

    @Test
    public void cancelAndBackGiveCanceled() {
        AlertDialog d = open(PKG);
        d.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(stored());
        assertEnded(RESULT_CANCELED);

        // Back that reaches the activity: the first press only closes the dialog.
        d = open(PKG);
        d.onBackPressed();
        c.get().onBackPressed();
        idle();
        assertNull(stored());
        assertEnded(RESULT_CANCELED);
    }

    @Test
    public void noCallerFinishesAtOnce() {
        // A null calling package must end the activity during open, before any button is pressed.
        open(null);
        assertTrue(c.get().isFinishing());
        assertNotEquals(RESULT_OK, shadowOf(c.get()).getResultCode());
    }
}
