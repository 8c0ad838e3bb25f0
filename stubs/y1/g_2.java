package y1;

import w1.d_2;

/**
 * Stands in for kotlin.coroutines.jvm.internal.DebugProbesKt (shortened name y1.g_2):
 * probeCoroutineCreated. No debug agent is installed, so, as in Kotlin, the completion comes back
 * unchanged.
 */
public final class g_2 {
    private g_2() {
    }

    public static d_2 a(d_2 completion) {
        return completion;
    }
}
