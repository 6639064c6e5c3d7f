/*
 * Handles a start intent carrying a profile UUID. It stops any running engine, writes the
 * profile's config to android.conf in the cache dir, records the profile as connected and launches
 * the engine process with --config. A daemon thread per process copies its merged output into a
 * static log capped at 1000 lines. It sets MainActivity.status to "Connected" on the completion
 * line and to "Not connected" when the process ends. The management field names the current
 * engine, and every path that ends one clears it under the service lock. Only the engine still
 * current may change the status or the connected profile, so an old engine ending late cannot
 * overwrite a newer one's state.
 */
package com.selvivo.freevpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.activities.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the OpenVPN engine for one profile at a time. The engine is the executable libopenvpn.so
 * in the app's native library dir, started with the profile's config written to a file. Its output
 * is recorded for the log tab, and it drives MainActivity.status.
 */
public class OpenVPNService extends VpnService {
    private static final String START_SERVICE = "com.selvivo.freevpn.START_SERVICE";
    private static final String EXTRA_PROFILE_UUID = "com.selvivo.freevpn.profileUUID";
    private static final String ENGINE_NAME = "libopenvpn.so";
    private static final String CONNECTED_LINE = "Initialization Sequence Completed";
    private static final int MAX_LOG_LINES = 1000;

    /** Every engine line of this process, oldest first. Guarded by itself. */
    private static final List<String> log = new ArrayList<>();

    private final IBinder binder = new LocalBinder();

    /** The running engine, or null. Changed only under the service's lock. */
    private Management management;

    /**
     * Hands the bound service to its client.
     */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /**
     * Control over one running engine process.
     */
    public class Management {
        private final Process process;

        Management(Process process) {
            this.process = process;
        }

        /**
         * Ends the engine. If it is the current one, the service forgets it and the status
         * becomes "Not connected" at once.
         */
        public void stopVpn() {
            // engineEnded claims the engine before destroy, so the reader thread's own engineEnded
            // call returns false and does not repeat the status change or the disconnect.
            if (engineEnded(this))
                MainActivity.status = "Not connected";
            process.destroy();
        }
    }

    /**
     * A copy of the recorded engine lines, oldest first.
     */
    public static List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private static void addLog(String line) {
        synchronized (log) {
            log.add(line);
            if (log.size() > MAX_LOG_LINES)
                log.remove(0);
        }
    }

    /**
     * The running engine, or null when none runs.
     */
    public synchronized Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only START_SERVICE intents get the local binder; other intents get VpnService's own
        // binding.
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    /**
     * Starts the engine for the profile named by the intent, stopping any engine already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        String uuid = intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile profile = ProfileManager.getProfile(this, uuid);
        // Runs before the profile check, so even an unknown UUID stops the running engine.
        // stopEngine clears management first, so the old engine's reader will not touch the
        // status.
        stopEngine();
        if (profile == null) {
            addLog("No profile with UUID " + uuid);
            MainActivity.status = "Not connected";
            return START_NOT_STICKY;
        }
        try {
            File config = writeConfig(profile);
            // Recorded before launch; if writing the config or starting the process fails, the
            // catch clears it again with markDisconnected.
            ProfileManager.setConnectedVpnProfile(this, profile);
            File engine = new File(getApplicationInfo().nativeLibraryDir, ENGINE_NAME);
            Process process = new ProcessBuilder(engine.getAbsolutePath(), "--config", config.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();
            Management started = new Management(process);
            // Assigned before the reader starts, so the reader's getManagement() == engine checks
            // see this engine as current.
            synchronized (this) {
                management = started;
            }
            Thread reader = new Thread(new EngineReader(started), "OpenVPN engine output");
            // A daemon thread does not keep the process alive when only readers remain.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            addLog("Cannot start the OpenVPN engine: " + e.getMessage());
            ProfileManager.markDisconnected(this);
            MainActivity.status = "Not connected";
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopEngine clears management before destroying the process, so the reader finds the
        // engine no longer current.
        stopEngine();
        super.onDestroy();
    }

    /**
     * Ends the running engine without touching the status, so a new one can take its place.
     */
    private void stopEngine() {
        Management old;
        synchronized (this) {
            old = management;
            management = null;
        }
        // destroy runs outside the lock, so getManagement callers do not wait on the process kill.
        if (old != null)
            old.process.destroy();
    }

    /**
     * Forgets the engine if it is still the current one and clears the connected profile.
     * Returns whether it was the current one.
     */
    private boolean engineEnded(Management ended) {
        synchronized (this) {
            // An engine already replaced or already claimed by stopVpn gives false here and
            // changes nothing.
            if (management != ended)
                return false;
            management = null;
        }
        ProfileManager.markDisconnected(this);
        return true;
    }

    private File writeConfig(VpnProfile profile) throws IOException {
        File file = new File(getCacheDir(), "android.conf");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // A null config is written as an empty file.
            out.write(profile.config != null ? profile.config : "");
        }
        return file;
    }

    /**
     * Records the engine's output lines and follows its state until it exits.
     */
    private class EngineReader implements Runnable {
        private final Management engine;

        EngineReader(Management engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(engine.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    addLog(line);
                    // Lines from a replaced engine are still logged but can no longer set
                    // "Connected".
                    if (line.contains(CONNECTED_LINE) && getManagement() == engine)
                        MainActivity.status = "Connected";
                }
            } catch (IOException e) {
                // The stream is closed when the process is destroyed.
            }
            try {
                // The output stream can end before the process has exited; waiting makes the
                // status change follow the actual exit.
                engine.process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            if (engineEnded(engine))
                MainActivity.status = "Not connected";
        }
    }
}
