/*
 * Static factory that returns a new empty, mutable HashSet on each call, with its element type
 * inferred.
 */
package unnamed;

import java.util.HashSet;

public final class SetFactory {
  public static <E> HashSet<E> newHashSet() {
    return new HashSet<>();
  }
}
