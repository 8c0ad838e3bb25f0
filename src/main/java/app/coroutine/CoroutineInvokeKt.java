/*
 * Runs a two-argument suspend block directly on the calling thread, passing a receiver and a
 * probed completion, and delivers the outcome to that completion. A direct result is forwarded via
 * resumeWith, a thrown error becomes a failure result, and the suspension marker leaves resumption
 * to the suspended block.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

public abstract class CoroutineInvokeKt {
   public static final void runCoroutine(Function2 block, Object receiver, Continuation completion) {
      Continuation probedCompletion = DebugProbesKt.probeCoroutineCreated(completion);

      Object result;
      try {
         CoroutineContext context = completion.getContext();
         // Installs the context's thread-bound state for the duration of the call, and the finally
         // restores it even when the block throws.
         Object previousState = ThreadContextKt.updateThreadContext(context, null);
         try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probedCompletion);
         } finally {
            ThreadContextKt.restoreThreadContext(context, previousState);
         }
      } catch (Throwable error) {
         result = ResultKt.createFailure(error);
         probedCompletion.resumeWith(result);
         return;
      }

      // Suspended: the completion is resumed later.
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         return;
      }
      probedCompletion.resumeWith(result);
   }
}
