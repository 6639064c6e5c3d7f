/*
 * Shows the settings screen for one VPN profile, here with a single allowed-apps tab. The profile
 * UUID arrives as an intent extra keyed by the package name plus ".profileUUID"; on recreation a
 * saved instance state overrides it, and onSaveInstanceState writes it back under the same key.
 * onCreate sets RESULT_OK, and onResume reloads the profile and switches the result to 1 when the
 * profile is missing or deleted. onBackPressed restores RESULT_OK for a live profile. The pager
 * starts invisible in onCreate and is shown in onResume.
 */
package com.selvivo.freevpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.core.ProfileManager;
import com.selvivo.freevpn.profiles.AdvancedFragment;
import com.selvivo.freevpn.profiles.AllowedAppsFragment;
import com.selvivo.freevpn.profiles.DnsFragment;
import com.selvivo.freevpn.profiles.GeneralFragment;
import com.selvivo.freevpn.profiles.ObfuscationFragment;
import com.selvivo.freevpn.profiles.OptionsFragment;
import com.selvivo.freevpn.profiles.RoutingFragment;
import com.selvivo.freevpn.profiles.TlsFragment;
import com.selvivo.freevpn.views.TabPagerAdapter;

public class VPNPreferences extends Activity {

    // References the profile fragment classes; the array itself is not used.
    static {
        final Class<?>[] fragments = {
                GeneralFragment.class,
                ObfuscationFragment.class,
                RoutingFragment.class,
                DnsFragment.class,
                TlsFragment.class,
                AdvancedFragment.class,
                OptionsFragment.class,
                AllowedAppsFragment.class,
        };
    }

    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    private VpnProfile profile;
    private String profileUuid;

    /**
     * Looks for the UUID first in the direct extra, then in the ":android:show_fragment_args"
     * bundle. With neither present, the UUID and profile from onCreate are kept.
     */
    private void loadProfileFromIntent()
    {
        final Intent intent = getIntent();

        if (intent != null)
        {
            String profileUuid = intent.getStringExtra(getPackageName() + ".profileUUID");
            Bundle fragmentArgs = intent.getBundleExtra(":android:show_fragment_args");
            if (profileUuid == null && fragmentArgs != null) {
                profileUuid = fragmentArgs.getString(getPackageName() + ".profileUUID");
            }

            if (profileUuid != null) {
                this.profileUuid = profileUuid;
                profile = ProfileManager.getProfile(this, this.profileUuid);
            }
        }
    }
    @Override
    public void onBackPressed()
    {
        // Keeps result 1 from onResume for a missing or deleted profile.
        if (profile != null && !profile.deleted)
            setResult(Activity.RESULT_OK, getIntent());
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The UUID is resolved and the title set before super.onCreate; a saved value wins over
        // the intent extra.
        profileUuid = getIntent().getStringExtra(getPackageName() + ".profileUUID");

        if (savedInstanceState != null) {
            final String tmpUuid = savedInstanceState.getString(getPackageName() + ".profileUUID");
            if (tmpUuid != null) {
                profileUuid = tmpUuid;
            }
        }

        // May be null for an unknown or absent UUID; the title then stays unchanged.
        profile = ProfileManager.getProfile(this, profileUuid);

        if (profile != null) {
            setTitle(getString(R.string.edit_profile_title));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        pager = findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getFragmentManager(), this);
        Bundle args = new Bundle();
        // Gives the adapter the UUID under the same key this activity reads.
        args.putString(getPackageName() + ".profileUUID", profileUuid);
        pagerAdapter.setArguments(args);
        pagerAdapter.addTab(R.string.vpn_allowed_apps, AllowedAppsFragment.class);
        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.INVISIBLE);
        // Default result; onResume replaces it with 1 for a missing or deleted profile.
        setResult(Activity.RESULT_OK, getIntent());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.vpnpreferences_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);

    }



    @Override
    protected void onResume()
    {
        super.onResume();

        loadProfileFromIntent();
        pager.setVisibility(View.VISIBLE);

        if (profile == null || profile.deleted) {
            setResult(1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored so onCreate can recover the UUID after recreation.
        savedInstanceState.putString(getPackageName() + ".profileUUID", profileUuid);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
