/*
 * Checks CoroutineInvokeKt.runCoroutine and CoroutineStartKt.startCoroutine against three kinds of
 * block: one that returns a value, one that throws and one that suspends. Each run reports to a
 * Completion that records every result it gets, so a test can count deliveries and inspect them. A
 * thread-local context element shows whether the block ran inside the completion's context. It
 * also shows whether that context was left again afterwards.
 */
package app.coroutine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.ThreadContextElementKt;

public class CoroutineCallsTest {

    /** Holds "running" while a coroutine runs in the completion's context. */
    private static final ThreadLocal<String> STATE = new ThreadLocal<>();

    /** A completion that records every result it gets. */
    static class Completion implements Continuation<Object> {
        final List<Object> results = new ArrayList<>();
        /**
         * The element sets STATE on entering the context and restores the previous value on
         * leaving, which the assertNull checks after each run depend on.
         */
        final CoroutineContext context = ThreadContextElementKt.asContextElement(STATE, "running");
        public CoroutineContext getContext() { return context; }
        public void resumeWith(Object result) { results.add(result); }
    }

    /**
     * One shared instance, so assertSame can prove the very exception thrown is the one delivered.
     */
    private static final IllegalStateException BOOM = new IllegalStateException("boom");

    /**
     * Results arrive as raw Kotlin Result values: throwOnFailure throws the wrapped exception for
     * a failure and returns for a success. The AssertionError from fail is caught too, but differs
     * from error, so assertSame still fails the test.
     */
    private static void assertFailedOnce(Completion c, Throwable error) {
        assertEquals(1, c.results.size());
        try {
            ResultKt.throwOnFailure(c.results.get(0));
            fail("the result must be a failure");
        } catch (Throwable thrown) {
            assertSame(error, thrown);
        }
    }

    @Test
    public void runCoroutineReportsOnceInTheCompletionsContext() {
        Completion done = new Completion();
        // The block gets the receiver r and the continuation k; returning "a!" directly must
        // deliver exactly that one result.
        CoroutineInvokeKt.runCoroutine((r, k) -> { assertEquals("running", STATE.get()); return r + "!"; }, "a", done);
        assertEquals(Collections.singletonList("a!"), done.results);
        assertNull(STATE.get());

        Completion failed = new Completion();
        // The thrown exception must reach the completion as a failure result instead of escaping
        // the call.
        CoroutineInvokeKt.runCoroutine((r, k) -> { throw BOOM; }, null, failed);
        assertFailedOnce(failed, BOOM);
        assertNull(STATE.get());

        Completion later = new Completion();
        // Returning COROUTINE_SUSPENDED means the block will resume later, so no result may be
        // delivered yet.
        CoroutineInvokeKt.runCoroutine((r, k) -> IntrinsicsKt.getCOROUTINE_SUSPENDED(), null, later);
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
        Continuation[] saved = new Continuation[1];
        // The block keeps the continuation it was given and suspends; resuming that continuation
        // with "later" must pass the value on to the completion once.
        CoroutineStartKt.startCoroutine((r, k) -> { saved[0] = (Continuation) k; return IntrinsicsKt.getCOROUTINE_SUSPENDED(); }, null, later, null);
        assertTrue(later.results.isEmpty());
        saved[0].resumeWith("later");
        assertEquals(Collections.singletonList("later"), later.results);

        Completion notStarted = new Completion();
        try {
            // A null block fails while starting: the test expects the NullPointerException both
            // rethrown and delivered once as the failure result.
            CoroutineStartKt.startCoroutine(null, null, notStarted, null);
            fail("a failure while starting must be rethrown");
        } catch (NullPointerException e) {
            assertFailedOnce(notStarted, e);
        }
    }
}
