package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A request body read from a stream: writing copies the stream to the output. */
public abstract class ResourceBase extends AbstractBody {
    protected ResourceBase(String type) {
        super(type);
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract long getLength() throws IOException;

    public abstract boolean isRepeatable();

    public ResourceBase setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        StreamUtils.copy(getInputStream(), out);
        out.flush();
    }
}
