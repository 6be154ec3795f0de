/*
 * Static helpers for float, int and generic arrays: wrapped indexing, bracketed joining, range
 * checks, strided copies, index gathers, in-place rotation and shuffling, membership tests and
 * boxing. Most public methods are thin overloads that fill in defaults and pass on to one
 * full-parameter worker per element type, such as joinRange, copyStrided, gatherInto, rotateRange
 * and shuffleRange. The entry points validate their ranges with the matching checkRange before
 * they touch elements. The strided copies size and bound their loops with countStepped, so the two
 * must keep walking the same index sequence. The class has no fields; each call works only on the
 * arrays passed in.
 */
package app.util;

import app.util.math.MathUtils;

import java.lang.reflect.Array;

public class ArrayUtils {
//region misc utils
  public static int wrapIndex(int arrayLength, int index) {
    // Wraps into the range that starts at 0 and spans arrayLength, which is the span the
    // getWrapped overloads read from.
    return wrapIndexInRange(0, arrayLength, index);
  }

  public static int wrapIndexInRange(int start, int length, int index) {
    // Passes the range to MathUtils.wrap as the pair start and start + length; rotateRange relies
    // on this to fold i - shift back into the range being rotated.
    return MathUtils.wrap(index, start, start + length, false, true);
  }

  public static int getWrapped(int[] values, int index) {
    // An empty array has no valid index, so this read throws whatever wrap returns.
    return values[wrapIndex(values.length, index)];
  }

  public static <T> T getWrapped(T[] values, int index) {
    return values[wrapIndex(values.length, index)];
  }

  public static float getWrapped(float[] values, int index) {
    return values[wrapIndex(values.length, index)];
  }

  public static int countStepped(int start, int length, int offset, int increment) {
    int count = 0;

    // Walks the same index sequence as the strided copy loops, starting at offset - 1 and stepping
    // by increment, and counts only indices at or above start. For start 5, length 5, offset 1 and
    // increment 2 it visits 0, 2, 4, 6, 8 and counts 6 and 8, giving 2. The loop ends only when
    // increment is positive.
    for (int i = offset - 1; i < (start + length); i += increment)
      if (i >= start) count++;

    return count;
  }
//endregion

//region join

  public static String joinRange(float[] array, int offset, int length, String separator) {
    // A null array yields the text null before any range check, which is why the single-array join
    // overloads can pass -1 as the length for null.
    if (array == null) return "null";
    checkRange(array, offset, length);
    // An empty array returns early; a zero length over a non-empty array also gives [] because the
    // loop appends nothing.
    if (array.length == 0) return "[]";

    // The capacity is only a starting size for the builder; the text comes out the same whether
    // the guess is too small or too large.
    StringBuilder sb = new StringBuilder(2 + (array.length - 1) * separator.length());
    sb.append('[');
    for (int i = offset; i < offset + length; i++) {
      sb.append(array[i]);
      // The separator goes only between elements, so offset 1 and length 2 over 1, 2, 3 with a
      // comma-space separator produces [2.0, 3.0].
      if ((i + 1) < (offset + length)) sb.append(separator);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String join(float[] array, String separator) {
    // The -1 length never reaches checkRange, because joinRange returns before the check when the
    // array is null.
    return joinRange(array, 0, array != null ? array.length : -1, separator);
  }

  public static String joinCommas(float[] array) {
    return joinRangeCommas(array, 0, array != null ? array.length : -1);
  }

  public static String joinRangeCommas(float[] array, int offset, int length) {
    return joinRange(array, offset, length, ", ");
  }

  /**
   * Same steps as the float overload, with elements written as decimal integers: offset 0 and
   * length 3 over 4, 5, 6 with a dash separator gives [4-5-6].
   */
  public static String joinRange(int[] array, int offset, int length, String separator) {
    if (array == null) return "null";
    checkRange(array, offset, length);
    if (array.length == 0) return "[]";

    StringBuilder sb = new StringBuilder(2 + (array.length - 1) * separator.length());
    sb.append('[');
    for (int i = offset; i < offset + length; i++) {
      sb.append(array[i]);
      if ((i + 1) < (offset + length)) sb.append(separator);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String join(int[] array, String separator) {
    return joinRange(array, 0, array != null ? array.length : -1, separator);
  }

  public static String joinCommas(int[] array) {
    return joinRangeCommas(array, 0, array != null ? array.length : -1);
  }

  public static String joinRangeCommas(int[] array, int offset, int length) {
    return joinRange(array, offset, length, ", ");
  }

  public static String joinRange(Object[] array, int offset, int length, String separator) {
    if (array == null) return "null";
    checkRange(array, offset, length);
    if (array.length == 0) return "[]";

    StringBuilder sb = new StringBuilder(2 + (array.length - 1) * separator.length());
    sb.append('[');
    for (int i = offset; i < offset + length; i++) {
      // String.valueOf turns null entries into the text null instead of throwing.
      sb.append(String.valueOf(array[i]));
      if ((i + 1) < (offset + length)) sb.append(separator);
    }
    sb.append(']');
    return sb.toString();
  }

  public static String join(Object[] array, String separator) {
    return joinRange(array, 0, array != null ? array.length : -1, separator);
  }

  public static String joinCommas(Object[] array) {
    return joinRangeCommas(array, 0, array != null ? array.length : -1);
  }

  public static String joinRangeCommas(Object[] array, int offset, int length) {
    return joinRange(array, offset, length, ", ");
  }

//endregion

//region copies, gathers & misc

  public static void checkRange(float[] array, int offset, int length) {
    // Of the three checkRange overloads, only this float one reports a null array with
    // NullPointerException; the int and Object ones throw IllegalArgumentException.
    if (array == null) throw new NullPointerException("array is null");
    if (offset < 0) throw new ArrayIndexOutOfBoundsException("negative offset: " + offset);
    if (length < 0) throw new ArrayIndexOutOfBoundsException("negative length: " + length);
    // offset + length may equal array.length because the range excludes its end. The exception
    // carries that end value, so offset 3 and length 4 on a six-element array reports 7.
    if ((offset + length) > array.length) throw new ArrayIndexOutOfBoundsException((offset + length));
  }

  /**
   * The same length must fit in both arrays, starting at offset in the first and at otherOffset in
   * the second.
   */
  public static void checkRanges(float[] array, int offset, int length, float[] other, int otherOffset) {
    checkRange(array, offset, length);
    checkRange(other, otherOffset, length);
  }

  public static float[] copyPrefix(float[] original, int prefixLength, float[] into) {
    // Copies the first prefixLength elements to the start of into. into must already exist and
    // have at least prefixLength slots.
    return copyRange(original, 0, prefixLength, into);
  }

  public static float[] copyRange(float[] original, int offset, int length, float[] into) {
    // Hands on to a strided copy whose own offset and increment are both 1. Reading starts at
    // index 0 and keeps every element at or after the given offset, so exactly length elements are
    // written from into[0]; offset 2 and length 3 copies indices 2, 3 and 4. The loop still steps
    // through each skipped index below offset one at a time.
    return copyStrided(original, offset, length, 1, 1, into);
  }

  public static float[] copyStridedPrefix(float[] original, int prefixLength) {
    return copyStrided(original, 0, prefixLength);
  }

  public static float[] copyStrided(float[] original, int offset, int increment) {
    // Covers the whole array with originalOffset 0, so only the offset and increment arguments
    // decide which elements are picked.
    return copyStrided(original, 0, original.length, offset, increment);
  }

  public static float[] copyStrided(float[] original, int originalOffset, int length, int offset, int increment) {
    // Allocates a destination of exactly countStepped elements, so the copy fills it completely
    // from index 0.
    return copyStrided(original, originalOffset, length, offset, increment, new float[countStepped(originalOffset, length, offset, increment)], 0);
  }

  public static float[] copyStrided(float[] original, int originalOffset, int length, int offset, int increment, float[] into) {
    // Writes from index 0 of the given destination, which must have room for countStepped
    // elements.
    return copyStrided(original, originalOffset, length, offset, increment, into, 0);
  }

  public static float[] copyStrided(float[] original, int originalOffset, int length, int offset, int increment, float[] into, int intoOffset) {
    // The values start at index offset - 1 and advance by increment, as in countStepped. For
    // example, offset 2 and increment 3 over 10 elements reads indices 1, 4, 7.
    int intoLength = countStepped(originalOffset, length, offset, increment);

    // Because the destination is checked first, an undersized into throws before any element is
    // written.
    checkRange(into, intoOffset, intoLength);

    // i advances only when an element is copied, and the loop stops once intoLength values are
    // written, so o never reaches originalOffset + length. The source is not range-checked here,
    // so originalOffset + length must not exceed original.length.
    for (int i = intoOffset, o = offset - 1; i < (intoOffset + intoLength); o += increment) {
      // Indices below originalOffset are skipped without a write. This includes -1 when offset is
      // 0.
      if (o < originalOffset) continue;
      into[i++] = original[o];
    }

    return into;
  }

  public static float[] gather(float[] original, int[] indices) {
    // A null destination makes gatherInto allocate one sized to indices.length.
    return gather(original, indices, null);
  }

  public static float[] gather(float[] original, int[] indices, float[] into) {
    return gather(original, indices, into, 0);
  }

  public static float[] gather(float[] original, int[] indices, float[] into, int intoOffset) {
    // Uses every index; a null indices array fails at indices.length before any range check.
    return gatherInto(original, indices, 0, indices.length, into, intoOffset);
  }

  public static float[] gatherInto(float[] original, int[] indices, int indicesOffset, int indicesLength, float[] into, int intoOffset) {
    // Only the indices range and the destination range are checked. Each index value is used
    // directly on original, so an out-of-bounds index throws after the earlier elements have
    // already been written.
    checkRange(indices, indicesOffset, indicesLength);
    // Without a destination, the new array has intoOffset + indicesLength slots, so its first
    // intoOffset slots keep the default 0.
    if (into != null) checkRange(into, intoOffset, indicesLength);
    else into = new float[intoOffset + indicesLength];

    for (int i = indicesOffset; i < (indicesOffset + indicesLength); i++) {
      // Duplicate indices are allowed and repeat values: original 10, 20, 30 with indices 2, 0, 2
      // gathers 30, 10, 30.
      into[intoOffset++] = original[indices[i]];
    }

    return into;
  }

  public static void checkRange(int[] array, int offset, int length) {
    // Same bounds rules as the float overload; only the null case differs, as noted there.
    if (array == null) throw new IllegalArgumentException("array is null");
    if (offset < 0) throw new ArrayIndexOutOfBoundsException("negative offset: " + offset);
    if (length < 0) throw new ArrayIndexOutOfBoundsException("negative length: " + length);
    if ((offset + length) > array.length) throw new ArrayIndexOutOfBoundsException((offset + length));
  }

  public static void checkRanges(int[] array, int offset, int length, int[] other, int otherOffset) {
    checkRange(array, offset, length);
    checkRange(other, otherOffset, length);
  }

  public static int[] copyPrefix(int[] original, int prefixLength, int[] into) {
    return copyRange(original, 0, prefixLength, into);
  }

  public static int[] copyRange(int[] original, int offset, int length, int[] into) {
    return copyStrided(original, offset, length, 1, 1, into);
  }

  public static int[] gather(int[] original, int[] indices) {
    return gather(original, indices, null);
  }

  public static int[] gather(int[] original, int[] indices, int[] into) {
    return gather(original, indices, into, 0);
  }

  public static int[] gather(int[] original, int[] indices, int[] into, int intoOffset) {
    return gatherInto(original, indices, 0, indices.length, into, intoOffset);
  }

  public static int[] gatherInto(int[] original, int[] indices, int indicesOffset, int indicesLength, int[] into, int intoOffset) {
    checkRange(indices, indicesOffset, indicesLength);
    // Same checks and allocation rule as the float gatherInto, with 0 as the default in unfilled
    // slots.
    if (into != null) checkRange(into, intoOffset, indicesLength);
    else into = new int[intoOffset + indicesLength];

    for (int i = indicesOffset; i < (indicesOffset + indicesLength); i++) {
      into[intoOffset++] = original[indices[i]];
    }

    return into;
  }

  public static int[] copyStridedPrefix(int[] original, int prefixLength) {
    return copyStrided(original, 0, prefixLength);
  }

  public static int[] copyStrided(int[] original, int offset, int increment) {
    return copyStrided(original, 0, original.length, offset, increment);
  }

  public static int[] copyStrided(int[] original, int originalOffset, int length, int offset, int increment) {
    return copyStrided(original, originalOffset, length, offset, increment, new int[countStepped(originalOffset, length, offset, increment)], 0);
  }

  public static int[] copyStrided(int[] original, int originalOffset, int length, int offset, int increment, int[] into) {
    return copyStrided(original, originalOffset, length, offset, increment, into, 0);
  }

  public static int[] copyStrided(int[] original, int originalOffset, int length, int offset, int increment, int[] into, int intoOffset) {
    int intoLength = countStepped(originalOffset, length, offset, increment);

    checkRange(into, intoOffset, intoLength);

    for (int i = intoOffset, o = offset - 1; i < (intoOffset + intoLength); o += increment) {
      if (o < originalOffset) continue;
      into[i++] = original[o];
    }

    return into;
  }

  public static void checkRange(Object[] array, int offset, int length) {
    if (array == null) throw new IllegalArgumentException("array is null");
    if (offset < 0) throw new ArrayIndexOutOfBoundsException("negative offset: " + offset);
    if (length < 0) throw new ArrayIndexOutOfBoundsException("negative length: " + length);
    if ((offset + length) > array.length) throw new ArrayIndexOutOfBoundsException((offset + length));
  }

  public static void checkRanges(Object[] array, int offset, int length, Object[] other, int otherOffset) {
    checkRange(array, offset, length);
    checkRange(other, otherOffset, length);
  }

  public static <T> T[] copyPrefix(T[] original, int prefixLength, T[] into) {
    return copyRange(original, 0, prefixLength, into);
  }

  public static <T> T[] copyRange(T[] original, int offset, int length, T[] into) {
    return copyStrided(original, offset, length, 1, 1, into);
  }

  public static <T> T[] gather(T[] original, int[] indices) {
    return gather(original, indices, null);
  }

  public static <T> T[] gather(T[] original, int[] indices, T[] into) {
    return gather(original, indices, into, 0);
  }

  public static <T> T[] gather(T[] original, int[] indices, T[] into, int intoOffset) {
    return gatherInto(original, indices, 0, indices.length, into, intoOffset);
  }

  public static <T> T[] gatherInto(T[] original, int[] indices, int indicesOffset, int indicesLength, T[] into, int intoOffset) {
    checkRange(indices, indicesOffset, indicesLength);
    // A missing destination is created by reflection with original's runtime component type, so
    // gathering from a String[] yields a String[] and the unchecked cast holds; unfilled leading
    // slots are null.
    if (into != null) checkRange(into, intoOffset, indicesLength);
    else into = (T[]) Array.newInstance(original.getClass().getComponentType(), intoOffset + indicesLength);

    for (int i = indicesOffset; i < (indicesOffset + indicesLength); i++) {
      into[intoOffset++] = original[indices[i]];
    }

    return into;
  }

  public static <T> T[] copyStridedPrefix(T[] original, int prefixLength) {
    return copyStrided(original, 0, prefixLength);
  }

  public static <T> T[] copyStrided(T[] original, int offset, int increment) {
    return copyStrided(original, 0, original.length, offset, increment);
  }

  public static <T> T[] copyStrided(T[] original, int originalOffset, int length, int offset, int increment) {
    // The new destination takes original's runtime component type, the same way gatherInto
    // allocates when into is null.
    return copyStrided(original, originalOffset, length, offset, increment, (T[]) Array.newInstance(original.getClass().getComponentType(), countStepped(originalOffset, length, offset, increment)), 0);
  }

  public static <T> T[] copyStrided(T[] original, int originalOffset, int length, int offset, int increment, T[] into) {
    return copyStrided(original, originalOffset, length, offset, increment, into, 0);
  }

  public static <T> T[] copyStrided(T[] original, int originalOffset, int length, int offset, int increment, T[] into, int intoOffset) {
    int intoLength = countStepped(originalOffset, length, offset, increment);

    checkRange(into, intoOffset, intoLength);

    for (int i = intoOffset, o = offset - 1; i < (intoOffset + intoLength); o += increment) {
      if (o < originalOffset) continue;
      into[i++] = original[o];
    }

    return into;
  }

//endregion

//region rotate

  public static void rotate(float[] array, int shift) {
    rotate(array, 0, array.length, shift);
  }

  public static void rotate(float[] values, int start, int length, int shift) {
    // The range is validated before the zero-shift exit, so a bad range throws even when shift is
    // 0.
    checkRange(values, start, length);
    // A zero shift returns early. A zero length needs no special case, because nothing is copied.
    if (shift == 0) return;
    // Passing start as pos rewrites the whole range; the rotate overloads are the only callers
    // shown, and each passes start.
    rotateRange(values, start, length, shift, start);
  }

  /**
   * Every read happens before the first write, so all reads see the unmodified range. pos receives
   * the value from pos - shift, wrapped into the range.
   */
  private static void rotateRange(float[] values, int start, int length, int shift, int pos) {
    // The buffer is indexed relative to start and holds the range's new contents before values is
    // written. A positive shift moves values toward higher indices: with shift 1, index start + 1
    // receives the old value at start.
    float[] temporaryValues = new float[length];
    for (int i = pos; i < (start + length); i++)
      temporaryValues[i - start] = values[wrapIndexInRange(start, length, i - shift)];
    // Copies the buffer back over positions pos through start + length - 1, which is the whole
    // range when pos equals start.
    System.arraycopy(temporaryValues, pos - start, values, pos, start + length - pos);
  }

  public static void rotate(int[] array, int shift) {
    rotate(array, 0, array.length, shift);
  }

  public static void rotate(int[] array, int start, int length, int shift) {
    checkRange(array, start, length);
    if (shift == 0) return;
    rotateRange(array, start, length, shift, start);
  }

  /**
   * This uses the same read-before-write order as the float version.
   */
  private static void rotateRange(int[] values, int start, int length, int shift, int pos) {
    int[] temporaryValues = new int[length];
    for (int i = pos; i < (start + length); i++)
      temporaryValues[i - start] = values[wrapIndexInRange(start, length, i - shift)];
    System.arraycopy(temporaryValues, pos - start, values, pos, start + length - pos);
  }

  public static void rotate(Object[] array, int shift) {
    rotate(array, 0, array.length, shift);
  }

  public static void rotate(Object[] array, int start, int length, int shift) {
    checkRange(array, start, length);
    if (shift == 0) return;
    rotateRange(array, start, length, shift, start);
  }

  /**
   * This uses the same read-before-write order as the float version.
   */
  private static void rotateRange(Object[] values, int start, int length, int shift, int pos) {
    // The buffer is a plain Object[] whatever the runtime type of values; every element it holds
    // came from values, so storing it back fits that array's type.
    Object[] temporaryValues = new Object[length];
    for (int i = pos; i < (start + length); i++)
      temporaryValues[i - start] = values[wrapIndexInRange(start, length, i - shift)];
    System.arraycopy(temporaryValues, pos - start, values, pos, start + length - pos);
  }

//endregion

//region shuffle

  public static void shuffle(float[] array) {
    shuffleRange(array, 0, array.length);
  }

  public static void shuffleRange(float[] array, int start, int length) {
    checkRange(array, start, length);
    float temp;
    int j;
    // Fisher-Yates over the range: moving down from the last index, each position swaps with an
    // index picked between start and itself. Ranges of length 0 or 1 make no swaps.
    for (int i = start + length - 1; i > start; i--) {
      // Math.random is below 1.0, so the truncated product is at most i - start and j stays within
      // start..i; for start 2 and i 5, j is one of 2, 3, 4 or 5.
      j = start + (int) (Math.random() * (i - start + 1));
      temp = array[i];
      array[i] = array[j];
      array[j] = temp;
    }
  }

  public static void shuffle(int[] array) {
    shuffleRange(array, 0, array.length);
  }

  public static void shuffleRange(int[] array, int start, int length) {
    checkRange(array, start, length);
    int temp, j;
    for (int i = start + length - 1; i > start; i--) {
      j = start + (int) (Math.random() * (i - start + 1));
      temp = array[i];
      array[i] = array[j];
      array[j] = temp;
    }
  }

  public static void shuffle(Object[] array) {
    shuffleRange(array, 0, array.length);
  }

  public static void shuffleRange(Object[] array, int start, int length) {
    checkRange(array, start, length);
    Object temp;
    int j;
    for (int i = start + length - 1; i > start; i--) {
      j = start + (int) (Math.random() * (i - start + 1));
      temp = array[i];
      array[i] = array[j];
      array[j] = temp;
    }
  }

//endregion

//region contains utils

  public static boolean contains(Object value, Object[] values) {
    // No range check is made, and value.equals is called against each compared entry, so value
    // must be non-null while null entries in values are allowed.
    return containsInRange(value, values, 0, values.length);
  }

  public static boolean containsInRange(Object value, Object[] values, int start, int length) {
    // Scans from the end of the range down to start and returns at the first match; an empty range
    // returns false.
    for (int i = start + length - 1; i >= start; i--)
      if (value.equals(values[i])) return true;

    return false;
  }

  public static <T> boolean contains(T[] array, T value, boolean identity) {
    // With identity, references are compared with ==, so a null value matches a null element.
    // Otherwise equals is called on each element, which must then be non-null while value may be
    // null.
    if (identity) {
      for (int i = array.length - 1; i >= 0; i--)
        if (array[i] == value) return true;
    } else {
      for (int i = array.length - 1; i >= 0; i--)
        if (array[i].equals(value)) return true;
    }

    return false;
  }

  public static <T, T2 extends T> boolean containsAll(T[] array, T2[] values, boolean identity) {
    // An empty values array returns true.
    for (T2 v : values) if (!contains(array, v, identity)) return false;
    return true;
  }

  public static <T, T2 extends T> boolean containsAny(T[] array, T2[] values, boolean identity) {
    // An empty values array returns false.
    for (T2 v : values) if (contains(array, v, identity)) return true;
    return false;
  }

//endregion

//region box & unbox

  public static Float[] box(float[] floats) {
    int l = floats.length;
    Float[] d = new Float[l];
    // Autoboxing creates each wrapper through Float.valueOf.
    for (int i = 0; i < l; i++) d[i] = floats[i];
    return d;
  }

  public static float[] unbox(Float[] floats) {
    int l = floats.length;
    float[] dv = new float[l];
    // Unboxing a null element throws NullPointerException, so the method returns no partial array.
    for (int i = 0; i < l; i++) dv[i] = floats[i];
    return dv;
  }

  public static Integer[] box(int[] ints) {
    int l = ints.length;
    Integer[] d = new Integer[l];
    for (int i = 0; i < l; i++) d[i] = ints[i];
    return d;
  }

  public static int[] unbox(Integer[] ints) {
    int l = ints.length;
    int[] dv = new int[l];
    // A null element throws NullPointerException while unboxing, as in the Float version.
    for (int i = 0; i < l; i++) dv[i] = ints[i];
    return dv;
  }

  public static Boolean[] box(boolean[] bools) {
    int l = bools.length;
    Boolean[] b = new Boolean[l];
    for (int i = 0; i < l; i++) b[i] = bools[i];
    return b;
  }

  public static boolean[] unbox(Boolean[] bools) {
    int l = bools.length;
    boolean[] bv = new boolean[l];
    // A null element throws NullPointerException while unboxing, as in the Float version.
    for (int i = 0; i < l; i++) bv[i] = bools[i];
    return bv;
  }

//endregion

}
