/*
 * Opens ServerDetailsActivity on one parsed Server and checks all fourteen text views. It then
 * presses import and expects the config in shared preferences and the VPN MainActivity started
 * next.
 */
package com.selvivo.freevpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.ui.activity.ServerDetailsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerDetailsTest {
    @Test
    public void showsEveryFieldWithDashForEmptyOnesAndImports() {
        // Columns in list order: host h, IP, score 5, ping "-", speed 1500000, country, code, 3
        // sessions, uptime 3600, 1290 users, traffic 2048, an empty log type, operator Op and an
        // empty message.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerDetailsActivity.class).putExtra("server_details",
                ListScreen.server("h,1.2.3.4,5,-,1500000,Germany,DE,3,3600,1290,2048,,Op,", "proto udp\nremote 1.2.3.4 1194"));
        ServerDetailsActivity a = Robolectric.buildActivity(ServerDetailsActivity.class, intent).setup().get();
        int[] ids = {R.id.tv_country_name, R.id.tv_host_name, R.id.tv_ip_address, R.id.tv_port, R.id.tv_protocol,
                R.id.tv_speed, R.id.tv_ping, R.id.tv_vpn_sessions, R.id.tv_uptime, R.id.tv_total_users,
                R.id.tv_total_traffic, R.id.tv_logging_policy, R.id.tv_operator_name, R.id.tv_operator_message};
        // Port 1194 and UDP come from the config; 1500000 gives "1.50 Mbps", 2048 gives "2.00 KB",
        // ping "-" keeps its " ms", and the empty fields show "-".
        String[] want = {"Germany", "h", "1.2.3.4", "1194", "UDP", "1.50 Mbps", "- ms", "3", "3600", "1290", "2.00 KB", "-", "Op", "-"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(want[i], ((TextView) a.findViewById(ids[i])).getText().toString());
        }
        a.findViewById(R.id.btn_import).performClick();
        assertTrue(ListScreen.prefs().getString("ServerConfig", "").contains("remote 1.2.3.4 1194"));
        assertEquals(com.selvivo.freevpn.activities.MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
