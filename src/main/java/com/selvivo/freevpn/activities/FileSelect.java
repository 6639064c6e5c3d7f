/*
 * Writes the server config stored under "ServerConfig" in the MyPrefsVPN preferences to
 * configs/server.ovpn in the files dir, overwriting any earlier copy, and returns the file's
 * absolute path. The static selectedIndex is the shared state that gates it: a file is written
 * only while it is -1, and a successful write sets it to 0. Any failure finishes with
 * RESULT_CANCELED and leaves selectedIndex unchanged.
 */
package com.selvivo.freevpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Hands on the server config chosen in the server list as a file: it writes the config stored
 * under "ServerConfig" to the app's files dir and returns its path under "RESULT_PATH". It gives
 * RESULT_CANCELED when no config is stored, or when this round already handed one on: a round
 * starts when the server list resets selectedIndex to -1, so each round imports the config once.
 */
public class FileSelect extends Activity {
    private static final String EXTRA_TITLE = "Notepad";
    private static final String RESULT_PATH = "RESULT_PATH";
    private static final String CONFIG_DIR = "configs";
    private static final String CONFIG_FILE = "server.ovpn";

    /** Index of the handed-on file, the only one in its folder; -1 until one is handed on. */
    public static int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra is read as an int and passed to setTitle(int), which takes a string resource
        // id.
        if (intent.hasExtra(EXTRA_TITLE))
            setTitle(intent.getIntExtra(EXTRA_TITLE, 0));

        String config = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).getString("ServerConfig", "");
        // An absent key reads as "". selectedIndex other than -1 means this round already handed
        // on a file.
        if (config == null || config.isEmpty() || selectedIndex != -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        File dir = new File(getFilesDir(), CONFIG_DIR);
        File file = new File(dir, CONFIG_FILE);
        try {
            // mkdirs runs only when the folder is missing; its failure then becomes the same
            // cancel path as a write error.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                out.write(config);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Set only after the write succeeded, so a failed write leaves the round open for another
        // try.
        selectedIndex = 0;
        setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getAbsolutePath()));
        finish();
    }
}
