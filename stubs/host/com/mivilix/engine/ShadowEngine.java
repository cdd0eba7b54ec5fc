/*
 * Stand-in for the Go engine behind Engine, whose native library can't be had here: a Robolectric
 * shadow, registered in robolectric.properties, that tests and the start command share. It checks
 * a config file as the engine would (a tun inbound and at least one outbound), runs on the
 * descriptor it is given, logs through the Logger, and asks the ProtectController to protect one
 * socket it opens.
 */
package com.mivilix.engine;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
    public static volatile String assetPath;
    public static volatile String runConfig;
    public static volatile int runFd = -1;
    private static volatile boolean running;
    private static volatile Logger logger;
    private static volatile ProtectController protectController;
    private static DatagramSocket socket;

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String version() {
        return "engine-stand-in";
    }

    @Implementation
    protected static void setAssetPath(String path) {
        assetPath = path;
    }

    @Implementation
    protected static boolean isRunning() {
        return running;
    }

    @Implementation
    protected static void setProtectController(ProtectController p) {
        protectController = p;
    }

    @Implementation
    protected static void setLogger(Logger l) {
        logger = l;
    }

    @Implementation
    protected static void testConfig(String path) throws Exception {
        check(path);
    }

    @Implementation
    protected static synchronized void run(String path, int fd) throws Exception {
        String config = check(path);
        if (running) throw new IllegalStateException("engine already running");
        runConfig = config;
        runFd = fd;
        running = true;
        log("engine running on fd " + fd);
        Set<String> sockets = sockets();
        socket = new DatagramSocket();
        Set<String> opened = sockets();
        opened.removeAll(sockets);
        int socketFd = opened.isEmpty() ? -1 : Integer.parseInt(opened.iterator().next());
        log("protect fd " + socketFd + ": " + (protectController != null && protectController.protectFd(socketFd)));
    }

    @Implementation
    protected static synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
        running = false;
        log("engine stopped");
    }

    /** A new app process has a stopped engine. */
    public static void reset() {
        stop();
        assetPath = null;
        runConfig = null;
        runFd = -1;
        logger = null;
        protectController = null;
    }

    private static String check(String path) throws Exception {
        String text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        JSONObject config = new JSONObject(text);
        JSONArray inbounds = config.optJSONArray("inbounds");
        boolean tun = false;
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            tun |= "tun".equalsIgnoreCase(inbounds.optJSONObject(i) == null ? null : inbounds.optJSONObject(i).optString("protocol"));
        }
        if (!tun) throw new Exception("config has no tun inbound");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbounds");
        return text;
    }

    /** This process's socket descriptors, read from /proc. */
    private static Set<String> sockets() {
        Set<String> sockets = new HashSet<>();
        for (String fd : new File("/proc/self/fd").list()) {
            try {
                if (Files.readSymbolicLink(Path.of("/proc/self/fd", fd)).toString().startsWith("socket:")) sockets.add(fd);
            } catch (Exception ignored) {
                // The descriptor closed while it was listed.
            }
        }
        return sockets;
    }

    private static void log(String message) {
        if (logger != null) logger.log(message);
    }
}
