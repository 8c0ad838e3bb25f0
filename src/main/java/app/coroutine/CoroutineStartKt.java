/*
 * Starts suspend blocks or existing continuations through the context's interceptor, resuming them
 * with Unit as their first step. Any throwable raised while creating, intercepting or dispatching
 * is first reported to the completion as a failure and then rethrown to the caller.
 */
package app.coroutine;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public abstract class CoroutineStartKt {
   /**
    * Passes the error to completion.resumeWith, then rethrows it unchanged; never returns normally.
    */
   private static final void resumeWithException(Continuation completion, Throwable error) {
      completion.resumeWith(ResultKt.createFailure(error));
      throw sneakyThrow(error);
   }

   public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
      try {
         // Builds a fresh continuation for the block bound to completion, then lets the context's
         // interceptor wrap it for dispatching.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
         // Resumes with Unit under cancellation rules; onCancellation may be null, as the default
         // bridge and the unintercepted variant pass it.
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable error) {
         resumeWithException(completion, error);
      }
   }

   // Default-argument bridge: bit 4 of the mask means the callback was omitted.
   public static void startCoroutine$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
      // Example: mask 6 (binary 110) contains 4, so the passed callback is replaced by null, while
      // mask 3 does not, so the given callback is kept.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutine(block, receiver, completion, onCancellation);
   }

   public static final void startCoroutineUnintercepted(Continuation continuation, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable error) {
         resumeWithException(completion, error);
      }
   }

   // Rethrows any throwable without declaring it as checked.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception escape without a throws clause, so the
      // caller's throw never actually returns a value.
      throw (T) thrown;
   }
}
