/*
 * Turns objects into JSON text with a writer supplied by the subclass, pretty-printed through
 * serialize or compact through serializeCompact; subclasses also provide readers from streams or
 * strings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class ObjectSerializer {
    /**
     * Each call writes into a fresh in-memory buffer, so calls share no state.
     */
    private ByteArrayOutputStream encodeToStream(Object obj, boolean pretty) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The writer encodes UTF-8 and encodeToString decodes the buffered bytes as UTF-8, so the
        // two must change together.
        JsonValueWriter writer = createWriter(baos, Charsets.UTF_8);
        if (pretty) {
            writer.usePrettyPrint();
        }
        writer.write(obj);
        writer.close();
        return baos;
    }

    private String encodeToString(Object obj, boolean pretty) throws IOException {
        return encodeToStream(obj, pretty).toString("UTF-8");
    }

    public abstract JsonValueWriter createWriter(OutputStream outputStream, Charset charset) throws IOException;
    public abstract JsonParser createReader(InputStream inputStream) throws IOException;
    public abstract JsonParser createReaderWithCharset(InputStream inputStream, Charset charset) throws IOException;
    public abstract JsonParser createReaderFromString(String str) throws IOException;

    public final String serialize(Object obj) throws IOException {
        return encodeToString(obj, true);
    }

    public final String serializeCompact(Object obj) throws IOException {
        return encodeToString(obj, false);
    }
}
