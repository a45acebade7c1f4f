/*
 * Serializes one non-null object as a JSON request body using a writer from the given serializer,
 * declaring UTF-8 JSON as its content type.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class JsonRequestBody extends AbstractBody {
  private final ObjectSerializer factory;
  private final Object value;
  private String rootName;

  public JsonRequestBody(final ObjectSerializer factory, final Object value) {
    super("application/json; charset=UTF-8");
    this.factory = Preconditions.checkNotNull(factory);
    this.value = Preconditions.checkNotNull(value);
  }

  /**
   * Returns this so the call can be chained after construction; null means no wrapping.
   */
  public JsonRequestBody setRootName(final String rootName) {
    this.rootName = rootName;
    return this;
  }

  @Override
  public void writeTo(final OutputStream out) throws IOException {
    final JsonValueWriter writer = factory.createWriter(out, charset());

    // With a root name, the value is framed by beginObject and name(rootName) before it and
    // endObject after it, so it appears as a named member of an enclosing object.
    if (rootName != null) {
      writer.beginObject();
      writer.name(rootName);
    }

    writer.write(value);

    if (rootName != null) {
      writer.endObject();
    }

    // Runs after the optional endObject, so the wrapper is complete before the writer is closed.
    writer.close();
  }
}
