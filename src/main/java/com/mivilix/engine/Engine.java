/*
 * Static facade over a native engine bound through go.Seq; the static block readies Seq and the
 * native side before any native call. Callers can set a Logger and ProtectController, run with a
 * path and a file descriptor, and stop later. Nested proxies wrap Go-side objects by reference
 * number.
 */
package com.mivilix.engine;

import go.Seq;

public abstract class Engine {

    static {
        // Seq.touch runs first so the Seq runtime is loaded before the native _init call.
        Seq.touch();
        _init();
    }

    private Engine() {} // Prevent construction

    private static native void _init();

    public static void touch() {}

    public static native String version();

    public static native String versionStatement();

    public static native void setAssetPath(String path);

    public static native boolean isRunning();
    public static native void setProtectController(ProtectController p);
    public static native void run(String path, int fd) throws Exception;
    public static native void stop() throws Exception;
    public static native void testConfig(String path) throws Exception;
    public static native void setLogger(Logger logger);
    
    private static final class proxyProtectController implements Seq.Proxy, ProtectController {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * trackGoRef ties this proxy to its Go reference; incRefnum adds one more reference each
         * time it is passed back.
         */
        proxyProtectController(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native boolean protectFd(int fd);
    }
    private static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLogger(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void log(String msg);
    }
}
