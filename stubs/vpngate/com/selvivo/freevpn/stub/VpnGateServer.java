// Stand-in for the VPN Gate list API (GET /api/iphone/) and for the VPN servers it lists. It serves
// the made-up servers of a data file on 127.0.0.1, each config's remote pointing at a port where
// this program answers (TCP held open, UDP echoed) or, for a server that is down, a closed port.
package com.selvivo.freevpn.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Serves the data file's servers in the API's CSV form. A data line of 15 columns is a row whose
 * last column is a config template: lines split by '|' or a "\n" escape, and {port} or
 * {closed_port} for the remote port. Shorter lines are served as they are; '#' lines are notes.
 */
public class VpnGateServer {
    private static final String HEADER = "#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
            + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Path dataFile;
    private final int httpPort;
    private final List<AutoCloseable> sockets = new ArrayList<>();
    private HttpServer http;

    /** A null dataFile means stubs/vpngate/servers.csv, else servers.csv, in the working directory. */
    public VpnGateServer(Path dataFile) {
        this(dataFile, 0);
    }

    /** httpPort 0 takes a free port. */
    public VpnGateServer(Path dataFile, int httpPort) {
        Path fallback = Paths.get("stubs", "vpngate", "servers.csv");
        this.dataFile = dataFile != null ? dataFile : Files.exists(fallback) ? fallback : Paths.get("servers.csv");
        this.httpPort = httpPort;
    }

    /** Opens every server's listener, then the HTTP server. */
    public synchronized void start() throws IOException {
        StringBuilder csv = new StringBuilder("*vpn_servers\r\n").append(HEADER).append("\r\n");
        for(String line : Files.readAllLines(this.dataFile, StandardCharsets.UTF_8)) {
            String[] columns = line.split(",", 15);
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if(columns.length < 15) {
                csv.append(line).append("\r\n");
                continue;
            }
            String config = columns[14].replace("\\n", "\n").replace('|', '\n') + "\n";
            boolean tcp = config.startsWith("proto tcp") || config.contains("\nproto tcp");
            if(config.contains("{closed_port}")) {
                config = config.replace("{closed_port}", String.valueOf(closedPort()));
            }
            if(config.contains("{port}")) {
                config = config.replace("{port}", String.valueOf(tcp ? this.openTcp() : this.openUdp()));
            }
            columns[14] = Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
            csv.append(String.join(",", columns)).append("\r\n");
        }
        byte[] body = csv.append("*\r\n").toString().getBytes(StandardCharsets.UTF_8);

        this.http = HttpServer.create(new InetSocketAddress(LOOPBACK, this.httpPort), 0);
        this.http.createContext("/api/iphone/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if(exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/api/iphone/")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        this.http.start();
    }

    /** Closes the HTTP server and every listener with its connections. */
    public synchronized void stop() {
        if(this.http != null) {
            this.http.stop(0);
            this.http = null;
        }
        for(AutoCloseable socket : this.sockets) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        this.sockets.clear();
    }

    public String listUrl() {
        return "http://127.0.0.1:" + this.http.getAddress().getPort() + "/api/iphone/";
    }

    /** A TCP server: accepts connections and holds each one until its peer closes it. */
    private int openTcp() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        this.sockets.add(server);
        daemon(() -> {
            while(!server.isClosed()) {
                try {
                    // Connections are accepted and held, but nothing is ever written back, unlike
                    // a real OpenVPN server, which answers a handshake.
                    Socket client = server.accept();
                    synchronized(this) {
                        if(server.isClosed()) {
                            client.close();
                        } else {
                            this.sockets.add(client);
                        }
                    }
                    daemon(() -> {
                        // Reads and drops the input until the peer closes.
                        try (Socket held = client; InputStream in = held.getInputStream()) {
                            in.transferTo(OutputStream.nullOutputStream());
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    /** A UDP server: sends each datagram back to its sender. */
    private int openUdp() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
        this.sockets.add(socket);
        daemon(() -> {
            byte[] buffer = new byte[65535];
            while(!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Echoes each datagram unchanged, where a real OpenVPN server replies with
                    // protocol messages of its own.
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return socket.getLocalPort();
    }

    /** A port that was bound a moment ago and has no listener now: a server that is down. */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "vpngate-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** Arguments: [data file] [HTTP port]. Prints the list URL, then serves until killed. */
    public static void main(String[] args) throws Exception {
        VpnGateServer server = new VpnGateServer(args.length > 0 ? Paths.get(args[0]) : null,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println(server.listUrl());
        Thread.currentThread().join();
    }
}
