/*
 * Runs the main screen: a tab pager with the profile list and the log, a status line, an expiry
 * line, and banner plus interstitial ads. Other code publishes connection state through the static
 * fields, chiefly status. A one-second timer copies status to the screen and, on the first tick
 * that reads "Connected", sets ProfileListFragment's connection flags. Ad clicks store today's
 * date in prefs under "time", and setupAds schedules no interstitials again until that date is
 * more than a day old.
 */
package com.selvivo.freevpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.profiles.LogFragment;
import com.selvivo.freevpn.profiles.ProfileListFragment;
import com.selvivo.freevpn.views.SlidingTabLayout;
import com.selvivo.freevpn.views.TabPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  {

    /**
     * Created anew by each setupAds call and read by the scheduled ad runnable.
     */
    public static InterstitialAd interstitialAd;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private TextView statusView;
    private TextView expireView;

    /**
     * Created only when setupAds decides to schedule interstitials, so otherwise it stays null;
     * the click listeners check for null before removing callbacks.
     */
    static Handler handler;


    private AdView adView;

    /**
     * Backed by the "MyPrefsVPN" file; holds "apiData", "expire" and the last ad-click date under
     * "time".
     */
    public static SharedPreferences prefs;

    /**
     * Read each second by the timer in onCreate. changeServer and onBackPressed treat "Not
     * connected", "Connection Problem" and any text containing "internet connection" or "internet
     * balance" as idle.
     */
    public static String status = "Not connected";
    public static Boolean connecting = false;
    /**
     * Set in onCreate; used as the context for the toast in changeServer and for system service
     * lookups.
     */
    public static Activity instance = null;

    /**
     * After onCreate holds the Base64 of the Wi-Fi SSID or of "MobileData".
     */
    public static String locationParams = "";
    public static int port;
    public static String debugInfo;
    public static String serverName = "";
    public  static String defaultCode = "123456789";
    public  static String apiData = "";

    public static String pendingData = "";

    public static String pendingMessage = "";


    /**
     * Lets the timer apply the connected-state flags only once per stretch of "Connected" status;
     * cleared on the first tick with any other status.
     */
    boolean connectedOnce = false;

    /**
     * Built in setupAds and reposted by itself; kept in a field so the click listeners can remove
     * it from handler.
     */
    Runnable adRunnable = null;

    private Timer timer;

    /**
     * Parses a yyyy-MM-dd string to midnight local time; on a parse failure the exception is
     * printed and null is returned.
     */
    private Date parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }


    /**
     * Formats the current date as yyyy-MM-dd, the pattern parseDate reads, so the date stored in
     * prefs round-trips.
     */
    private String todayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Loads the banner, prepares the interstitial and its self-rescheduling runnable, and hooks
     * click listeners on both ads. The first interstitial run is scheduled only when the stored
     * click date is more than one day old.
     */
    private void setupAds() {

        // Ads
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adRunnable = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Ad here");
                        // A loaded ad is shown and the next run waits 10 minutes; otherwise a new
                        // load is requested and the next run waits 4 minutes.
                        int time = 240000; // 4 mins
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            time = 600000; // 10 mins
                        } else {
                            // Load the ad again
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                        // Reposting keeps the cycle alive; it ends only when a click listener
                        // removes the pending run.
                        handler.postDelayed(adRunnable, time);
                    }
                });
            }
        };

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked() {
                // Recording the date and cancelling the pending run stops interstitials for this
                // session, and the check at the end of setupAds keeps them off until more than a
                // day has passed.
                prefs.edit().putString("time", todayDate()).apply();
                if (adRunnable != null && handler != null)
                    handler.removeCallbacks(adRunnable);
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }
        });

        adView.setAdListener(new AdListener() {


            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked() {
                // Same effect as an interstitial click: a banner click also stops the interstitial
                // cycle.
                prefs.edit().putString("time", todayDate()).apply();
                if (adRunnable != null && handler != null)
                    handler.removeCallbacks(adRunnable);

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }
        });

        // With no stored click the default lies far before today, so a first launch schedules ads.
        Date prev = parseDate(prefs.getString("time", "2010-10-15"));
        Date today = parseDate(todayDate());

        // Both values are midnights, so diff is a whole number of days apart from daylight-saving
        // shifts. A click stored yesterday gives exactly 86,400,000 ms, which is not greater than
        // one day, so no ads are scheduled. A click two days ago gives 172,800,000 ms, so
        // scheduling resumes.
        long diff = Math.abs(today.getTime() - prev.getTime());
        if (diff > (24 * 60 * 60 * 1000)) {
            // Load ad
            interstitialAd.loadAd(new AdRequest.Builder().build());
            handler = new Handler();
            // The first run fires after 10 minutes, giving the loadAd call above time to complete
            // so that the run can show the ad.
            handler.postDelayed(adRunnable, 10 * 60 * 1000);
        }


    }
    /**
     * Button handler: while the status is idle or an error it finishes this activity; during a
     * connection it only shows a toast.
     */
    public void changeServer(View v) {
        if (status.equals("Not connected") || (status.contains("internet connection")) || (status.contains("internet balance")) || status.equals("Connection Problem"))
            finish();
        else
            Toast.makeText(instance, "Disconnect first to change server", Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the network operator name and replaces its spaces with %20; any exception, such as a
     * missing telephony service, is swallowed.
     */
    public void loadNetworkOperator () {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = telephonyManager.getNetworkOperatorName();
            operatorName = operatorName.replaceAll(" ", "%20");
        } catch(Exception e) {}

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        // Idle or error status asks for confirmation and then exits the process. Otherwise the
        // home screen is brought to the front and this activity is not finished.
        if (status.equals("Not connected") || status.contains("internet connection") || status.contains("internet balance") || status.equals("Connection Problem")) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setTitle("Exit");
        alertDialog.setMessage("Are you sure?");
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // This refers to a different class,
                        // com.selvivo.freevpn.ui.activity.MainActivity, with its own instance
                        // field; that activity is finished too before exiting.
                        if (com.selvivo.freevpn.ui.activity.MainActivity.instance != null)
                            com.selvivo.freevpn.ui.activity.MainActivity.instance.finish();
                        MainActivity.this.finish();
                        // Terminates the whole process right after both finish calls.
                        System.exit(0);
                    }
                });
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();

        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The static instance and prefs must be set before setupAds and loadNetworkOperator, which
        // read them.
        instance = this;
        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        // Copies the stored apiData string into the static field; it is empty when nothing was
        // saved.
        apiData = prefs.getString("apiData", "");

        statusView = findViewById(R.id.status);
        expireView = findViewById(R.id.expire);

        expireView.setText(prefs.getString("expire", ""));
        pager = findViewById(R.id.pager);
        // Both tabs are added before setAdapter so the pager gets the full tab list when attached.
        pagerAdapter = new TabPagerAdapter(getFragmentManager(), this);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adView = findViewById(R.id.adView);

        TextView version = findViewById(R.id.version);

        version.setText("Version 1.0.8");

        pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
        pagerAdapter.addTab(R.string.openvpn_log, LogFragment.class);
        pager.setAdapter(pagerAdapter);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(pager);


        // Polls the static status once a second and applies it on the UI thread, until onDestroy.
        timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        statusView.setText(status);

                        // Every listed case also fails the last test, so any status other than
                        // exactly "Connected" resets connectedOnce.
                        if ( status.equals("Not connected") || (status.contains("internet connection")) || (status.contains("internet balance")) || status.equals("Connection Problem") || !status.equals("Connected"))
                            connectedOnce = false;
                        else if (!connectedOnce) {
                                // Runs once per entry into "Connected". It blocks auto-connect,
                                // stops sequential connecting and clears the retry position in
                                // ProfileListFragment.
                                ProfileListFragment.autoConnectBlocked = true;
                                ProfileListFragment.sequentialConnecting = false;
                                ProfileListFragment.retryPosition = -1;
                                ProfileListFragment.connecting = true;
                                connectedOnce = true;
                            }

                    }
                });

            }
        };
        // Zero delay runs the first update at once, then every 1000 ms.
        timer.scheduleAtFixedRate(updateTask, 0, 1000);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Uses the Wi-Fi SSID when Wi-Fi is connected, otherwise the fixed text "MobileData".
        if (mWifi.isConnected()) {
            WifiManager  wifiManager = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            locationParams = wifiInfo.getSSID();
        } else {
            locationParams = "MobileData";
        }

        // NO_WRAP keeps the Base64 on a single line; for example, the 10 bytes of "MobileData"
        // encode to 16 characters.
        locationParams = new String(Base64.encode(locationParams.getBytes(), Base64.NO_WRAP));

        loadNetworkOperator();


        setupAds();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the status timer so it no longer posts updates to this activity's views after
        // destruction.
        timer.cancel();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        pager.setVisibility(View.VISIBLE);
    }
}
