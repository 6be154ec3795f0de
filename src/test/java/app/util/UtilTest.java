/*
 * Fixes the behaviour of ArrayUtils, StringUtils and Pair through small examples with known
 * results. It also checks that StringUtils methods fit the UnaryMapper and BinaryFunction
 * interfaces as method references.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UtilTest {

    @Test
    public void indicesWrapIntoTheirRange() {
        assertEquals(2, ArrayUtils.wrapIndexInRange(2, 3, 5));
        // Index -1 wraps to the last element.
        assertEquals("c", ArrayUtils.getWrapped(new String[]{"a", "b", "c"}, -1));
        assertEquals(3, ArrayUtils.countStepped(0, 10, 2, 3));
        assertArrayEquals(new float[]{2, 5, 8}, ArrayUtils.copyStrided(new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 2, 3), 0);
        // gather picks by index in the order given: indices 2 and 0 of {10, 20, 30} give {30, 10}.
        assertArrayEquals(new int[]{30, 10}, ArrayUtils.gather(new int[]{10, 20, 30}, new int[]{2, 0}));
        assertEquals("[2; 3]", ArrayUtils.joinRange(new int[]{1, 2, 3}, 1, 2, "; "));
        // A range reaching past the end of the array must throw, not be clipped.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayUtils.joinRange(new int[]{1}, 0, 2, ","));
    }

    /**
     * The 10 s limit fails the test if the rotate of 300 000 ints below runs too long.
     */
    @Test(timeout = 10000)
    public void rangesCopyWholeIntoTheirPlaceAndTypeAndLongArraysRotate() {
        float[] floats = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Start 2 with count 3 reads floats[2..4], which is {3, 4, 5}.
        assertArrayEquals(new float[]{3, 4, 5}, ArrayUtils.copyRange(floats, 2, 3, new float[3]), 0);
        assertArrayEquals(new int[]{2, 3}, ArrayUtils.copyRange(new int[]{1, 2, 3}, 1, 2, new int[2]));
        // A zero-length prefix into a zero-length destination gives an empty array, not an error.
        assertArrayEquals(new int[0], ArrayUtils.copyPrefix(new int[]{1, 2}, 0, new int[0]));
        assertArrayEquals(new String[]{"b", "c"}, ArrayUtils.copyRange(new String[]{"a", "b", "c"}, 1, 2, new String[2]));
        // The last argument is where writing starts in the destination, so slot 0 keeps its
        // default, 0 here and null for the strings below.
        assertArrayEquals(new float[]{0, 2, 5, 8}, ArrayUtils.copyStrided(floats, 0, 10, 2, 3, new float[4], 1), 0);
        assertArrayEquals(new int[]{0, 2, 5}, ArrayUtils.copyStrided(new int[]{1, 2, 3, 4, 5, 6}, 0, 6, 2, 3, new int[3], 1));
        assertArrayEquals(new String[]{null, "a", "c"}, ArrayUtils.copyStrided(new String[]{"a", "b", "c"}, 0, 3, 1, 2, new String[3], 1));
        String[] gathered = ArrayUtils.gather(new String[]{"a", "b"}, new int[]{1});
        String[] strided = ArrayUtils.copyStrided(new String[]{"a", "b", "c"}, 1, 2);
        // Packing three results into one array lets a single assertion check gather and the
        // two-argument string copyStrided.
        assertArrayEquals(new String[]{"b", "a", "c"}, new String[]{gathered[0], strided[0], strided[1]});
        int[] values = new int[300_000];
        values[0] = 1;
        // Rotating by 1 moves the value at index 0 to index 1.
        ArrayUtils.rotate(values, 1);
        assertEquals(1, values[1]);
    }

    @Test
    public void stringsAreCountedEditedAndCamelCased() {
        // These assignments compile only if the method references fit both functional interfaces.
        UnaryMapper<String, String> camel = StringUtils::toCamelCase;
        BinaryFunction<Integer, String, String> count = StringUtils::countOccurrences;
        assertEquals(2, (int) count.combine("aa", "aaaa"));
        // The plain count finds 2 of "aa" in "aaaa", while the expected 3 with true equals the
        // overlapping matches at positions 0, 1 and 2.
        assertEquals(3, StringUtils.countOccurrences("aa", "aaaa", true));
        assertEquals(1, StringUtils.countOccurrences("aa", "aaaa", 1, 2));
        assertEquals(2, StringUtils.countChar('b', "abcb"));
        // The whole replacement string takes the place of one character: index 1 of "abc" gives
        // "aXYc".
        assertEquals("aXYc", StringUtils.replaceCharAt(1, "XY", "abc"));
        assertEquals("ac", StringUtils.removeCharAt(1, "abc"));
        // Spaces and hyphens both split words, later words are capitalised and a trailing digit
        // stays; a leading digit, as in "1ab", is dropped.
        assertEquals("helloBigWorld2", camel.apply("hello big-world 2"));
        assertEquals("ab", camel.apply("1ab"));
    }

    @Test
    public void pairsSwapOnlyLikeTypes() {
        Pair<String, String> pair = new Pair<>("a", "b");
        // swap exchanges key and value on the same object.
        pair.swap();
        assertEquals("b", pair.getKey());
        assertEquals("a", pair.getValue());
        // Key and value of different runtime types must make swap throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Pair<Object, Object>("a", 1).swap());
    }
}
