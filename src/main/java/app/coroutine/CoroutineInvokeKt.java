package app.coroutine;

import d2.p_2;

import e2.u_2;

import n2.b0_2;

import u1.l_2;
import u1.m_2;

import w1.d_2;

import x1.b_2;

import y1.g_2;

public abstract class CoroutineInvokeKt {
   public static final void runCoroutine(p_2 block, Object receiver, d_2 completion) {
      // Both the error and the final result go to probedCompletion, not to the raw completion.
      d_2 probedCompletion = g_2.a(completion);

      Object result;
      try {
         w1.g_2 context = completion.getContext();
         Object previousState = b0_2.c(context, null);
         try {
            result = ((p_2) u_2.a(block, 2)).g(receiver, probedCompletion);
         } finally {
            // Restores the previous state even when the block throws.
            b0_2.a(context, previousState);
         }
      } catch (Throwable error) {
         l_2.a_2 resultCompanion = l_2.a;
         result = m_2.a(error);
         probedCompletion.d(l_2.a(result));
         // The error is reported once and not rethrown.
         return;
      }

      // Suspended: the completion is resumed later.
      if (result == b_2.c()) {
         return;
      }
      probedCompletion.d(l_2.a(result));
   }
}
