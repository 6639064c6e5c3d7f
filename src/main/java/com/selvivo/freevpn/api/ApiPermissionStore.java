/*
 * Keeps a string set of package names in the "allowed_apps" preferences file. Each call reads the
 * set, copies it, adds one name and writes it back with apply. A name already present stays a
 * single entry.
 */
package com.selvivo.freevpn.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages the user allowed through ConfirmDialog, kept in the app's preferences.
 */
public class ApiPermissionStore {
    private static final String PREFS_NAME = "allowed_apps";
    private static final String KEY_ALLOWED = "allowed_apps";

    private final SharedPreferences prefs;

    public ApiPermissionStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Adds the package to the stored set. The set from getStringSet must not be changed in place,
     * so a copy is stored.
     */
    public void allowPackage(String packageName) {
        Set<String> allowed = new HashSet<>(this.prefs.getStringSet(KEY_ALLOWED, new HashSet<String>()));
        allowed.add(packageName);
        // apply writes to disk in the background; reads through these preferences see the new set
        // at once.
        this.prefs.edit().putStringSet(KEY_ALLOWED, allowed).apply();
    }
}
