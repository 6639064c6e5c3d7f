/*
 * Follows the import flow from opening MainActivity. FileSelect, ConfigConverter and
 * VPNPreferences are each launched and run by the host, leaving one profile with the stored config
 * in the list, in ProfileManager and as a .vp file named by its uuid. The tall screen qualifier
 * gives the list room to lay out every row. Three more profiles are then added directly, and
 * onActivityResult is replayed on the list fragment, which must grow the list to four.
 */
package com.selvivo.freevpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On open the chosen server's config becomes a saved profile shown in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ImportTest {
    @Test
    public void importsChosenConfigAsProfile() throws Exception {
        VpnHost host = new VpnHost("Korea Republic of");
        // Read before open, so the profile is compared with what the host stored.
        String config = host.app.getSharedPreferences("MyPrefsVPN", 0).getString("ServerConfig", "");
        MainActivity screen = host.open();
        host.run(1000);
        host.stop();

        assertTrue(host.starts(FileSelect.class) >= 1);
        assertTrue(host.starts(ConfigConverter.class) >= 1);
        assertTrue(host.starts(VPNPreferences.class) >= 1);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ProfileManager.getInstance(screen).getProfiles().size());
        VpnProfile profile = (VpnProfile) list.getAdapter().getItem(0);
        assertEquals("127.0.0.1", profile.name);
        assertEquals(config, profile.config);
        assertTrue(ProfileManager.getInstance(screen).getProfiles().contains(profile));
        assertTrue(new java.io.File(host.app.getFilesDir(), profile.getUuid() + ".vp").isFile());

        // Rows added to a list of two, as more imports return, are laid out and recycled.
        Fragment fragment = screen.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        for (String name : new String[] {"b", "c", "d"}) {
            VpnProfile more = new VpnProfile(name);
            ProfileManager.getInstance(screen).addProfile(more);
            // The first added profile arrives through request code 92 and the others through 231,
            // so both result paths run.
            fragment.onActivityResult(name.equals("b") ? 92 : 231, Activity.RESULT_OK,
                    new Intent().putExtra("com.selvivo.freevpn.profileUUID", more.getUuid().toString()));
            host.run(300);
        }
        assertEquals(4, list.getAdapter().getCount());
    }
}
