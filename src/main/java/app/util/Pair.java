/*
 * Mutable holder for a key and a value of independent types. Either slot may be null; hasKey,
 * hasValue, isEmpty and isComplete report which slots are set. set and setFrom return this so
 * calls can be chained.
 */
package app.util;

public class Pair<K, V> {
  private K key;
  private V value;

  public Pair() {
  }

  public Pair(K key, V value) {
    this.key = key;
    this.value = value;
  }

  public Pair(Pair<K, V> pair) {
    // Copies references only, so both pairs share the same key and value objects.
    this.key = pair.key;
    this.value = pair.value;
  }

  public Pair<K, V> set(K key, V value) {
    this.key = key;
    this.value = value;
    return this;
  }

  public Pair<K, V> setFrom(Pair<K, V> pair) {
    this.key = pair.key;
    this.value = pair.value;
    return this;
  }

  public void clear() {
    key = null;
    value = null;
  }

  public void setKey(K key) {
    this.key = key;
  }

  public void clearKey() {
    key = null;
  }

  public void setValue(V value) {
    this.value = value;
  }

  public void clearValue() {
    value = null;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }

  @Override public boolean equals(Object obj) {
    // Calls equals on this pair's key and value, so both must be non-null. A non-Pair argument
    // falls back to Object.equals, which is false because the argument cannot be this object.
    if (obj instanceof Pair<?, ?>) return key.equals(((Pair<?, ?>) obj).key) && value.equals(((Pair<?, ?>) obj).value);
    else return super.equals(obj);
  }

  public boolean hasKey() {
    return key != null;
  }

  public boolean hasValue() {
    return value != null;
  }

  public boolean isEmpty() {
    return (key == null) && (value == null);
  }

  @Override public int hashCode() {
    // Null slots hash as 0, so key hash 2 and value hash 5 give 31 * 2 + 5 = 67.
    return (31 * (key != null ? key.hashCode() : 0)) + (value != null ? value.hashCode() : 0);
  }

  public boolean isComplete() {
    return (key != null) && (value != null);
  }

  public void swap() throws IllegalStateException {
    // Key and value must both be non-null and have exactly the same runtime class; the unchecked
    // casts below rely on this check.
    if (key.getClass() != value.getClass())
      throw new IllegalStateException("key and value are not of the same type: " + key.getClass() + " & " + value.getClass());

    V oldValue = value;
    value = (V) key;
    key = (K) oldValue;
  }

  @Override public String toString() {
    return "[" + key + " & " + value + ']';
  }
}
