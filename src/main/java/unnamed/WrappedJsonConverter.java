package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses JSON content after skipping to the configured wrapper keys.
 */
public class WrappedJsonConverter implements StreamParser {

    private final ObjectSerializer serializer;
    /** All wrapper keys. */
    private final Set<String> wrapperKeys;

    /**
     * Copies the builder's keys, so later changes to that collection don't reach this converter.
     */
    protected WrappedJsonConverter(Builder builder) {
        serializer = builder.factory;
        wrapperKeys = new HashSet<String>(builder.wrapperKeys);
    }

    /**
     * Checks that the wrapper keys are present on the given {@link JsonParser}; the parser is
     * closed if the check fails.
     */
    private void checkWrapperKeys(JsonParser parser) throws IOException {
        // With no wrapper keys the parser stays at the start and the whole content is parsed.
        if (wrapperKeys.isEmpty()) {
            return;
        }
        try {
            // Fails both when no key is found and when the parser stops on the end of an object.
            Preconditions.checkArgument(
                           parser.skipToKey(wrapperKeys) != null && parser.getCurrentToken() != JsonToken2.END_OBJECT,
                    "wrapper key(s) not found: %s", wrapperKeys);
        } catch (Throwable e) {
            // The parser is never handed back on failure, so it is closed here before the original
            // exception is rethrown.
            parser.close();
            throw e;
        }
    }

    @Override
    public <T> T parse(InputStream content, Charset charset, Class<T> dataType)
            throws IOException {
        // The cast is unchecked, so a result of another type fails only where the caller uses it.
        return (T) parseWrapped(content, charset, dataType);
    }


    /** Returns the Json object serializer factory. */
    public final ObjectSerializer getFactory() {
        return serializer;
    }

    /**
     * Returns an unmodifiable view of the wrapper keys as provided to
     * {@link Builder#setWrapperKeys(Collection)} used
     * to construct this instance.
     */
    public Set<String> getWrapperKeys() {
        return Collections.unmodifiableSet(wrapperKeys);
    }

    /**
     * Parses the given wrapped content to the provided data type.
     */
    public Object parseWrapped(InputStream in, Charset charset, Type dataType) throws IOException {
        JsonParser parser = serializer.createReaderWithCharset(in, charset);
        // Must run before parse so that parsing starts at the wrapped value rather than at the
        // outer object.
        checkWrapperKeys(parser);
        return parser.parse(dataType, true);
    }

    /**
     * Builder for a wrapped JSON converter.
     */
    public static class Builder {

        /** Json object serializer factory. */
        final ObjectSerializer factory;

        /** Wrapper keys. */
        Collection<String> wrapperKeys = SetFactory.newHashSet();

        /**
         * @param factory Json object serializer factory
         */
        public Builder(ObjectSerializer factory) {
            this.factory = Preconditions.checkNotNull(factory);
        }

        /** Builds a wrapped Json object converter using this builder. */
        public WrappedJsonConverter build() {
            return new WrappedJsonConverter(this);
        }

        /**
         * Sets the wrapper keys.
         *
         * <p>
         * A copy of the keys is made when the converter is built.
         * </p>
         *
         * @param wrapperKeys wrapper keys
         */
        public Builder setWrapperKeys(Collection<String> wrapperKeys) {
            // Keeps the reference and copies only at build(), so edits made to the collection
            // before build() are seen.
            this.wrapperKeys = wrapperKeys;
            return this;
        }
    }
}
