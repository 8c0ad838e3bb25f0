package n2;

import w1.g_2;

/**
 * Stands in for kotlinx.coroutines.internal.ThreadContextKt (shortened name n2.b0_2):
 * updateThreadContext (c) makes a context the current one of this thread and returns the one it
 * replaces; restoreThreadContext (a) puts that one back; b reads the current one.
 */
public final class b0_2 {
    private static final ThreadLocal<g_2> CURRENT = new ThreadLocal<>();

    private b0_2() {
    }

    public static Object c(g_2 context, Object countOrElement) {
        g_2 previous = CURRENT.get();
        CURRENT.set(context);
        return previous;
    }

    public static void a(g_2 context, Object oldState) {
        CURRENT.set((g_2) oldState);
    }

    /** The context of the coroutine running on this thread, or null. */
    public static g_2 b() {
        return CURRENT.get();
    }
}
