/*
 * Stand-in for gomobile's go.Seq runtime, which ships with the Go engine's native library and
 * can't be had here. It holds only what com.mivilix.engine.Engine calls: touch, and the reference
 * counts that proxies of Go-side objects keep by reference number.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    /** Loads the runtime; the stand-in has nothing native to load. */
    public static void touch() {}

    /** Starts tracking a Go-side object that a Java proxy now refers to. */
    public static synchronized void trackGoRef(int refnum, GoObject obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Adds one reference each time a proxy is handed back to Go. */
    public static synchronized void incGoRef(int refnum, GoObject obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public interface GoObject {}

    public interface Proxy extends GoObject {
        int incRefnum();
    }
}
