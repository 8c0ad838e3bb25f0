package utils;

/**
 * Tells whether a text is a whole number, as POI categories that hold a type id are.
 */
public final class NumberCheck {

    private NumberCheck() {}

    /** True for an optional minus sign followed by one or more digits, e.g. "12" or "-3". */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }
}
