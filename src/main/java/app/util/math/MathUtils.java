/*
 * Wraps integers into a range: wrap turns the bounds into a half-open span and reduces the offset
 * from its low end with floorMod, so negative inputs wrap too.
 */
package app.util.math;

public class MathUtils {
  /**
   * Wraps value into the range from min to max, each end excluded when its flag says so; e.g.
   * (-1, 0, 10, false, true) gives 9.
   */
  public static int wrap(int value, int min, int max, boolean minExclusive, boolean maxExclusive) {
    int low = minExclusive ? min + 1 : min;
    int high = maxExclusive ? max : max + 1;
    return low + Math.floorMod(value - low, high - low);
  }
}
