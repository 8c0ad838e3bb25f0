package app.coroutine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import n2.b0_2;
import u1.l_2;
import w1.d_2;
import w1.g_2;
import x1.b_2;

public class CoroutineCallsTest {

    /** A completion that records every result it gets. */
    static class Completion implements d_2 {
        final List<Object> results = new ArrayList<>();
        final g_2 context = new g_2() {};
        public g_2 getContext() { return context; }
        public void d(Object result) { results.add(result); }
    }

    private static final IllegalStateException BOOM = new IllegalStateException("boom");

    private static void assertFailedOnce(Completion c, Throwable error) {
        assertEquals(1, c.results.size());
        assertSame(error, ((l_2.b_2) c.results.get(0)).exception);
    }

    @Test
    public void runCoroutineReportsOnceInTheCompletionsContext() {
        Completion done = new Completion();
        CoroutineInvokeKt.runCoroutine((r, k) -> { assertSame(done.context, b0_2.b()); return r + "!"; }, "a", done);
        assertEquals(Collections.singletonList("a!"), done.results);
        assertNull(b0_2.b());

        Completion failed = new Completion();
        CoroutineInvokeKt.runCoroutine((r, k) -> { throw BOOM; }, null, failed);
        assertFailedOnce(failed, BOOM);
        assertNull(b0_2.b());

        Completion later = new Completion();
        CoroutineInvokeKt.runCoroutine((r, k) -> b_2.c(), null, later);
        assertTrue(later.results.isEmpty());
    }

    @Test
    public void startCoroutineReportsOnceAndRethrowsAFailureWhileStarting() {
        Completion done = new Completion();
        CoroutineStartKt.startCoroutine((r, k) -> r + "!", "a", done, null);
        assertEquals(Collections.singletonList("a!"), done.results);

        Completion failed = new Completion();
        CoroutineStartKt.startCoroutine((r, k) -> { throw BOOM; }, null, failed, null);
        assertFailedOnce(failed, BOOM);

        Completion later = new Completion();
        d_2[] saved = new d_2[1];
        CoroutineStartKt.startCoroutine((r, k) -> { saved[0] = (d_2) k; return b_2.c(); }, null, later, null);
        assertTrue(later.results.isEmpty());
        saved[0].d(l_2.a("later"));
        assertEquals(Collections.singletonList("later"), later.results);

        Completion notStarted = new Completion();
        try {
            CoroutineStartKt.startCoroutine(null, null, notStarted, null);
            fail("a failure while starting must be rethrown");
        } catch (NullPointerException e) {
            assertFailedOnce(notStarted, e);
        }
    }
}
