/*
 * Runs the server list against a local VpnGateServer on its default data file. It covers the
 * fetched rows, the cache fallback, cancelling a fetch on close, pull-to-refresh, sorting, and the
 * tap that stores a config and opens the VPN screen. Each test starts a fresh VpnGateServer in
 * setUp and stops it in tearDown, and the static sortMode and serverConfig are reset first so that
 * nothing carries over from an earlier test.
 */
package com.selvivo.freevpn.ui;

import static com.selvivo.freevpn.ui.ListScreen.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.cache.ServerCache;
import com.selvivo.freevpn.stub.VpnGateServer;
import com.selvivo.freevpn.ui.activity.MainActivity;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tall h1000dp screen lets the RecyclerView lay out every row, which rows() needs in order to
 * read each holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ServerListTest {
    private VpnGateServer gate = new VpnGateServer(null);

    @Before
    public void setUp() throws Exception {
        Field sort = MainActivity.class.getDeclaredField("sortMode");
        sort.setAccessible(true);
        // sortMode is not accessible, hence reflection; it is static, so the target is null.
        sort.setInt(null, 4);
        MainActivity.serverConfig = "";
        gate.start();
    }

    @After
    public void tearDown() {
        gate.stop();
    }

    @Test
    public void showsFetchedServersSkippingTheMalformedLine() throws Exception {
        List<String> rows = rows(launch(gate.listUrl()));
        Collections.sort(rows);
        // Each pattern only has to match a prefix; Germany's row is checked in full, with a digit
        // pattern for the port, which VpnGateServer picks at start.
        String[] want = {"France \\| TCP \\| ", "Germany \\| UDP \\| 127\\.0\\.0\\.1:\\d+ \\| 1\\.50 Mbps \\| 201 ms",
                "Japan \\| TCP \\| ", "Korea Republic of \\| UDP \\| ", "United States \\| TCP \\| "};
        // The data file's malformed line must not become a sixth row.
        assertEquals(rows.toString(), 5, rows.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(rows.get(i), rows.get(i).matches(want[i] + ".*"));
        }
    }

    @Test
    public void cachedRowsShowAndStayWhenTheFetchFailsOrIsEmpty() throws Exception {
        ServerCache.getInstance(RuntimeEnvironment.getApplication()).saveServers(singletonList(
                server("c,127.0.0.9,1,7,2000,Cacheland,CL,0,0,0,0,x,o,m", "proto udp\nremote 127.0.0.9 1194")));
        List<String> cached = singletonList("Cacheland | UDP | 127.0.0.9:1194 | 2.00 Kbps | 7 ms");
        // closedUrl has no listener, so this fetch fails and the cached row must stay.
        assertEquals(cached, rows(launch(closedUrl())));
        Path data = Files.createTempFile("servers", ".csv");
        // This line has fewer than 15 columns, so it is served as it is and yields no server, and
        // the cache must stay.
        Files.write(data, "only,a,malformed,line".getBytes());
        VpnGateServer empty = new VpnGateServer(data);
        empty.start();
        try {
            assertEquals(cached, rows(launch(empty.listUrl())));
        } finally {
            empty.stop();
        }
    }

    /**
     * A drag through the window starts the refresh; the spinner's end, which calls the listener,
     * comes from a drawn frame, which Robolectric never makes, so it is called by reflection.
     */
    @Test
    public void closingDuringFetchCancelsIt() throws Exception {
        // The socket is bound but never answers, so the fetch hangs and destroy runs while it is
        // in flight; the test passes if idling afterwards throws nothing.
        try (ServerSocket silent = new ServerSocket(0)) {
            prefs().edit().putString("ServerListUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        String url = gate.listUrl();
        // With the server stopped, the first launch fetches nothing, so the list starts empty.
        gate.stop();
        MainActivity a = launch(url);
        assertEquals(0, rows(a).size());
        // The new server takes the same port, so the refresh reaches the URL the app already
        // holds.
        gate = new VpnGateServer(null, URI.create(url).getPort());
        gate.start();
        View window = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A press at y 150 dragged in 20 px steps to 700 is long enough to start a refresh, as the
        // next assert checks.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int y = 160; y <= 700; y += 20) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipe_refresh);
        assertTrue(refresh.isRefreshing());
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(refresh)).onAnimationEnd(null);
        await(a);
        assertEquals(5, rows(a).size());
    }

    @Test
    public void menuSortsByCountrySpeedPingAndProtocol() throws Exception {
        MainActivity a = launch(gate.listUrl());
        int[] items = {R.id.sort_country, R.id.sort_speed, R.id.sort_ping, R.id.sort_protocol};
        // Rows compare by their first word, so "Korea Republic of" shows as Korea and "United
        // States" as United.
        String[] orders = {"France Germany Japan Korea United", "Japan Korea United Germany France",
                "Germany United Korea Japan France", "Germany Korea United Japan France"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(orders[i], String.join(" ", rows(a).stream().map(r -> r.split(" ")[0]).toList()));
        }
    }

    @Test
    public void tapStoresConfigAndOpensVpnScreenAlsoOnLaterStart() throws Exception {
        MainActivity a = launch(gate.listUrl());
        List<String> rows = rows(a);
        int i = 0;
        while (!rows.get(i).startsWith("Germany")) i++;
        RecyclerView list = a.findViewById(R.id.recyclerview);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        String port = rows.get(i).split("[: ]")[5];
        String config = prefs().getString("ServerConfig", "");
        // The trailing newline makes the whole port match, not just a prefix of a longer one.
        assertTrue(config, config.contains("proto udp") && config.contains("remote 127.0.0.1 " + port + "\n"));
        String vpn = com.selvivo.freevpn.activities.MainActivity.class.getName();
        assertEquals(vpn, shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MainActivity.serverConfig = ""; // as after a restart: only the stored config is left
        assertEquals(vpn, shadowOf(launch(gate.listUrl())).getNextStartedActivity().getComponent().getClassName());
    }
}
