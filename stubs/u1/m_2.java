package u1;

/**
 * Stands in for kotlin.ResultKt (shortened name u1.m_2): createFailure (a) and
 * throwOnFailure (b).
 */
public final class m_2 {
    private m_2() {
    }

    /** The failed result holding error. */
    public static Object a(Throwable error) {
        return new l_2.b_2(error);
    }

    /** Throws the error of a failed result; does nothing for a value. */
    public static void b(Object result) {
        if (result instanceof l_2.b_2) {
            throw m_2.<RuntimeException>sneaky(((l_2.b_2) result).exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }
}
