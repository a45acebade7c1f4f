package unnamed;

import java.io.IOException;

/** Base of JSON generators: feature flags, the write context and the pretty printer hooks. */
public abstract class BaseGenerator extends JsonWriter2 {
    /** Hooks called between values; the default writes nothing but the separators' own characters. */
    public interface PrettyPrinter {
        void beforeArrayValues(JsonWriter2 writer) throws IOException;

        void beforeObjectEntries(JsonWriter2 writer) throws IOException;

        void writeArrayValueSeparator(JsonWriter2 writer) throws IOException;

        void writeObjectFieldValueSeparator(JsonWriter2 writer) throws IOException;

        void writeRootValueSeparator(JsonWriter2 writer) throws IOException;
    }

    protected final int features;
    protected final BaseRecord codec;
    protected PrettyPrinter prettyPrinter;
    protected JsonContext writeContext;

    protected BaseGenerator(int features, BaseRecord codec) {
        this.features = features;
        this.codec = codec;
    }

    protected void reportError(String message) throws IOException {
        throw new OwnedValue(message, this);
    }

    protected void throwInternalError() {
        throw new IllegalStateException("Internal error: this code path should never get executed");
    }
}
