package unnamed;

import java.nio.charset.Charset;

/** A request body with a content type. */
public abstract class AbstractBody implements BodyWriter {
    protected String type;

    protected AbstractBody(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The charset of the content type, UTF-8 when it names none. */
    protected final Charset charset() {
        Charset charset = type == null ? null : new MediaType2(type).getCharset();
        return charset == null ? Charsets.UTF_8 : charset;
    }
}
