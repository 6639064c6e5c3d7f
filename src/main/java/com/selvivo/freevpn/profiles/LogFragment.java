/*
 * Pulls snapshots of OpenVPNService's static log on the main thread through a self-reposting
 * Runnable. The Runnable starts in onResume and is removed in onPause. The adapter's contents are
 * replaced only when a snapshot differs from the one last shown.
 */
package com.selvivo.freevpn.profiles;

import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvivo.freevpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the OpenVPN engine's output lines, newest last, refreshed each second while it shows.
 */
public class LogFragment extends ListFragment {
    private static final long REFRESH_MS = 1000;

    private ArrayAdapter<String> logAdapter;
    /** The lines the adapter holds. */
    private List<String> shown = new ArrayList<>();
    /**
     * Bound to the main looper so refresh runs on the UI thread, where the adapter may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself, so one post keeps the refresh running until onPause removes it.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(logAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the newest line in sight when the list was already at its end.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first ensures a second resume cannot start a second loop and double the refresh
        // rate.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    /**
     * Shows the recorded lines; the adapter is only rebuilt when they changed.
     */
    private void refresh() {
        List<String> lines = OpenVPNService.getLog();
        // getLog returns a fresh copy, so shown is never shared with the service; equals compares
        // lines in order.
        if (lines.equals(shown))
            return;
        shown = lines;
        // Notifications are off during clear and addAll, so the list redraws once, at
        // notifyDataSetChanged.
        logAdapter.setNotifyOnChange(false);
        logAdapter.clear();
        logAdapter.addAll(lines);
        logAdapter.notifyDataSetChanged();
    }
}
