package w1;

/**
 * Stands in for kotlin.coroutines.CoroutineContext (shortened name w1.g_2): the context a
 * continuation carries; n2.b0_2 makes it the current one of the thread running the coroutine.
 */
public interface g_2 {
}
