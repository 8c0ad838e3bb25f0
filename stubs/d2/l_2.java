package d2;

/**
 * Stands in for kotlin.jvm.functions.Function1 (shortened name d2.l_2): a function of one
 * argument, here the onCancellation callback of a cancellable resume.
 */
public interface l_2 {
    Object f(Object p1);
}
