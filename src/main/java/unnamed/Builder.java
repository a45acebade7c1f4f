/*
 * Joins a media type with an optional charset name; without a charset the type is returned
 * unchanged.
 */
package unnamed;

import java.nio.charset.Charset;

/** Builds a content type string such as "application/x-www-form-urlencoded; charset=UTF-8". */
public final class Builder {
    private final String type;
    private Charset charset;

    public Builder(String type) {
        this.type = Preconditions.checkNotNull(type);
    }

    public Builder charset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public String build() {
        // For example, "text/plain" with UTF-8 gives "text/plain; charset=UTF-8".
        return charset == null ? type : type + "; charset=" + charset.name();
    }
}
