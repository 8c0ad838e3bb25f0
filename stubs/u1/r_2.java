package u1;

/**
 * Stands in for kotlin.Unit (shortened name u1.r_2): the one value a is the "no value" result.
 */
public final class r_2 {
    public static final r_2 a = new r_2();

    private r_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
