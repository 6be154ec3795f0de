/*
 * Functional interface: combine turns two arguments into one result.
 */
package app.util;

public interface BinaryFunction<R, A1, A2> {
  R combine(A1 arg1, A2 arg2);
}
