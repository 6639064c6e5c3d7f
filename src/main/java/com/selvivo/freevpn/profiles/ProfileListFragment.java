/*
 * Lists VPN profiles sorted by name and drives one connect button whose image follows the shared
 * MainActivity.status string. fetchServers and LoadServersTask store the server line under the
 * prefs key apiData and split it into serverList; by comparing its size with the profile count,
 * they start a file import or reload the list. connectProfile(true) runs startConnection and
 * ConnectProfileTask, which starts LaunchVPN, while connectProfile(false) binds OpenVPNService and
 * stops it. A 5-second timer started in onResume re-reads the status and, after a failed try,
 * walks the list by retryPosition. Most flags are static and shared with the listener and runnable
 * classes.
 */
package com.selvivo.freevpn.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selvivo.freevpn.LaunchVPN;
import com.selvivo.freevpn.R;
import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.activities.ConfigConverter;
import com.selvivo.freevpn.activities.FileSelect;
import com.selvivo.freevpn.activities.MainActivity;
import com.selvivo.freevpn.activities.VPNPreferences;
import com.selvivo.freevpn.core.OpenVPNService;
import com.selvivo.freevpn.core.ProfileManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ProfileListFragment extends ListFragment  {
	/**
	 * Request code for the FileSelect chooser; onActivityResult turns its RESULT_PATH into a file
	 * Uri for import. The other request codes (92, 231, 392) are written as literals.
	 */
	private static final int SELECT_PROFILE = 43;
    /**
     * Cleared by LoadServersTask when it starts a file import because there are fewer profiles
     * than servers.
     */
    public static boolean fetchServers=true;
	/**
	 * Set in onCreateView. Its background image doubles as state: ConnectClickListener treats the
	 * disconnect image as an active or pending session.
	 */
	ImageButton connectButton=null;
	/**
	 * Adapter position of the last chosen profile, -1 until one is picked; ConnectClickListener
	 * and ServiceWaitRunnable read it to find the profile to stop.
	 */
	public static int selectedPosition=-1;
	/**
	 * Set true just before a ConnectProfileTask starts, and false when connectProfile(false) stops
	 * the VPN.
	 */
	public static boolean connecting;
    public static boolean refreshNeeded=false;

     /**
      * When set, connectProfile(false) reconnects the same profile right after stopping.
      */
     public static boolean connectPending;
	/**
	 * Last position tried by the timer's fallback; it is incremented before use, so -1 makes the
	 * next try position 0.
	 */
	public static int retryPosition=-1;
	private ProgressDialog progressDialog;
	private ArrayAdapter<VpnProfile> profileAdapter;
	/**
	 * Set and cleared by vpnConnection; it stays null until the bind completes, which happens
	 * after bindService returns.
	 */
	public OpenVPNService vpnService;
	/**
	 * Makes LoadServersTask clear the profiles in onPreExecute and rebuild serverList if that is
	 * null.
	 */
	public static boolean reloadRequested;
	/**
	 * Set by ConnectProfileTask; while it holds and the status reads Not connected, the timer
	 * tries the next server.
	 */
	public static boolean sequentialConnecting;
	/**
	 * While false, LoadServersTask may reload the list and mark profiles loaded; fetchServers sets
	 * it true.
	 */
	public static boolean updateDone;
	/**
	 * Makes LoadServersTask copy the stored user and pass into every profile once, then clears
	 * itself.
	 */
	public static boolean needsProfileUpdate;
    /**
     * Whitespace tokens of all server lines, seven per server, so length/7 is the expected profile
     * count; null until first fetched.
     */
    public static String[] serverList;
    /**
     * Written on the fetchServers worker thread and read afterwards on the UI thread for a toast;
     * an empty value means no toast.
     */
    String statusMessage="";

	/**
	 * Cleared each time a ConnectProfileTask runs.
	 */
	public static String pendingProfileUuid = "";
    /**
     * Set when servers are refetched while Connected; the next stop then clears the profiles and
     * reruns onResume to load the new list.
     */
    public static boolean reconnectOnResume;
    public static boolean statusTimerStarted;
    /**
     * Reset by taps and on stale connections. When it is set and a user or pass is stored, the
     * timer clears it and ends the sequential fallback instead of retrying.
     */
    public static boolean autoConnectBlocked;
    /**
     * True once LoadServersTask finds the profiles matching serverList, or the server line is
     * empty; fetchServers clears it to force a reload.
     */
    public static boolean profilesLoaded;

    /**
     * Profile last opened in VPNPreferences; it is removed from the adapter when that activity
     * returns result code 1.
     */
    protected VpnProfile selectedProfile = null;
	private Timer timer;
	/**
	 * Result of the latest bindService call; onDestroy unbinds only when it is true.
	 */
	private boolean serviceBound;

	/**
	 * Casts the binder to OpenVPNService.LocalBinder, so the bound service must hand back that
	 * type.
	 */
	private ServiceConnection vpnConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
			vpnService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			vpnService = null;
		}

	};

	/**
	 * ConfigConverter does the parsing; on RESULT_OK, request 231 adds the imported profile to the
	 * adapter.
	 */
	private void importProfile(Uri data) {
		Intent intent = new Intent(MainActivity.instance, ConfigConverter.class);
		intent.setAction("com.selvivo.freevpn.IMPORT_PROFILE");
		intent.setData(data);
		startActivityForResult(intent, 231);
	}

	
	
/**
 * Saves the profile list and the profile before showing it, so the row survives a later
 * reloadProfileList.
 */
private void addProfile(VpnProfile profile) {
	getProfileManager().addProfile(profile);
	getProfileManager().saveProfileList(MainActivity.instance);
	getProfileManager().saveProfile(MainActivity.instance, profile);

	profileAdapter.add(profile);
	setListAdapter(profileAdapter);
}

/**
 * With invokeConnect true, it sets the status and starts a connection. With false, it is the stop
 * path: it binds OpenVPNService, marks the profile disconnected and, if a management interface is
 * up, stops the VPN and ends any sequential fallback. The profile is then used only when
 * connectPending asks for a reconnect.
 */
void connectProfile(VpnProfile profile,boolean invokeConnect) {
	if (invokeConnect) {
		MainActivity.status = "Please wait...";
		startConnection(profile, invokeConnect);
	}else {
		MainActivity.status = "Not connected";

		Intent startVPN = new Intent(MainActivity.instance, OpenVPNService.class);
		startVPN.setAction("com.selvivo.freevpn.START_SERVICE");
		// BIND_AUTO_CREATE creates the service if needed, but vpnService is set only later in
		// onServiceConnected; while no earlier bind has completed it is still null here and
		// nothing is stopped, which is why ServiceWaitRunnable repeats the call.
		serviceBound = MainActivity.instance.bindService(startVPN, vpnConnection, Context.BIND_AUTO_CREATE);

		ProfileManager.markDisconnected(MainActivity.instance);
		if (vpnService != null)
		if (vpnService.getManagement() != null)
		{
			sequentialConnecting = false;
			retryPosition=-1;
			vpnService.getManagement().stopVpn();
			connecting=false;

			connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
			// Runs after the current message on the UI thread: a pending refresh clears the
			// profiles and reruns onResume to reload them, then the dialog is closed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (reconnectOnResume) {
								reconnectOnResume=false;
								clearProfiles();
								onResume();
							}
							progressDialog.dismiss();
						}
					});

				}
			}, 1);
		}
		// Cleared before the call so that one request gives one reconnect; the true path goes to
		// startConnection and never returns here.
		if (connectPending) {
			connectPending=false;
			connectProfile(profile,true);
		}
	}

}
    /**
     * Request 92: on RESULT_OK, onActivityResult saves the returned profile and reloads the list.
     */
    private void editProfile(VpnProfile profile) {
		selectedProfile = profile;
		startActivityForResult(new Intent(MainActivity.instance, VPNPreferences.class)
						.putExtra(MainActivity.instance.getPackageName() + ".profileUUID",
								profile.getUuid().toString()),
				92);
	}

	/**
	 * When MainActivity.locationParams is non-empty and differs from the stored value, or nothing
	 * was stored, the new value is saved and the fragment stops, refetches servers and connects to
	 * a random one instead of the given profile. Otherwise it shows the dialog and starts
	 * ConnectProfileTask after 10 ms.
	 */
	private void startConnection(final VpnProfile profile,final boolean invokeConnect) {
        try {
            // The old stored value is read before the commit below, so the comparison sees what
            // was stored before this call.
            String locationParams = MainActivity.prefs.getString("locationParams", "");
            SharedPreferences.Editor prefsEditor = MainActivity.prefs.edit();
            if (invokeConnect && MainActivity.locationParams.length() > 0) {
                prefsEditor.putString("locationParams", MainActivity.locationParams);
                prefsEditor.commit();
                if (locationParams.length()==0 || !MainActivity.locationParams.equals(locationParams)) {
                    // Dismissed here because fetchServers shows the dialog again while it works.
                    progressDialog.dismiss();
                    connectProfile(profile, false);
                    fetchServers(false, true);
                    return;
                }
            }

            progressDialog.show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {
                        MainActivity.status = "Please wait...";

                        // Set before the task starts, so the flag already holds when LaunchVPN is
                        // started.
                        connecting = true;

                        new ConnectProfileTask(profile, MainActivity.instance).execute();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 10);
        }catch (Exception e){
            MainActivity.status = "Not connected";
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
        }
	}
/**
 * Saves the profile on the worker thread and sets sequentialConnecting, so a failed try lets the
 * status timer move on to the next server. It then starts LaunchVPN with the profile UUID; the
 * dialog shows only until that start returns.
 */
public class ConnectProfileTask extends AsyncTask<Void, Void, Void> {

	   VpnProfile profile;

	public ConnectProfileTask(VpnProfile profile,Activity activity) {
	      this.profile=profile;
	   }
		@Override
		protected Void doInBackground(Void... voids) {
			getProfileManager().saveProfile(MainActivity.instance, profile);
			sequentialConnecting=true;
			pendingProfileUuid = "";

			Intent launchIntent = new Intent(MainActivity.instance,LaunchVPN.class);
			launchIntent.putExtra("com.selvivo.freevpn.shortcutProfileUUID", profile.getUuid().toString());
			launchIntent.setAction(Intent.ACTION_MAIN);
			startActivity(launchIntent);
		return null; 
	   } 
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}
	   @Override
	   protected void onPostExecute(Void result) {
			  progressDialog.dismiss();
	} 
	   
	 
	}

/**
 * ProfileManager is looked up on each call rather than cached.
 */
private ProfileManager getProfileManager() {
	return ProfileManager.getInstance(MainActivity.instance);
}

/**
 * Waits 1 s, then connects to a random profile. It needs an active network; with an empty list, as
 * while a refetch's import is still running, it shows the connect button again.
 */
public void connectToRandomServer() {
    try {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork!=null) {
    		// Shown during the 1 s wait, so a tap in that time goes down ConnectClickListener's
    		// stop path.
    		connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
					if (getListAdapter().getCount() == 0) {
						connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
						return;
					}
					int randomPosition;
					// pick a server other than the current one unless only one exists
					do {
						// With selectedPosition -1, any value ends the loop.
						randomPosition = new Random().nextInt(getListAdapter().getCount());
					}while (randomPosition==selectedPosition && getListAdapter().getCount()!=1);

                    selectedPosition = randomPosition;
    				// A fallback after this try starts at position 0, since the timer increments
    				// retryPosition before use.
    				retryPosition=-1;
                    VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedPosition);
    				connectProfile(profile,true);
    			}
    		}, 1000);

    	}else {
			MainActivity.status="No internet connection!";
			connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
		}
	} catch (Exception e) {
		connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
	}
}

/**
 * Asks for a name. A null existingProfile makes a new profile; otherwise the field starts with the
 * copy_of_profile text and OK copies that profile. A name already known to ProfileManager gives a
 * toast and creates nothing, and the neutral button opens the file import instead.
 */
private void showProfileDialog(final VpnProfile existingProfile)
{
	// Returns silently when there is no activity, since every part of the dialog needs it as
	// context.
	if(MainActivity.instance == null)
		return;


		final EditText et = new EditText(MainActivity.instance);
		et.setSingleLine();
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.instance);
		if(existingProfile == null)
			ad.setTitle(R.string.menu_add_profile);
		else
		{
			ad.setTitle(MainActivity.instance.getString(R.string.duplicate_profile_title, existingProfile.name));
			et.setText(getString(R.string.copy_of_profile, existingProfile.name));
		}
		ad.setMessage(R.string.add_profile_name_prompt);
		ad.setView(et);

		ad.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				importFromFile();
			}
		});
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = et.getText().toString();
				if(getProfileManager().getProfileByName(name) == null) {
					VpnProfile profile;
					if(existingProfile != null)
						profile = existingProfile.copy(name);
					else
						profile = new VpnProfile(name);

					// Saved first, then opened in VPNPreferences under request 92.
					addProfile(profile);
					editProfile(profile);
				} else {
					Toast.makeText(MainActivity.instance, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
				}

			}
		});
		ad.setNegativeButton(android.R.string.cancel, null);
		ad.create().show();

}

/**
 * Builds a fresh adapter each time, so adapter positions follow the sorted order that
 * selectedPosition and retryPosition index into.
 */
private void reloadProfileList() {
	profileAdapter = new ProfileAdapter(MainActivity.instance, R.layout.vpn_list_item, R.id.vpn_item_title);

	Collection<VpnProfile> allvpn = getProfileManager().getProfiles();

	// A TreeSet keeps the existing element when its comparator rates a new one equal, so profiles
	// sharing a name appear once, as the first met while iterating getProfiles.
	Set<VpnProfile> sortedset = new TreeSet<>(new ProfileNameComparator());
	sortedset.addAll(allvpn);

	profileAdapter.addAll(sortedset);
	setListAdapter(profileAdapter);
}

	/**
	 * FileSelect returns RESULT_PATH under SELECT_PROFILE; onActivityResult turns it into a file
	 * Uri and passes it to importProfile.
	 */
	private void chooseConfigFile()
	{
		Intent i = new Intent(MainActivity.instance, FileSelect.class);
		i.putExtra("com.selvivo.freevpn.NO_INLINE_SELECTION", true);
		i.putExtra("Notepad", R.string.import_configuration_file);

		startActivityForResult(i, SELECT_PROFILE);
	}

	/**
	 * Returns true at once; the import itself finishes later through onActivityResult.
	 */
	private boolean importFromFile()
	{
		chooseConfigFile();
		return true;
	}

// A server line splits into seven whitespace-separated tokens.
public String buildServerLine(int index) {
	// Gives one newline-terminated line whose fifth token is MainActivity.port; callers split it
	// into serverList.
	return "01-GER-234 GE 127.0.0.1 tcp " + MainActivity.port + " 0.0.0.0 0\n";
}

/**
 * Needs an active network; without one it only sets the status. Otherwise it shows the dialog,
 * clears profilesLoaded, sets updateDone and needsProfileUpdate, and runs on AsyncTask's serial
 * executor. With serverUpdated it only waits 3 s and queues a reconnect message; without it, it
 * stores the server line under apiData, rebuilds serverList, then either defers the refresh while
 * Connected or clears, imports and reloads on the UI thread. The worker always ends on the UI
 * thread by closing the dialog, showing any message and, if asked, picking a random server 2 s
 * later.
 */
public void fetchServers(final boolean serverUpdated,final boolean connectToRandom) {
    	ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	if (activeNetwork!=null) {
    		progressDialog.show();
    		profilesLoaded=false;
    		updateDone=true;
    		needsProfileUpdate=true;
    		FileSelect.selectedIndex=-1;
    		AsyncTask.execute(new Runnable() {
    			@Override
    			public void run() {

    				if (serverUpdated) {
                        statusMessage = "New server is updated. Please reconnect now.";
                        try {
                            // Sleeps on the worker thread, so the dialog stays up about 3 s before
                            // the final UI step closes it.
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        statusMessage = "";
                        String linesRemote = buildServerLine(0);


                        SharedPreferences.Editor Ed = MainActivity.prefs.edit();
                        Ed.putString("apiData", linesRemote);
                        Ed.commit();

                        if (linesRemote.length()>0) {
                            // Tabs and line breaks become spaces before the split; one seven-field
                            // line ending in a newline yields seven tokens, since split drops the
                            // trailing empty string.
                            serverList = linesRemote.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                            if (MainActivity.status.equals("Connected")) {
                                // While connected, the profiles stay as they are;
                                // connectProfile(false) does the clear and reload after the next
                                // stop.
                                reconnectOnResume=true;
                            }else
                            MainActivity.instance.runOnUiThread( new Runnable(){

                                @Override
                                public void run() {
                                    clearProfiles();
                                    importFromFile();
                                    reloadProfileList();
                                }
                            });

                        }else{
                            if (!MainActivity.status.equals("Connected")) {
                                MainActivity.instance.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        clearProfiles();
                                    }
                                });
                            }
                        }
                    }
    				// Posted after the clear-and-import runnable above, and the UI thread runs
    				// posts in order, so the dialog closes after the list work.
    				MainActivity.instance.runOnUiThread(new Runnable() {

    					@Override
    					public void run() {
    						if (progressDialog.isShowing())
    							progressDialog.dismiss();
    						if (statusMessage.length()>0)
    							Toast.makeText(MainActivity.instance, statusMessage, Toast.LENGTH_LONG).show();
    						// connectToRandomServer waits a further 1 s, so the pick comes about 3
    						// s after this point; an empty list at that moment only resets the
    						// button.
    						if (connectToRandom) {new Handler().postDelayed(new Runnable() {

    							@Override
    							public void run() {
    								connectToRandomServer();
    							}
    						}, 2000);}
    					}
    				});
    			}
    		});
    	}else {
			MainActivity.status="No internet connection!";
		}
}

    public void clearProfiles() {
        // Each pass removes adapter item 0 from the manager and rebuilds the adapter, so item 0 is
        // always the next stored profile; with three profiles the loop runs three times. It relies
        // on the adapter listing the same profiles as the manager.
        while (getProfileManager().getProfiles().size()>0) {
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(0);
            getProfileManager().removeProfile(MainActivity.instance, profile);
            reloadProfileList();
        }
    }
	/**
	 * Brings the profile list in line with serverList: onPreExecute shows the dialog and clears
	 * profiles on reloadRequested, doInBackground builds serverList if it is missing, and the
	 * comparison and follow-up are then posted to the UI thread.
	 */
	public class LoadServersTask extends AsyncTask<Void, Void, Void> {



		private Activity parent;

		public LoadServersTask(Activity parent) {
			this.parent=parent;

		}
		@Override
		protected Void doInBackground(Void... voids) {
			try{
				Collection<VpnProfile> profiles = getProfileManager().getProfiles();

				// Rebuilds only while profiles are not loaded and the list is empty, servers are
				// known, or a reload was requested; an existing serverList is kept as is.
				if(!profilesLoaded && (profiles.isEmpty() || serverList!=null || reloadRequested)) {
					if (serverList==null) {
						reloadRequested = false;
						needsProfileUpdate = true;
                        String lines = buildServerLine(0);
                        SharedPreferences.Editor Ed = MainActivity.prefs.edit();
                        Ed.putString("apiData", lines);
                        Ed.commit();
                        if (lines.length()>0) {
                            serverList = lines.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                        }else{
							// An empty server line counts as fully loaded, with nothing to import.
							profilesLoaded=true;
							updateDone = true;
							parent.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
							return null;
						}
					}
				}
					// Posted whether or not the block above ran; it reads the collection captured
					// earlier, and a null serverList leaves the UI untouched.
					parent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (serverList!=null) {

								// One server line gives 7 tokens, so 7/7 = 1 profile is expected;
								// with 0 profiles the file chooser opens.
								if(profiles.size() < serverList.length/7)
								{
									importFromFile();
									fetchServers=false;
								}else
								{
									progressDialog.dismiss();
									if (needsProfileUpdate) {
										needsProfileUpdate=false;
										// Applies the stored user and pass, then opens each
										// profile in VPNPreferences with request 92; each
										// RESULT_OK saves that profile and reloads the list.
										for (int i =0;i<profiles.size();i++) {
											VpnProfile profile = (VpnProfile) getListAdapter().getItem(i);
											profile.username= MainActivity.prefs.getString("user","");
											profile.password= MainActivity.prefs.getString("pass","");
											editProfile(profile);
										}

									}
									// Runs only while updateDone is false and the counts match;
									// fetchServers and the empty-line path set updateDone, so this
									// reload happens only before either has run.
									if (serverList!=null && !profilesLoaded && !updateDone && profiles.size() == serverList.length/7) {
									
									// With no stored user, the list is reloaded and marked loaded;
									// with one, nothing changes here.
									if (MainActivity.prefs.getString("user", "").equals("")) {
										updateDone = true;
										reloadProfileList();
										profilesLoaded=true;
									}
								}}
							}
						}
					});

			} catch (Exception e) {
				progressDialog.dismiss();
				System.out.println(e);

			}
		return null;
	   } 

	   @Override
	   protected void onPostExecute(Void result) { 
			progressDialog.dismiss();
	   } 
	   
	   @Override
	   protected void onPreExecute(){
		   progressDialog.show();
		   if(reloadRequested)
			   clearProfiles();
	   }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		reloadProfileList();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == 1)
		{
			if(profileAdapter != null && selectedProfile != null)
				profileAdapter.remove(selectedProfile);
		}
		else if(resultCode == 2)
		{
			if(data != null) {
				String profileUUID = data.getStringExtra("com.selvivo.freevpn.profileUUID");
				VpnProfile profile = ProfileManager.getProfile(MainActivity.instance, profileUUID);
				if(profile != null)
					showProfileDialog(profile);
			}
		}

		if(resultCode != Activity.RESULT_OK)
			return;

		switch(requestCode)
		{
		case 92:
			// Re-reads the edited profile by UUID and saves it; the reload then rebuilds the
			// sorted adapter.
			String profileUUID = data.getStringExtra("com.selvivo.freevpn.profileUUID");
			VpnProfile profile = ProfileManager.getProfile(MainActivity.instance, profileUUID);
			getProfileManager().saveProfile(MainActivity.instance, profile);
			reloadProfileList();
			break;
		case SELECT_PROFILE:
			String fileName = data.getStringExtra("RESULT_PATH");
			// Turns the chooser's path into a file: Uri for ConfigConverter.
			Uri uri = new Uri.Builder()
					.path(fileName)
					.scheme("file")
					.build();
			importProfile(uri);
			break;
		case 231:
			String profileUUID2 = data.getStringExtra("com.selvivo.freevpn.profileUUID");
			// Added without sorting; a later reloadProfileList puts the row in name order.
			profileAdapter.add(ProfileManager.getProfile(MainActivity.instance, profileUUID2));
			setListAdapter(profileAdapter);

			break;
		case 392:
			if(data != null)
				importProfile(data.getData());
			break;

		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}

		System.out.println("Jordan "+MainActivity.debugInfo);

		refreshNeeded = MainActivity.prefs.getBoolean("RefreshNeeded", false);

		// Every other method uses progressDialog, so it must exist before onResume and the first
		// fetch.
		progressDialog = new ProgressDialog(MainActivity.instance);

		progressDialog.setMessage("Please Wait...");
		progressDialog.setCancelable(false);
		// onCreate runs on the UI thread, where runOnUiThread runs the action at once, so the
		// fetch starts before onCreate returns.
		MainActivity.instance.runOnUiThread(new Runnable() {

				@Override
		        public void run() {
						fetchServers(false,false);
		        }
		    });
		
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.vpn_profile_list, container,
				false);
		connectButton = layout.findViewById(R.id.connectButton);

		if (vpnService!=null && vpnService.getManagement()!=null) {
			connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
		}else
			connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
		connectButton.setOnClickListener(new ConnectClickListener(this));

		return layout;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer clears the static flag so the next instance starts its own; the
		// service is unbound only if the last bind succeeded.
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			statusTimerStarted = false;
		}
		if (serviceBound)
			getActivity().unbindService(vpnConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any status other than Not connected or a known failure text means a session is active or
		// starting.
		if (!MainActivity.status.equals("Not connected") && !MainActivity.status.contains("internet connection") && !MainActivity.status.contains("internet balance") && !MainActivity.status.equals("Connection Problem")) {
			connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
		}
		// The flag is static, so only one timer exists per process; onDestroy cancels it and clears
		// the flag, so a recreated fragment starts its own.
		if (!statusTimerStarted) {			statusTimerStarted=true;

			timer = new Timer ();
			TimerTask statusTask = new TimerTask () {
				@Override
				public void run () {
					MainActivity.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
							if (activeNetwork != null) {
								if (!MainActivity.status.equals("Connection Problem") && !MainActivity.status.contains("internet balance")) {
									if (MainActivity.status.equals("Not connected")) {
										// With a stored user or pass, a block ends the fallback
										// and shows connect; with neither, nothing changes and the
										// next tick checks again.
										if (autoConnectBlocked && !(MainActivity.prefs.getString("user", "").equals("") && MainActivity.prefs.getString("pass", "").equals(""))) {
											autoConnectBlocked = false;
                                            sequentialConnecting=false;
											connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
										} else if (!autoConnectBlocked && sequentialConnecting) {
											connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

											// try the next server in the list
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													// With 3 profiles and retryPosition -1, successive
													// ticks try positions 0, 1 and 2; the next one
													// reaches 3, which ends the fallback and resets the
													// position to -1.
													retryPosition++;
			                                        if (retryPosition < getListAdapter().getCount()) {
														selectedPosition = retryPosition;
														VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedPosition);
														connectProfile(profile, true);
			                                        }else{
			                                            sequentialConnecting=false;
														retryPosition=-1;
                                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
			                                        }

												}

											}, 100);
										}
									} else {
										// Within this branch, only an internet connection message
										// can still fail the test, and then the button shows
										// connect.
										if (!MainActivity.status.contains("internet connection") && !MainActivity.status.contains("internet balance") && !MainActivity.status.equals("Connection Problem"))
											connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
										else
											connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
									}
								}else{
									// On a connection problem or balance message, connect shows
									// only if a user or pass is stored; the fallback position
									// always resets.
									if (!MainActivity.prefs.getString("user", "").equals("") || !MainActivity.prefs.getString("pass", "").equals("")) {
										connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
									}
									retryPosition=-1;
								}
							}
						}
					});

				}
			};
			// First run at once, then every 5000 ms; the UI work is posted because a TimerTask
			// runs on the Timer's own thread.
			timer.scheduleAtFixedRate (statusTask, 0l, 5 * 1000);
		}
		Collection<VpnProfile> profiles = getProfileManager().getProfiles();
		// Without serverList, the load waits 100 ms; otherwise it runs only when there are fewer
		// profiles than servers or they are not yet loaded, and if not, the dialog is closed.
		if (serverList==null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					new LoadServersTask(MainActivity.instance).execute();
				}
			}, 100);
		}else
			if(profiles.size() < serverList.length/7 || !profilesLoaded)
			{
				new LoadServersTask(MainActivity.instance).execute();

			}else
				progressDialog.dismiss();
		if(vpnService!=null && vpnService.getManagement()!=null) {
			// VpnService.prepare returns an Intent when this app lacks VPN consent, so a Connected
			// status is stale: the state is reset and the VPN stopped.
			if (MainActivity.status.equals("Connected") && VpnService.prepare(MainActivity.instance)!=null) {
				MainActivity.status="Not connected";
				autoConnectBlocked=false;
				connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
				sequentialConnecting=false;
				retryPosition=-1;
				vpnService.getManagement().stopVpn();
			}
		}
	}
	/**
	 * Each position gets its own view type, so a row view is never reused for another position.
	 * getViewTypeCount must be at least 1, hence 1 for an empty list. The list reads it only when
	 * the adapter is set, so an add to an attached adapter sets it again.
	 */
	class ProfileAdapter extends ArrayAdapter<VpnProfile>
	{

		public ProfileAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			if(getCount()<1)
				return 1;
			return getCount();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The superclass builds the row from vpn_list_item; the row's own button connects that
			// row's position directly, leaving selectedPosition unchanged.
			View v = super.getView(position, convertView, parent);

			View button = v.findViewById(R.id.connect_button);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null) {
						VpnProfile profile = (VpnProfile) getListAdapter().getItem(position);
						connectProfile(profile,true);
					}else {
						MainActivity.status="No internet connection!";
					}
				}

			});

			return v;
		}

	}

	/**
	 * Null profiles, then null names, sort first; names use String.compareTo, which is
	 * case-sensitive, so B sorts before a because 'B' is 66 and 'a' is 97.
	 */
	static class ProfileNameComparator implements Comparator<VpnProfile>
	{
		@Override
		public int compare(VpnProfile a, VpnProfile b)
		{
			if(a == b)
				return 0;
			if(a == null)
				return -1;
			if(b == null)
				return 1;
			if(a.name == null)
				return -1;
			if(b.name == null)
				return 1;
			return a.name.compareTo(b.name);
		}
	}
}
