/*
 * Runs the server list screen: cached servers show at creation, then OkHttp fetches the list,
 * ServerParser parses it on the callback thread and the result is posted to the main thread. There
 * showServers saves it to ServerCache, and sortServers orders it and hands it to the adapter. The
 * sort mode is static, set from the options menu and reapplied on each resume. A row tap stores
 * that server's config in the "MyPrefsVPN" preferences; a non-empty stored config opens the VPN
 * activity, after a tap and at creation. onCreate must run setupSwipeRefresh and setupRecyclerView
 * before fetchServers or sortServers, which use their views.
 */
package com.selvivo.freevpn.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.view.Menu;
import android.view.MenuItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.selvivo.freevpn.R;
import com.selvivo.freevpn.cache.ServerCache;
import com.selvivo.freevpn.model.Server;
import com.selvivo.freevpn.ui.widget.EmptyRecyclerView;
import com.selvivo.freevpn.util.FormatUtils;
import com.selvivo.freevpn.util.ServerParser;
import com.selvivo.freevpn.adapter.ServerListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists servers from the cache and the network, sortable from the menu. It opens
 * com.selvivo.freevpn.activities.MainActivity once a non-empty config is stored.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set to the most recently created instance in onCreate; being static, the reference stays
     * after that instance is destroyed.
     */
    public static Activity instance;
    /**
     * Static, so the chosen order survives recreating the activity within the process; 1 is
     * country, 2 speed, 3 ping and 4 protocol, and 4 is the starting order.
     */
    private static int sortMode = 4;
    public static String serverConfig = "";
    SharedPreferences prefs;

    private OkHttpClient client;
    private Call call;
    private Request request;
    private Handler mainThread;
    private ServerCache cache;
    /**
     * Created in the constructor so onCreate can fill it from the cache before the adapter copies
     * it; showServers later replaces the reference.
     */
    private List<Server> servers;
    private ServerListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    EmptyRecyclerView serverList;

    public MainActivity() {
        this.client = new OkHttpClient();
        this.servers = new ArrayList<>();
    }

    /**
     * Runs on the main thread through the post in fetchServers. The fresh list is saved to the
     * cache before it is sorted, and sorting then refreshes the adapter.
     */
    private void showServers(List<Server> newServers) {
        this.servers = newServers;
        this.cache.saveServers(this.servers);
        this.sortServers(sortMode);
    }

    /**
     * Sorts this.servers in place, then pushes it to the adapter, which copies it and diffs it
     * against its old rows.
     */
    private void sortServers(final int mode) {
        Collections.sort(this.servers, new Comparator<Server>() {
            @Override
            public int compare(Server first, Server second) {
                long secondPing;
                long firstPing;
                if(mode == 1) {
                    return first.countryName.compareTo(second.countryName);
                } else {
                    if(mode != 2) {
                        if(mode != 3) {
                            // Mode 4 orders protocols descending, so "udp" rows come before "tcp";
                            // any other mode compares everything as equal and leaves the order
                            // unchanged, because Collections.sort is stable.
                            return mode == 4 ? second.protocol.compareTo(first.protocol) : 0;
                        } else {
                            // A ping of "-" counts as 0 and the comparison is reversed, so pings
                            // "20", "-" and "150" sort as 150, 20, -.
                            secondPing = 0L;
                            if(!first.ping.equals("-")) {
                                firstPing = Long.parseLong(first.ping);
                            } else {
                                firstPing = 0L;
                            }

                            if(!second.ping.equals("-")) {
                                secondPing = Long.parseLong(second.ping);
                            }

                            return Long.compare(secondPing, firstPing);
                        }
                    } else {
                        return Long.compare(second.speed, first.speed);
                    }
                }
            }
        });
        this.adapter.updateServers(this.servers);
        this.serverList.scrollToPosition(0);
    }

    private void fetchServers() {
        this.refreshLayout.setRefreshing(true);
        // The call is kept so onDestroy can cancel it; the request was built once in onCreate and
        // is reused by every refresh.
        this.call = this.client.newCall(this.request);
        this.call.enqueue(new Callback() {
            @Override
            public void onResponse(Call currentCall, Response response) {
                if(response.isSuccessful()) {
                    final List<Server> parsedServers = ServerParser.fetchServers(response);
                    MainActivity.this.mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showServers(parsedServers);
                            if(MainActivity.this.refreshLayout != null) {
                                MainActivity.this.refreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    // A non-2xx reply is handled exactly like a network failure: the spinner stops
                    // and the current list stays.
                    this.onFailure(currentCall, new IOException("HTTP " + response.code()));
                }

            }

            @Override
            public void onFailure(Call currentCall, IOException e) {
                MainActivity.this.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy clears refreshLayout, and its cancel ends here.
                        if(MainActivity.this.refreshLayout != null) {
                            MainActivity.this.refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    private final ServerListAdapter.OnServerClickListener serverClickListener = new ServerListAdapter.OnServerClickListener() {
        @Override
        public void onServerClick(Server server) {
            // getServerConfig returns "" on failure; that empty value is still stored and replaces
            // any earlier config, but only a non-empty one opens the VPN activity.
            serverConfig = FormatUtils.getServerConfig(MainActivity.this, server);

            // Put string data in local PREFS
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ServerConfig", serverConfig);
            editor.apply();

            if (serverConfig.length() > 0) {
                startActivity(new Intent(MainActivity.this,com.selvivo.freevpn.activities.MainActivity.class));            }
        }
    };

    private void setupRecyclerView() {
        // The adapter copies the servers loaded from the cache in onCreate, so they appear before
        // the network reply arrives.
        this.adapter = new ServerListAdapter(this.servers, this.serverClickListener);
        this.serverList = this.findViewById(R.id.recyclerview);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        this.serverList.setHasFixedSize(true);
        this.serverList.addItemDecoration(dividerItemDecoration);
        this.serverList.setLayoutManager(new LinearLayoutManager(this.serverList.getContext()));
        this.serverList.setEmptyView(this.findViewById(android.R.id.empty));
        this.serverList.setAdapter(this.adapter);
    }

    private void setupSwipeRefresh() {
        // Must run before fetchServers, which sets the refreshing state on this layout.
        this.refreshLayout = this.findViewById(R.id.swipe_refresh);
        this.refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MainActivity.this.fetchServers();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main_gate);
        this.mainThread = new Handler(Looper.getMainLooper());
        this.cache = ServerCache.getInstance(this.getApplicationContext());
        instance = this;
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        this.servers.addAll(this.cache.getServers());
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.setupSwipeRefresh();
        this.setupRecyclerView();
        if(this.request == null) {
            Request.Builder requestBuilder = new Request.Builder();
            // The list URL is a setting; the default is the public API.
            requestBuilder.url(prefs.getString("ServerListUrl", "https://www.vpngate.net/api/iphone/"));
            this.request = requestBuilder.build();
        }

        this.fetchServers();

        // load string data in local PREFS
        serverConfig = prefs.getString("ServerConfig", "");
        // The fetch started above keeps running while the VPN activity is opened.
        if (serverConfig.length() > 0) {
            startActivity(new Intent(MainActivity.this,com.selvivo.freevpn.activities.MainActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.call != null) {
            this.call.cancel();
            this.call = null;
        }

        this.refreshLayout.setOnRefreshListener(null);
        // Cleared so that runnables posted after destruction skip the layout.
        this.refreshLayout = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.sort_country:
                item.setChecked(true);
                sortMode = 1;
                break;
            case R.id.sort_ping:
                item.setChecked(true);
                sortMode = 3;
                break;
            case R.id.sort_protocol:
                item.setChecked(true);
                sortMode = 4;
                break;
            case R.id.sort_speed:
                item.setChecked(true);
                sortMode = 2;
            // There is no break before this point, so sort_speed falls into the empty default,
            // which does nothing more.
            default:
        }

        // Every item, including ones not matched above, re-sorts with the current mode before the
        // default handling.
        this.sortServers(sortMode);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sorting on every resume applies the static mode to whatever the list holds, including
        // after the activity is recreated.
        this.sortServers(sortMode);
        this.serverList.scrollToPosition(0);
    }
}
