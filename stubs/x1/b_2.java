package x1;

import d2.p_2;

import u1.l_2;
import u1.m_2;

import w1.d_2;
import w1.g_2;

/**
 * Stands in for kotlin.coroutines.intrinsics.IntrinsicsKt (shortened name x1.b_2):
 * createCoroutineUnintercepted (a), intercepted (b) and COROUTINE_SUSPENDED (c).
 */
public final class b_2 {
    private static final Object COROUTINE_SUSPENDED = new Object() {
        @Override
        public String toString() {
            return "COROUTINE_SUSPENDED";
        }
    };

    private b_2() {
    }

    /** The marker a suspend block returns when it will resume its continuation later. */
    public static Object c() {
        return COROUTINE_SUSPENDED;
    }

    /** A coroutine that runs block(receiver, itself) when first resumed and reports to completion. */
    public static d_2 a(p_2 block, Object receiver, d_2 completion) {
        if (block == null) {
            throw new NullPointerException("block");
        }
        return new BlockCoroutine(block, receiver, completion);
    }

    /** No continuation interceptor exists here: the continuation itself is returned. */
    public static d_2 b(d_2 continuation) {
        return continuation;
    }

    /**
     * Like Kotlin's coroutine made from a suspend function: the first resume starts the block with
     * this coroutine as its continuation; a value, a failure, or a later resume from a suspended
     * block is passed to the completion once; a further resume throws.
     */
    private static final class BlockCoroutine implements d_2 {
        private final p_2 block;
        private final Object receiver;
        private final d_2 completion;
        private int label;

        BlockCoroutine(p_2 block, Object receiver, d_2 completion) {
            this.block = block;
            this.receiver = receiver;
            this.completion = completion;
        }

        @Override
        public g_2 getContext() {
            return completion.getContext();
        }

        @Override
        public void d(Object result) {
            boolean start;
            synchronized (this) {
                if (label > 1) {
                    throw new IllegalStateException("This coroutine had already completed");
                }
                start = label == 0;
                label = start ? 1 : 2;
            }
            Object outcome;
            try {
                m_2.b(result);
                outcome = start ? block.g(receiver, this) : result;
                if (outcome == COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable error) {
                outcome = m_2.a(error);
            }
            if (start) {
                synchronized (this) {
                    if (label > 1) {
                        throw new IllegalStateException("Already resumed, but the block returned " + outcome);
                    }
                    label = 2;
                }
            }
            completion.d(l_2.a(outcome));
        }
    }
}
