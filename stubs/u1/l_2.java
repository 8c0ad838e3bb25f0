package u1;

/**
 * Stands in for kotlin.Result (shortened name u1.l_2). As in Kotlin, a result is the value itself
 * when it succeeded and a b_2 (Result.Failure) holding the error when it failed; a is the
 * companion, a(value) the constructor.
 */
public final class l_2 {
    public static final a_2 a = new a_2();

    private l_2() {
    }

    /** Result.constructor-impl: a result is its value (or a b_2 failure) unchanged. */
    public static Object a(Object value) {
        return value;
    }

    /** Stands in for Result.Companion. */
    public static final class a_2 {
        a_2() {
        }
    }

    /** Stands in for Result.Failure: the failed result, holding its error. */
    public static final class b_2 {
        public final Throwable exception;

        b_2(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "Failure(" + exception + ")";
        }
    }
}
