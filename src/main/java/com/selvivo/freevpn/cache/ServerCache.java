/*
 * Keeps the server list in memory and in servers.cache in the files dir using Java serialization.
 * One static instance per application context loads the file when created. getServers hands out
 * copies, and saveServers replaces the list and rewrites the whole file. Instance methods lock on
 * the instance; getInstance locks on the class.
 */
package com.selvivo.freevpn.cache;

import android.content.Context;

import com.selvivo.freevpn.model.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The last fetched server list, kept in a file in the app's files dir so it outlives a restart.
 */
public class ServerCache {
    private static final String FILE_NAME = "servers.cache";
    private static ServerCache instance;

    private final Context context;
    private final File file;
    private List<Server> servers;

    private ServerCache(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
        // The file is read in the constructor, so the first getInstance call for an application
        // does disk I/O on the caller's thread.
        this.servers = this.load();
    }

    /**
     * One cache per application context; a new application context gets a freshly loaded one.
     */
    public static synchronized ServerCache getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if(appContext == null) {
            appContext = context;
        }

        // Compares contexts by identity: a different application object gets a freshly loaded
        // cache.
        if(instance == null || instance.context != appContext) {
            instance = new ServerCache(appContext);
        }

        return instance;
    }

    /**
     * A copy of the stored servers; empty when none are stored.
     */
    public synchronized List<Server> getServers() {
        // Callers can reorder or change their list without touching the cache; the Server objects
        // themselves are shared.
        return new ArrayList<>(this.servers);
    }

    /**
     * Replaces the stored servers and writes them to the file; a write error keeps them in memory
     * only.
     */
    public synchronized void saveServers(List<Server> newServers) {
        // Copied so later changes to the caller's list do not reach the cache.
        this.servers = new ArrayList<>(newServers);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(this.file))) {
            out.writeObject(this.servers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent or unreadable file gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<Server> load() {
        if(!this.file.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(this.file))) {
            // ClassCastException covers a file whose stored object is not a List; any failed read
            // yields an empty list.
            return new ArrayList<>((List<Server>) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return new ArrayList<>();
        }
    }
}
