/*
 * Stops the selected profile through connectProfile(profile,false), which also calls bindService,
 * and reposts itself every 100 ms while vpnService is still null, so each pass binds again.
 */
package com.selvivo.freevpn.profiles;

import com.selvivo.freevpn.VpnProfile;

class ServiceWaitRunnable implements Runnable {
	final DelayedConnectRunnable parent;
	ServiceWaitRunnable(DelayedConnectRunnable r) {
		parent = r;
	}

	@Override
	public void run() {
		ProfileListFragment f = parent.clickListener.fragment;
		VpnProfile profile = (VpnProfile) f.getListAdapter().getItem(ProfileListFragment.selectedPosition);
		f.connectProfile(profile,false);
		// keep retrying until the service is bound
		if (f.vpnService==null) {
			parent.handler.postDelayed(this, 100);
		}
	}
}
