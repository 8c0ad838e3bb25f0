package app.coroutine;

import d2.p_2;

import n2.h_2;

import u1.l_2;
import u1.m_2;
import u1.r_2;

import w1.d_2;

import x1.b_2;

public abstract class CoroutineStartKt {
   /**
    * Passes the error to completion.d, then rethrows it unchanged; never returns normally.
    */
   private static final void resumeWithException(d_2 completion, Throwable error) {
      l_2.a_2 resultCompanion = l_2.a;
      completion.d(l_2.a(m_2.a(error)));
      throw sneakyThrow(error);
   }

   public static final void startCoroutine(p_2 block, Object receiver, d_2 completion, d2.l_2 onCancellation) {
      try {
         d_2 intercepted = b_2.b(b_2.a(block, receiver, completion));
         l_2.a_2 resultCompanion = l_2.a;
         // onCancellation may be null; startCoroutine$default passes null when it is omitted.
         h_2.b(intercepted, l_2.a(r_2.a), onCancellation);
      } catch (Throwable error) {
         // A failure while creating or starting the block reaches completion and is then rethrown.
         resumeWithException(completion, error);
      }
   }

   // Default-argument bridge: bit 4 of the mask means the callback was omitted.
   public static void startCoroutine$default(p_2 block, Object receiver, d_2 completion, d2.l_2 onCancellation, int mask, Object unused) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutine(block, receiver, completion, onCancellation);
   }

   /**
    * Like startCoroutine, but takes a built continuation and no cancellation callback.
    */
   public static final void startCoroutineUnintercepted(d_2 continuation, d_2 completion) {
      try {
         d_2 intercepted = b_2.b(continuation);
         l_2.a_2 resultCompanion = l_2.a;
         h_2.c(intercepted, l_2.a(r_2.a), null, 2, null);
      } catch (Throwable error) {
         resumeWithException(completion, error);
      }
   }

   // Rethrows any throwable without declaring it as checked.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
