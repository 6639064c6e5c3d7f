/*
 * Moves the stop-and-bind step to the UI thread, handing itself on so that retries reuse the
 * listener's handler.
 */
package com.selvivo.freevpn.profiles;

import android.os.Handler;

import com.selvivo.freevpn.activities.MainActivity;

class DelayedConnectRunnable implements Runnable {
	final ConnectClickListener clickListener;
	final Handler handler;
	DelayedConnectRunnable(ConnectClickListener l, Handler h) {
		clickListener = l;
		handler = h;
	}

	@Override
	public void run() {
		MainActivity.instance.runOnUiThread(new ServiceWaitRunnable(this));
	}
}
