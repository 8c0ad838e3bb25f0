package w1;

/**
 * Stands in for kotlin.coroutines.Continuation (shortened name w1.d_2): getContext() and
 * resumeWith (d), which takes a result as made by u1.l_2.a (a value, or u1.m_2.a(error)).
 */
public interface d_2 {
    g_2 getContext();

    void d(Object result);
}
