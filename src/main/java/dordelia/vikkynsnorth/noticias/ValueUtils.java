/*
 * Parses text to a long, with 0 as the answer for anything that is not a number.
 */
package dordelia.vikkynsnorth.noticias;

public class ValueUtils {

    /** The decimal value of the text; 0 for null, "", "NAO" or any other text that is no number. */
    public static long toLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed, so " 3 " gives 3, while "3.0" gives 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
