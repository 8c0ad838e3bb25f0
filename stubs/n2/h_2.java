package n2;

import d2.l_2;

import w1.d_2;

/**
 * Stands in for kotlinx.coroutines.internal.DispatchedContinuationKt (shortened name n2.h_2):
 * resumeCancellableWith (b) and its default-argument bridge (c). This runtime has no dispatchers
 * and no jobs, so the continuation is resumed at once on the calling thread (as under
 * Dispatchers.Unconfined) and is never cancelled, so onCancellation is never due.
 */
public final class h_2 {
    private h_2() {
    }

    public static void b(d_2 continuation, Object result, l_2 onCancellation) {
        continuation.d(result);
    }

    /** Bit 2 of the mask means onCancellation was omitted. */
    public static void c(d_2 continuation, Object result, l_2 onCancellation, int mask, Object unused) {
        if ((mask & 2) != 0) {
            onCancellation = null;
        }
        b(continuation, result, onCancellation);
    }
}
