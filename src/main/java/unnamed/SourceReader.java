/*
 * Declares the reads a concrete source must supply: lines, words, ints, readFixedString and
 * readPrefixedString by count, readRemaining, readVarInt, readName and the raw stream from
 * openStream. close is the one method with a body and does nothing, so subclasses holding
 * resources override it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class SourceReader
{
    public void close()
            throws IOException
    {
    }

    public abstract InputStream openStream()
            throws IOException;

    public abstract String readLine()
            throws IOException;

    public abstract String readWord()
            throws IOException;

    public abstract int readInt()
            throws IOException;

    public abstract String readFixedString(int count)
            throws IOException;

    public abstract String readPrefixedString(int count)
            throws IOException;

    public abstract String readRemaining()
            throws IOException;

    public abstract int readVarInt()
            throws IOException;

    public abstract String readName()
            throws IOException;
}
