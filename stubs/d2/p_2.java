package d2;

/**
 * Stands in for kotlin.jvm.functions.Function2 (shortened name d2.p_2): a function of two
 * arguments; a suspend block takes (receiver, continuation) and returns its value or the
 * suspended marker x1.b_2.c().
 */
public interface p_2 {
    Object g(Object p1, Object p2);
}
