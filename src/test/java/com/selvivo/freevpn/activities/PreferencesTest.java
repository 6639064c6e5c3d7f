/*
 * Opens VPNPreferences directly, with and without a profile uuid extra, and reads its result code.
 * A profile is added and saved first; editing it shows the pager, and back returns RESULT_OK with
 * the very intent it was started with. An unknown uuid, no extra at all and a profile marked
 * deleted each give result code 1 right after setup.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VPNPreferences returns RESULT_OK with its intent, or 1 for a missing or deleted profile. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private static Activity open(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPNPreferences.class)
                .putExtra("com.selvivo.freevpn.profileUUID", uuid);
        return Robolectric.buildActivity(VPNPreferences.class, intent).setup().get();
    }

    @Test
    public void returnsOkForProfileAndOneWhenMissingOrDeleted() {
        ProfileManager manager = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        VpnProfile profile = new VpnProfile("jp");
        manager.addProfile(profile);
        // The profile and the list are saved to storage as well as added to the manager.
        manager.saveProfile(RuntimeEnvironment.getApplication(), profile);
        manager.saveProfileList(RuntimeEnvironment.getApplication());

        Activity edit = open(profile.getUuid().toString());
        assertEquals(edit.getString(R.string.edit_profile_title), edit.getTitle().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.pager).getVisibility());
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // assertSame requires the result to be the same Intent object that started the activity.
        assertSame(edit.getIntent(), shadowOf(edit).getResultIntent());

        assertEquals(1, shadowOf(open("0b4c4c7e-0000-0000-0000-000000000000")).getResultCode());
        assertEquals(1, shadowOf(Robolectric.buildActivity(VPNPreferences.class).setup().get()).getResultCode());
        // Only the flag changes while the profile stays in the manager, so the deleted check alone
        // must produce code 1.
        profile.deleted = true;
        assertEquals(1, shadowOf(open(profile.getUuid().toString())).getResultCode());
    }
}
