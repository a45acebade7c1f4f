/*
 * An ElementBase whose text forms can be handed to an optional ObjectSerializer. render gives the
 * full serialize output and toString gives the compact output; with no delegate, both fall back to
 * ElementBase's toString. clone and set are narrowed to return this type.
 */
package unnamed;

import java.io.IOException;

public class DelegatingElement extends ElementBase implements Cloneable {
  private ObjectSerializer delegate;

  /**
   * @return a clone of this element.
   */
  @Override
  public DelegatingElement clone() {
    return (DelegatingElement) super.clone();
  }

  @Override
  public DelegatingElement set(String key, Object value) {
    return (DelegatingElement) super.set(key, value);
  }

  public final void setDelegate(ObjectSerializer delegate) {
    this.delegate = delegate;
  }

  public String render() throws IOException {
    if (delegate != null) {
      return delegate.serialize(this);
    }

    return super.toString();
  }

  @Override
  public String toString() {
    if (delegate != null) {
      try {
        return delegate.serializeCompact(this);
      } catch (IOException e) {
        // toString cannot declare IOException, so the exception goes through
        // ExceptionWrapper.propagate and the result is thrown.
        throw ExceptionWrapper.propagate(e);
      }
    }

    return super.toString();
  }
}
