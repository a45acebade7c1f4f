/*
 * Builds JSON writers and parsers for callers of the serializer base type. A writer stacks an
 * OutputStreamWriter in the caller's charset, then Gson's JsonWriter, then GsonWriter, which
 * forwards each JsonWriter2 call to Gson one for one. The result is handed to ForwardingJsonWriter
 * together with this factory. Parsers wrap a Reader over a stream or a string, and UTF-8 is the
 * default charset for streams.
 */
package unnamed;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;

/** The JSON factory: writers and parsers over Gson's streaming JsonWriter and JsonReader. */
public class JsonWriterFactory extends ObjectSerializer {

    @Override
    public JsonValueWriter createWriter(OutputStream outputStream, Charset charset) {
        // The stream is encoded with the given charset before Gson writes to it, and this factory
        // goes along to the outer writer.
        return new ForwardingJsonWriter(this, new GsonWriter(new JsonWriter(new OutputStreamWriter(outputStream, charset))));
    }

    @Override
    public JsonParser createReader(InputStream inputStream) {
        // Same as passing a null charset: both decode as UTF-8.
        return createReaderWithCharset(inputStream, Charsets.UTF_8);
    }

    @Override
    public JsonParser createReaderWithCharset(InputStream inputStream, Charset charset) {
        // A null charset falls back to UTF-8 rather than the platform default.
        return new JsonParser(new InputStreamReader(inputStream, charset == null ? Charsets.UTF_8 : charset));
    }

    @Override
    public JsonParser createReaderFromString(String str) {
        // The text is already characters, so no charset applies.
        return new JsonParser(new StringReader(str));
    }

    /**
     * Keeps no state of its own; Gson's JsonWriter tracks nesting and pending names, so calls in
     * the wrong order fail inside Gson.
     */
    private static final class GsonWriter extends JsonWriter2 {
        private final JsonWriter writer;

        GsonWriter(JsonWriter writer) {
            this.writer = writer;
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
        public void value(String value) throws IOException {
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
        public void value(boolean value) throws IOException {
            writer.value(value);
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
        public void finish() throws IOException {
            // finish maps to Gson's flush, which pushes buffered text out but leaves the stream
            // open for more.
            writer.flush();
        }

        @Override
        public void flush() throws IOException {
            // flush maps to Gson's close, which also closes the wrapped writer and stream, so
            // nothing can be written after it.
            writer.close();
        }
    }
}
