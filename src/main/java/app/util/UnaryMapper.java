/*
 * Functional interface: apply maps one argument to one result.
 */
package app.util;

public interface UnaryMapper<R, A> {
  R apply(A arg);
}
