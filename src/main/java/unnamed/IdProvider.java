/*
 * Declares one method that returns a long identifier for implementing types.
 */
package unnamed;

public interface IdProvider {
  long getId();
}
