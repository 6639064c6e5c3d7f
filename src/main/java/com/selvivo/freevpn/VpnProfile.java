/*
 * Holds one profile's name, credentials, deleted flag and config text under a UUID fixed at
 * construction. ProfileManager serializes whole objects to files named by that UUID, so the UUID
 * is what identifies a profile across reloads.
 */
package com.selvivo.freevpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN profile: a name, optional credentials and the OpenVPN config text it was imported from.
 * ProfileManager keeps it by its UUID and stores it in serialized form.
 */
public class VpnProfile implements Serializable {
    /**
     * Fixed so that stored profile files keep deserializing while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String username;
    public String password;
    /** Set when the profile was removed; an editor that still holds it treats it as gone. */
    public boolean deleted;
    /** The OpenVPN config text that OpenVPNService hands to the engine. */
    public String config = "";

    /**
     * Set only in the constructor; no setter exists.
     */
    private UUID uuid;

    /**
     * A new profile with a random UUID.
     */
    public VpnProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID();
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns a copy of this profile under the given name and a new UUID.
     */
    public VpnProfile copy(String name) {
        // Going through the constructor gives the copy a fresh UUID, so ProfileManager keys it
        // apart from the original; the deleted flag is carried over as well.
        VpnProfile copy = new VpnProfile(name);
        copy.username = username;
        copy.password = password;
        copy.deleted = deleted;
        copy.config = config;
        return copy;
    }

    /**
     * The name, which the list adapters show.
     */
    @Override
    public String toString() {
        return name;
    }
}
