/*
 * Loads profiles once per application: the comma-separated UUID list in the VPNList preferences
 * names which "<uuid>.vp" files in the files dir to deserialize into an insertion-ordered map.
 * Changes happen in memory first. saveProfile writes one profile's file and saveProfileList
 * rewrites the list, so callers need both after addProfile. The connected profile's UUID is a
 * separate preference, set and cleared by OpenVPNService through setConnectedVpnProfile and
 * markDisconnected.
 */
package com.selvivo.freevpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivo.freevpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the VPN profiles by UUID and persists them: each profile is serialized to its own file in
 * the files dir, and the list of UUIDs is kept in shared preferences. There is one manager per
 * application; it is loaded from storage when first asked for.
 */
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILE_LIST = "vpnlist";
    private static final String KEY_CONNECTED_PROFILE = "connectedProfile";
    private static final String PROFILE_FILE_SUFFIX = ".vp";

    private static ProfileManager instance;

    /**
     * The application context, so the static instance does not hold on to an activity.
     */
    private final Context appContext;

    /**
     * Keeps insertion order, which saveProfileList writes out and loadProfiles reads back, so the
     * stored order survives a reload. Putting an existing key keeps its original place.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The manager of the context's application. A context of another application (a new test
     * application in the same JVM) gets a new manager loaded from that application's storage.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null)
            app = context;
        // Compares by identity, so only a different application object triggers a reload.
        if (instance == null || instance.appContext != app) {
            instance = new ProfileManager(app);
            // Loading happens inside the class lock, so a concurrent first caller waits for the
            // full map.
            instance.loadProfiles();
        }
        return instance;
    }

    /**
     * The profile with the given UUID, or null when there is none.
     */
    public static VpnProfile getProfile(Context context, String uuid) {
        if (uuid == null)
            return null;
        // Goes through getInstance, so this lookup can trigger the first load from storage.
        return getInstance(context).profiles.get(uuid);
    }

    /**
     * Records the profile that OpenVPNService runs; null clears it.
     */
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (profile == null)
            editor.remove(KEY_CONNECTED_PROFILE);
        else
            editor.putString(KEY_CONNECTED_PROFILE, profile.getUuid().toString());
        // apply writes in the background; a read through the same preferences sees the change at
        // once.
        editor.apply();
    }

    /**
     * Clears the connected profile recorded by OpenVPNService.
     */
    public static void markDisconnected(Context context) {
        setConnectedVpnProfile(context, null);
    }

    /**
     * A live, read-only view of the profiles.
     */
    public Collection<VpnProfile> getProfiles() {
        // Adds and removes show through the view. Iterating it while the map changes throws
        // ConcurrentModificationException.
        return Collections.unmodifiableCollection(profiles.values());
    }

    /**
     * The first profile with that name, or null.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            // Profiles without a name are skipped, and a null name never matches.
            if (profile.name != null && profile.name.equals(name))
                return profile;
        }
        return null;
    }

    /**
     * Adds the profile in memory only; saveProfile and saveProfileList store it.
     */
    public void addProfile(VpnProfile profile) {
        // Adding a profile whose UUID is already present replaces that entry in place.
        profiles.put(profile.getUuid().toString(), profile);
    }

    /**
     * Stores the list of profile UUIDs.
     */
    public void saveProfileList(Context context) {
        StringBuilder list = new StringBuilder();
        // For example, two profiles give "uuidA,uuidB" and an empty map gives "".
        for (String uuid : profiles.keySet()) {
            if (list.length() > 0)
                list.append(',');
            list.append(uuid);
        }
        // commit stores the list before returning, unlike the apply used for the connected
        // profile.
        getPrefs(context).edit().putString(KEY_PROFILE_LIST, list.toString()).commit();
    }

    /**
     * Writes the profile to its own file.
     */
    public void saveProfile(Context context, VpnProfile profile) {
        File file = profileFile(context, profile.getUuid().toString());
        // Overwrites any earlier file of this profile; a write error is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the profile, its file and its place in the stored list, and marks it deleted.
     */
    public void removeProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUuid().toString();
        profiles.remove(uuid);
        profile.deleted = true;
        profileFile(context, uuid).delete();
        saveProfileList(context);
    }

    /**
     * Reads every profile of the stored list; a profile whose file is missing or unreadable is
     * left out.
     */
    private void loadProfiles() {
        String list = getPrefs(appContext).getString(KEY_PROFILE_LIST, "");
        // An empty stored list splits to a single "", which is skipped; "a,,b" yields a and b.
        for (String uuid : list.split(",")) {
            if (uuid.isEmpty())
                continue;
            File file = profileFile(appContext, uuid);
            // A missing file is skipped silently; an unreadable one is printed and skipped.
            if (!file.exists())
                continue;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                // Keyed by the UUID stored inside the object, not by the file name.
                profiles.put(profile.getUuid().toString(), profile);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + PROFILE_FILE_SUFFIX);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
