/*
 * Looks up the profile named by the shortcut's UUID extra, gets VPN consent through
 * VpnService.prepare and, once consent is given, starts OpenVPNService with that UUID. Both the
 * dialog's answer and the no-dialog case reach onActivityResult, which is called directly when
 * consent already exists. Every path finishes the activity. A missing profile or a refusal sets
 * MainActivity.status to "Not connected" instead of starting anything.
 */
package com.selvivo.freevpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.selvivo.freevpn.activities.MainActivity;
import com.selvivo.freevpn.core.OpenVPNService;
import com.selvivo.freevpn.core.ProfileManager;

/**
 * Connects the profile named by the shortcut extra: asks for VPN consent when the app lacks it,
 * then starts OpenVPNService for that profile and finishes.
 */
public class LaunchVPN extends Activity {
    private static final String EXTRA_SHORTCUT_UUID = "com.selvivo.freevpn.shortcutProfileUUID";
    private static final String EXTRA_PROFILE_UUID = "com.selvivo.freevpn.profileUUID";
    /**
     * Request code that lets onActivityResult ignore results of other requests.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Kept from onCreate for onActivityResult, which runs after the consent dialog returns.
     */
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uuid = getIntent().getStringExtra(EXTRA_SHORTCUT_UUID);
        // A missing extra gives a null UUID, for which getProfile returns null.
        profile = ProfileManager.getProfile(this, uuid);
        if (profile == null) {
            MainActivity.status = "Not connected";
            finish();
            return;
        }
        // A recreated activity already asked.
        if (savedInstanceState != null)
            return;

        // prepare returns null when consent already exists; the direct call then shares the start
        // code with the dialog path.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(consent, START_VPN_PROFILE);
        } catch (ActivityNotFoundException e) {
            // No consent dialog on this system: the VPN cannot be granted.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Consent given starts the service; refused leaves the status "Not connected".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE)
            return;

        // profile is null only when onCreate finished early, so such a result also ends as "Not
        // connected".
        if (resultCode == Activity.RESULT_OK && profile != null) {
            // The extra key is the same string that OpenVPNService reads the profile UUID from.
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(EXTRA_PROFILE_UUID, profile.getUuid().toString()));
        } else {
            MainActivity.status = "Not connected";
        }
        finish();
    }
}
