/*
 * Handles taps on the main connect button: when it shows the disconnect image, it stops the
 * current session through the fragment; otherwise it starts connecting to a random server.
 */
package com.selvivo.freevpn.profiles;

import android.os.Handler;
import android.view.View;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.activities.MainActivity;

class ConnectClickListener implements View.OnClickListener {
	final ProfileListFragment fragment;
	ConnectClickListener(ProfileListFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		// getDrawable returns a new Drawable on each call, but drawables from one resource share a
		// ConstantState, so comparing states tells which image the button shows.
		if(fragment.connectButton.getBackground().getConstantState()
				==MainActivity.instance.getResources().getDrawable(R.drawable.disconnect).getConstantState()) {
			Handler h = new Handler();
			if (fragment.vpnService==null) {
				h.postDelayed(new DelayedConnectRunnable(this,h), 0);
			}

			if (fragment.vpnService!=null && fragment.vpnService.getManagement()!=null) {
				VpnProfile profile = (VpnProfile) fragment.getListAdapter().getItem(ProfileListFragment.selectedPosition);
				fragment.connectProfile(profile,false);
			}
			ProfileListFragment.autoConnectBlocked=false;
			fragment.connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
		}else {
			fragment.connectToRandomServer();
		}
	}
	
}
