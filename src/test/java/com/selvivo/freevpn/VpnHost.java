/*
 * Drives MainActivity and OpenVPNService under Robolectric through the import and connect flow, in
 * real time. The constructor starts VpnGateServer and points native libraries at stubs/engine. It
 * then creates the single service, routes binds to it, fetches the server list over HTTP and
 * stores the chosen country's config. open and connect rely on run, which idles the main looper,
 * runs each activity the app launches through start, and passes service starts other than binds to
 * the service. Tests call stop at the end to halt the VPN and the server.
 */
package com.selvivo.freevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.activities.MainActivity;
import com.selvivo.freevpn.activities.VPNPreferences;
import com.selvivo.freevpn.core.OpenVPNService;
import com.selvivo.freevpn.model.Server;
import com.selvivo.freevpn.stub.VpnGateServer;
import com.selvivo.freevpn.util.FormatUtils;
import com.selvivo.freevpn.util.ServerParser;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part for the VPN screen tests, what Android and the user do between the app's
 * pieces: the stand-ins run, the chosen server's config is stored as the server list stores it,
 * every activity the app starts is run (its result handed back), and the one OpenVPNService
 * instance takes the binds and starts.
 */
public class VpnHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final VpnGateServer gate = new VpnGateServer(null);
    /**
     * Created once in the constructor; every bind and start the app makes reaches this instance.
     */
    public final OpenVPNService service;
    /** Intents of every activity started, in order. */
    public final List<Intent> started = new ArrayList<>();
    public MainActivity screen;
    /**
     * Kept so start can pause and resume the screen around another activity, and so open can tear
     * down a finished screen.
     */
    private ActivityController<MainActivity> screenController;

    /** Stores the config of the stand-in's server in the given country as the chosen one. */
    public VpnHost(String country) throws Exception {
        gate.start();
        // Resolved against the working directory of the test run.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
        // A null prepare result makes VpnService.prepare report that no consent is needed, so no
        // permission activity is launched.
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Binds to this component receive this binder, so the app talks to the same instance the
        // host starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent("com.selvivo.freevpn.START_SERVICE")));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(gate.listUrl()).build()).execute()) {
            for (Server server : ServerParser.fetchServers(response)) {
                // Every server of the country is written in turn, so with several the last one
                // wins; with none, nothing is stored.
                if (server.countryName.equals(country))
                    app.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).edit()
                            .putString("ServerConfig", FormatUtils.getServerConfig((Activity) null, server)).commit();
            }
        }
    }

    /** Opens the VPN screen, after the finished one ends, and runs until the profile is imported and saved. */
    public MainActivity open() {
        // A finished screen is torn down before a new one is built; a screen that is still open is
        // left as it is.
        if (screen != null && screen.isFinishing())
            screenController.pause().stop().destroy();
        screenController = Robolectric.buildActivity(MainActivity.class).setup();
        screen = screenController.get();
        // 1.5 s gives the app time to launch its import activities and receive their results
        // through start.
        run(1500);
        return screen;
    }

    /** Presses the connect button and runs until the status is "Connected", for at most 30 s. */
    public boolean connect() {
        screen.findViewById(R.id.connectButton).performClick();
        // status is a static field of MainActivity, so an update from any screen ends the wait.
        return runUntil(() -> "Connected".equals(MainActivity.status), 30000);
    }

    /** Runs the app for about ms of real time, its clock kept in step. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances the looper clock 50 ms and then sleeps 50 ms, so posted delays
            // and background threads move roughly together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // Started activities can queue further launches, so the queue is drained until it is
            // empty.
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                start(next);
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Intents with the START_SERVICE action are binds, already served by the binder
                // set up in the constructor; other starts go to onStartCommand with start id 1.
                if (!"com.selvivo.freevpn.START_SERVICE".equals(next.getAction()))
                    service.onStartCommand(next, 0, 1);
            }
            pause(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, for at most ms. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before every 50 ms slice, so this returns soon after it holds,
        // and it is read once more at the end for the final answer.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(50);
        return condition.getAsBoolean();
    }

    /** The number of started activities of the class. */
    public int starts(Class<?> activity) {
        int count = 0;
        for (Intent intent : started)
            count += intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()) ? 1 : 0;
        return count;
    }

    /** Whether the view's background is the drawable, as the app itself compares them. */
    public boolean shows(View view, int drawable) {
        // Drawables from the same resource share one ConstantState, so comparing the states by
        // identity tells resources apart without comparing pixels.
        return view.getBackground().getConstantState() == app.getResources().getDrawable(drawable).getConstantState();
    }

    private void start(Intent intent) {
        started.add(intent);
        // An implicit launch, such as the home screen, is only recorded and not run.
        if (intent.getComponent() == null)
            return;
        ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
        // A pending for-result request is taken off the queue only when it matches this intent, so
        // a plain launch does not consume another launch's request.
        boolean forResult = request != null && request.intent.filterEquals(intent);
        if (forResult)
            shadowOf(screen).getNextStartedActivityForResult();
        // A launch takes a while: what the app's threads queue meanwhile runs first.
        pause(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is paused while the other activity runs and resumed after it is destroyed, as
        // in a real launch.
        screenController.pause();
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = controller.get();
        if (activity instanceof VPNPreferences)
            activity.onBackPressed();
        // A negative request code comes from a plain start, so no result is delivered; otherwise
        // the launched activity's result code and intent reach the screen's onActivityResult.
        if (forResult && request.requestCode >= 0)
            shadowOf(screen).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().stop().destroy();
        screenController.resume();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        // Management is null when no VPN was started, and then only the server is stopped.
        if (service.getManagement() != null)
            service.getManagement().stopVpn();
        gate.stop();
    }
}
