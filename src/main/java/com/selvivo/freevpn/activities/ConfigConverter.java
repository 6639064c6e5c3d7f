/*
 * Reads the whole file behind an IMPORT_PROFILE intent's data Uri as UTF-8. It names a new profile
 * after the first remote host, or else the Uri's last path segment. The profile is added to
 * ProfileManager, its file and the UUID list are stored, and its UUID is returned under the
 * profileUUID extra. Any other action, a missing Uri, a read error or an empty file ends in
 * RESULT_CANCELED.
 */
package com.selvivo.freevpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selvivo.freevpn.VpnProfile;
import com.selvivo.freevpn.core.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Imports an OpenVPN config file as a new saved profile, named after the host of the config's
 * first remote line. Returns RESULT_OK with the profile's UUID, or RESULT_CANCELED when there is
 * nothing to import.
 */
public class ConfigConverter extends Activity {
    private static final String IMPORT_PROFILE = "com.selvivo.freevpn.IMPORT_PROFILE";
    private static final String EXTRA_PROFILE_UUID = "com.selvivo.freevpn.profileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        String config = null;
        if (IMPORT_PROFILE.equals(intent.getAction()) && uri != null) {
            try {
                config = readConfig(uri);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        if (config == null || config.isEmpty()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        String name = remoteHost(config);
        // uri cannot be null here, because config is only read when it was given.
        if (name == null)
            name = uri.getLastPathSegment();
        VpnProfile profile = new VpnProfile(name);
        profile.config = config;

        ProfileManager profileManager = ProfileManager.getInstance(this);
        // All three steps are needed: addProfile alone is lost on restart, and loadProfiles only
        // reads files whose UUIDs appear in the stored list.
        profileManager.addProfile(profile);
        profileManager.saveProfile(this, profile);
        profileManager.saveProfileList(this);

        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PROFILE_UUID, profile.getUuid().toString()));
        finish();
    }

    /**
     * Reads the whole file. A file Uri is opened directly; other Uris go through the content
     * resolver.
     */
    private String readConfig(Uri uri) throws IOException {
        InputStream in;
        // A Uri without a scheme is treated as a plain path, like a file Uri.
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            in = new FileInputStream(uri.getPath());
        else
            in = getContentResolver().openInputStream(uri);
        // openInputStream may return null; that is treated as nothing to import.
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            // Decodes only after all bytes are read, so a multi-byte UTF-8 character split across
            // two 8192-byte reads still decodes correctly.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * The host of the first remote line that is not a comment, or null.
     */
    private static String remoteHost(String config) {
        for (String line : config.split("\\r?\\n|\\r")) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length >= 2 && tokens[0].equals("remote"))
                return tokens[1];
        }
        return null;
    }
}
