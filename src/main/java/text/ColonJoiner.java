package text;

/**
 * Utility for joining text segments with a colon separator.
 *
 * Joins passed-in string segments with ":"
 * If only two segments, then "first:last"
 * If three segments, then "first:middle:last"
 */
public final class ColonJoiner {

    /**
     * Segments are not escaped, so ("a:b", "c") and ("a", "b:c") both give "a:b:c".
     */
    public static String joinPair(final String first, final String second) {
        return first + ":" + second;
    }

    public static String joinTriple(final String first, final String middle, final String last) {
        return first + ":" + middle + ":" + last;
    }

}
