/*
 * Builds a random string by drawing each character uniformly from 62 letters and digits with
 * SecureRandom.
 */
package helpers;

import java.security.SecureRandom;

/**
 * Random text of letters and digits, of the given length.
 */
public class RandomString {

    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();

    /**
     * Overwritten on each generate and copied into a new String, so earlier results stay
     * unchanged.
     */
    private final char[] buffer;

    public RandomString(int length) {
        buffer = new char[length];
    }

    public String generate() {
        for (int i = 0; i < buffer.length; i++) {
            // nextInt(62) picks each index independently.
            buffer[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        }
        return new String(buffer);
    }
}
