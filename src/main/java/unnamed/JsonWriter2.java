/*
 * Declares an abstract streaming JSON writer. Callers open and close arrays and objects, write a
 * name before each object member's value, and write scalar values through the overloads. They then
 * call finish to write out buffered output, and flush to end writing and close the output. The
 * nested enum turns each writer option into a one-bit mask of an int flag set.
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/** A streaming JSON writer. */
public abstract class JsonWriter2 {

    /** Writer options, each a bit of an int. */
    public enum Feature {
        ESCAPE_NON_ASCII,
        QUOTE_FIELD_NAMES;

        /**
         * The bit comes from the constant's position, so ESCAPE_NON_ASCII is 1 and
         * QUOTE_FIELD_NAMES is 2. A constant inserted before these would move their bits and
         * change what stored flags mean.
         */
        public int getMask() {
            return 1 << ordinal();
        }

        public boolean enabledIn(int flags) {
            // Flags 3 enable both options, flags 2 only QUOTE_FIELD_NAMES, and flags 0 neither.
            return (flags & getMask()) != 0;
        }
    }

    public abstract void beginArray() throws IOException;

    public abstract void beginObject() throws IOException;

    public abstract void endArray() throws IOException;

    public abstract void endObject() throws IOException;

    public abstract void name(String name) throws IOException;

    public abstract void nullValue() throws IOException;

    public abstract void value(String value) throws IOException;

    public abstract void value(BigDecimal value) throws IOException;

    public abstract void value(BigInteger value) throws IOException;

    public abstract void value(boolean value) throws IOException;

    public abstract void value(double value) throws IOException;

    public abstract void value(float value) throws IOException;

    public abstract void value(int value) throws IOException;

    public abstract void value(long value) throws IOException;

    /** Writes out what is buffered. */
    public abstract void finish() throws IOException;

    /** Ends writing: writes out what is buffered and closes the output. */
    public abstract void flush() throws IOException;
}
