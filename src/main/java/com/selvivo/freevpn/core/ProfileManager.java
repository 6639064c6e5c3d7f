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
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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

    private final Context appContext;

    /**
     * Copy on write: writers replace the map, so readers on other threads (the list tasks, the
     * service) never see it change under them.
     */
    private volatile Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /** A live, read-only view of the current profiles. */
    private final Collection<VpnProfile> profileView = new AbstractCollection<VpnProfile>() {
        @Override
        public Iterator<VpnProfile> iterator() {
            return Collections.unmodifiableCollection(profiles.values()).iterator();
        }

        @Override
        public int size() {
            return profiles.size();
        }
    };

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
        if (instance == null || instance.appContext != app) {
            instance = new ProfileManager(app);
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
        editor.apply();
    }

    /**
     * Clears the connected profile recorded by OpenVPNService.
     */
    public static void markDisconnected(Context context) {
        setConnectedVpnProfile(context, null);
    }

    public Collection<VpnProfile> getProfiles() {
        return profileView;
    }

    /**
     * The first profile with that name, or null.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name != null && profile.name.equals(name))
                return profile;
        }
        return null;
    }

    /**
     * Adds the profile in memory only; saveProfile and saveProfileList store it.
     */
    public synchronized void addProfile(VpnProfile profile) {
        Map<String, VpnProfile> copy = new LinkedHashMap<>(profiles);
        copy.put(profile.getUuid().toString(), profile);
        profiles = copy;
    }

    /**
     * Stores the list of profile UUIDs.
     */
    public synchronized void saveProfileList(Context context) {
        StringBuilder list = new StringBuilder();
        for (String uuid : profiles.keySet()) {
            if (list.length() > 0)
                list.append(',');
            list.append(uuid);
        }
        getPrefs(context(context)).edit().putString(KEY_PROFILE_LIST, list.toString()).commit();
    }

    /**
     * Writes the profile to its own file, replacing the file only once it is fully written.
     */
    public void saveProfile(Context context, VpnProfile profile) {
        if (profile == null)
            return;
        File file = profileFile(context(context), profile.getUuid().toString());
        File tmp = new File(file.getPath() + ".tmp");
        synchronized (profile) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(profile);
            } catch (IOException e) {
                e.printStackTrace();
                tmp.delete();
                return;
            }
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    /**
     * Removes the profile, its file and its place in the stored list, and marks it deleted.
     */
    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile == null)
            return;
        String uuid = profile.getUuid().toString();
        Map<String, VpnProfile> copy = new LinkedHashMap<>(profiles);
        copy.remove(uuid);
        profiles = copy;
        profile.deleted = true;
        profileFile(context(context), uuid).delete();
        saveProfileList(context);
    }

    /**
     * Reads every profile of the stored list; a profile whose file is missing or unreadable is
     * left out.
     */
    private synchronized void loadProfiles() {
        Map<String, VpnProfile> loaded = new LinkedHashMap<>();
        String list = getPrefs(appContext).getString(KEY_PROFILE_LIST, "");
        for (String uuid : list.split(",")) {
            if (uuid.isEmpty())
                continue;
            File file = profileFile(appContext, uuid);
            if (!file.exists())
                continue;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                loaded.put(profile.getUuid().toString(), profile);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        profiles = loaded;
    }

    private Context context(Context context) {
        return context != null ? context : appContext;
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + PROFILE_FILE_SUFFIX);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
