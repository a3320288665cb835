/*
 * True for null or zero-length text; blank text counts as non-empty.
 */
package at.obvenor.util2;

public class EmptyChecks {
    public static boolean isEmpty(String text) {
        return text==null || text.equals("");
    }
}
