/*
 * Connects with the pager on page 1, stops the host, then reads the log fragment's list adapter to
 * check its first line and its last one.
 */
package com.selvivo.freevpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnHost;
import com.selvivo.freevpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log tab lists the engine's output lines, newest last. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void logTabListsEngineLines() throws Exception {
        VpnHost host = new VpnHost("United States");
        MainActivity screen = host.open();
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(host.connect());
        host.run(1500);
        host.stop();

        int pager = screen.findViewById(R.id.pager).getId();
        // The tag has the form "android:switcher:" + pager id + ":" + position, so position 1
        // names the page selected before connecting.
        LogFragment log = (LogFragment) screen.getFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1");
        ListAdapter lines = log.getListAdapter();
        assertTrue(String.valueOf(lines.getItem(0)).startsWith("OpenVPN"));
        assertEquals("Initialization Sequence Completed", lines.getItem(lines.getCount() - 1));
    }
}
