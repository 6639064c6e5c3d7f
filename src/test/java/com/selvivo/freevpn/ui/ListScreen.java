/*
 * Helpers for the server-list tests: launch points the app at a list URL and waits for its fetch,
 * rows reads each shown row, and closedUrl and server make a dead URL and a parsed Server.
 */
package com.selvivo.freevpn.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.model.Server;
import com.selvivo.freevpn.ui.activity.MainActivity;
import com.selvivo.freevpn.util.ServerParser;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launches the server list as the launcher would, waits for its fetch, reads its rows. */
public final class ListScreen {
    public static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; other tests read the app's stored ServerConfig back
        // through this.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", 0);
    }

    public static MainActivity launch(String url) throws Exception {
        // commit, not apply, so the URL is written before the activity is built and starts
        // fetching.
        prefs().edit().putString("ServerListUrl", url).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(a);
        return a;
    }

    public static void await(Activity a) throws InterruptedException {
        SwipeRefreshLayout r = a.findViewById(R.id.swipe_refresh);
        // Polls every 50 ms for up to 15 s; the sleep lets background work run, and idling the
        // main looper delivers its results.
        long end = System.currentTimeMillis() + 15000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (r.isRefreshing() && System.currentTimeMillis() < end);
        assertFalse("fetch timed out", r.isRefreshing());
    }

    /** Shown rows in order, each "country | PROTO | ip:port | speed | ping". */
    public static List<String> rows(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : new int[] {R.id.tv_country_name, R.id.tv_protocol, R.id.tv_ip_address, R.id.tv_speed, R.id.tv_ping}) {
                // findViewHolderForAdapterPosition gives null for a row that is not laid out, so
                // every row must fit on the screen.
                TextView t = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
                row.append(row.length() == 0 ? "" : " | ").append(t.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    public static String closedUrl() throws Exception {
        // Port 0 takes a free port and the socket closes on return, leaving a port with no
        // listener, so fetches from this URL fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/api/iphone/";
        }
    }

    /** A server parsed from 14 CSV columns and a plain config. */
    public static Server server(String columns, String config) {
        // The config goes in as the 15th column, Base64-encoded like the list's rows.
        return ServerParser.parseServer(columns + "," + Base64.getEncoder().encodeToString(config.getBytes()));
    }
}
