/*
 * Turns the server list response into Server objects. fetchServers reads the body line by line,
 * skips lines starting with "*" or "#", and passes the rest to parseServer. parseServer splits
 * each line into 15 comma-separated columns, Base64-decodes the last one into the config text, and
 * scans that text for the port and protocol.
 */
package com.selvivo.freevpn.util;

import android.util.Base64;

import okhttp3.Response;

import com.selvivo.freevpn.model.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ServerParser {
    /**
     * Takes the third token of the first uncommented line whose first token begins with "remote",
     * so "remote host 1194" gives 1194. The scan stops at that line, so if it has fewer than three
     * tokens or a non-numeric port the result is 0.
     */
    private static int parseRemotePort(String[] lines) {
        int port = 0;

        String[] tokens;
        for(int i = 0; i < lines.length; ++i) {
            tokens = lines[i].split(" ");
            if(!tokens[0].startsWith("#") && tokens[0].startsWith("remote")) {
                if(tokens.length > 2) {
                    try {
                        port = Integer.parseInt(tokens[2]);
                    } catch (NumberFormatException e) {
                        port = 0;
                    }
                }
                break;
            }
        }

        return port;
    }

    /**
     * Returns the second token of the first uncommented line starting with "proto" that has one,
     * such as "udp" from "proto udp", or "" when none matches.
     */
    private static String parseProtocol(String[] lines) {
        for(int i = 0; i < lines.length; ++i) {
            String[] tokens = lines[i].split(" ");
            if(!tokens[0].startsWith("#") && tokens[0].startsWith("proto") && tokens.length > 1) {
                return tokens[1];
            }
        }

        return "";
    }

    public static Server parseServer(String line) {
        String[] columns = line.split(",");
        Server server = new Server();
        server.hostName = columns[0];
        server.ipAddress = columns[1];
        server.score = Integer.parseInt(columns[2]);
        server.ping = columns[3];
        server.speed = Long.parseLong(columns[4]);
        server.countryName = columns[5];
        server.countryCode = columns[6];
        server.vpnSessions = Long.parseLong(columns[7]);
        server.uptime = Long.parseLong(columns[8]);
        server.totalUsers = Long.parseLong(columns[9]);
        server.totalTraffic = columns[10];
        server.loggingPolicy = columns[11];
        server.operatorName = columns[12];
        server.operatorMessage = columns[13];
        server.configData = new String(Base64.decode(columns[14], Base64.DEFAULT));
        // The decoded config is split on any run of CR and LF characters, so blank lines vanish
        // and both line-ending styles work.
        columns = server.configData.split("[\\r\\n]+");
        server.port = parseRemotePort(columns);
        server.protocol = parseProtocol(columns);
        return server;
    }

    public static List<Server> fetchServers(Response response) {
        List<Server> servers = new ArrayList<>();
        InputStream stream = null;
        BufferedReader reader = null;

        try {
            stream = response.body().byteStream();
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while((line = reader.readLine()) != null) {
                if(!line.startsWith("*") && !line.startsWith("#")) {
                    try {
                        // A non-numeric number column or bad Base64 raises
                        // IllegalArgumentException, and too few columns raise an index error;
                        // either way only that line is lost.
                        servers.add(parseServer(line));
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        // a malformed line is skipped
                    }
                }
            }
        } catch (IOException e) {
            // a read error keeps the servers parsed so far
        } finally {
            // A failure while closing is ignored and does not discard the parsed list.
            try {
                if(reader != null) {
                    reader.close();
                }
                if(stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }

        return servers;
    }
}
