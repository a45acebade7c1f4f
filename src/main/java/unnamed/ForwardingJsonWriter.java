/*
 * Adapts a JsonWriter2 to the JsonValueWriter API by forwarding every token call (names, values,
 * array and object brackets) unchanged to the wrapped writer, so output order and nesting are
 * governed entirely by that writer. flush and close follow a different mapping from the token
 * calls, described on each of them.
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/** A JSON writer which forwards to another JSON writer. */
final class ForwardingJsonWriter extends JsonValueWriter {

    /**
     * Factory passed in at construction and held for the life of this writer.
     */
    private final JsonWriterFactory scope;
    /**
     * Target of every forwarded call.
     */
    private final JsonWriter2 writer;

    ForwardingJsonWriter(JsonWriterFactory scope, JsonWriter2 writer) {
        this.scope = scope;
        this.writer = writer;
    }

    /**
     * flush maps to the wrapped writer's finish() rather than to its flush().
     */
    @Override
    public void flush() throws IOException {
        writer.finish();
    }

    /**
     * close maps to the wrapped writer's flush(); no close call is forwarded.
     */
    @Override
    public void close() throws IOException {
        writer.flush();
    }

    @Override
    public void value(boolean value) throws IOException {
        writer.value(value);
    }

    @Override
    public void endArray() throws IOException {
        writer.endArray();
    }

    @Override
    public void endObject() throws IOException {
        writer.endObject();
    }

    @Override
    public void name(String name) throws IOException {
        writer.name(name);
    }

    @Override
    public void nullValue() throws IOException {
        writer.nullValue();
    }

    @Override
    public void value(double value) throws IOException {
        writer.value(value);
    }

    @Override
    public void value(float value) throws IOException {
        writer.value(value);
    }

    @Override
    public void value(int value) throws IOException {
        writer.value(value);
    }

    @Override
    public void value(long value) throws IOException {
        writer.value(value);
    }

    @Override
    public void value(BigDecimal value) throws IOException {
        writer.value(value);
    }

    @Override
    public void value(BigInteger value) throws IOException {
        writer.value(value);
    }

    @Override
    public void beginArray() throws IOException {
        writer.beginArray();
    }

    @Override
    public void beginObject() throws IOException {
        writer.beginObject();
    }

    @Override
    public void value(String value) throws IOException {
        writer.value(value);
    }
}
