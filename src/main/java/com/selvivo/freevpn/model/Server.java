/*
 * Plain data holder with public fields and no behaviour. ServerCache stores whole lists of these
 * with Java serialization, so the fixed serialVersionUID keeps cached files readable while the
 * fields stay compatible.
 */
package com.selvivo.freevpn.model;

import java.io.Serializable;

/**
 * One VPN server row of the list API, filled by ServerParser. Serializable so it can be cached
 * and passed in an intent.
 */
public class Server implements Serializable {
    private static final long serialVersionUID = 1L;

    public String hostName;
    public String ipAddress;
    public int score;
    /** Milliseconds as text, or "-" when unknown. */
    public String ping;
    /** Bits per second. */
    public long speed;
    public String countryName;
    public String countryCode;
    public long vpnSessions;
    public long uptime;
    public long totalUsers;
    /** Bytes as text. */
    public String totalTraffic;
    public String loggingPolicy;
    public String operatorName;
    public String operatorMessage;
    /** The decoded OpenVPN config. */
    public String configData;
    /** The port of the config's first remote line, 0 when there is none. */
    public int port;
    /** The config's proto, such as "udp", or "" when there is none. */
    public String protocol;
}
