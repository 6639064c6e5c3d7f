package com.selvivo.freevpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.stub.VpnGateServer;
import com.selvivo.freevpn.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its host would, and no more: the VPN Gate stand-in is started, the list URL
 * setting points at it, the launcher activity runs under Robolectric, and once the fetch is done
 * the rows that the list shows are printed, on a screen tall enough for all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StartApp {
    /**
     * Runs the test outside a build tool and prints each failure's trace to stderr; the exit code
     * is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        VpnGateServer server = new VpnGateServer(null);
        server.start();
        try {
            // commit writes synchronously, so the URL is stored before the activity is created
            // just below.
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE)
                    .edit().putString("ServerListUrl", server.listUrl()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
            // Waits at most 15 seconds. Each pass sleeps 50 ms so work on other threads can
            // progress, then runs the queued main-looper tasks so results reach the views. Being a
            // do-while, it idles at least once even if refreshing never started.
            long end = System.currentTimeMillis() + 15000;
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } while (refresh.isRefreshing() && System.currentTimeMillis() < end);
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            System.out.println("Servers from " + server.listUrl() + ":");
            // getChildCount counts only rows that have been laid out, which is why the screen
            // qualifier makes the screen tall.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                StringBuilder line = new StringBuilder();
                // Joins five fields with " | " and no separator before the first, since the
                // builder is still empty then: "country | protocol | ip | speed | ping".
                for (int id : new int[] {R.id.tv_country_name, R.id.tv_protocol, R.id.tv_ip_address, R.id.tv_speed, R.id.tv_ping}) {
                    line.append(line.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
                }
                System.out.println(line);
            }
        } finally {
            server.stop();
        }
    }
}
