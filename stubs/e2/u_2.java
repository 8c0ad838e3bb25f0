package e2;

import d2.l_2;
import d2.p_2;

/**
 * Stands in for kotlin.jvm.internal.TypeIntrinsics (shortened name e2.u_2):
 * beforeCheckcastToFunctionOfArity.
 */
public class u_2 {
    /** Returns obj when it is null or a function of the given arity, else throws ClassCastException. */
    public static Object a(Object obj, int arity) {
        if (obj != null && !(arity == 1 ? obj instanceof l_2 : arity == 2 && obj instanceof p_2)) {
            throw new ClassCastException(obj.getClass().getName() + " cannot be cast to kotlin.jvm.functions.Function" + arity);
        }
        return obj;
    }
}
