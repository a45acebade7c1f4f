/*
 * Keeps a constructed octet string as a list of byte-array segments: readContents reads counted
 * byte blocks until the input has none left, encodeContents writes them back in the same order,
 * and describe joins their text forms with single spaces.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class ConstructedOctetString extends EncodedElement
{
    protected List segments;


    protected ConstructedOctetString()
    {
    }

    @Override
    void readContents(ElementInput in) throws IOException
    {
        // Replaced on every read; input with nothing remaining gives an empty list, and segments
        // stays null until readContents has run.
        segments = new ArrayList(2);
        while (in.remaining() > 0)
        {
            byte[] b = in.readCountedBytes();
            segments.add(b);
        }
    }

    @Override
    String describe()
    {
        StringBuffer result = new StringBuffer();
        for (Iterator x = segments.iterator(); x.hasNext();)
        {
            result.append(EncodedElement.bytesToString((byte[])x.next(), true));
            if (x.hasNext())
            {
                result.append(" ");
            }
        }
        return result.toString();
    }

    @Override
    void encodeContents(ElementOutput out, EncodingContext ber, boolean verbose)
    {
        for (Iterator x = segments.iterator(); x.hasNext();)
        {
            byte[] b = (byte[])x.next();
            out.writeCountedBytes(b);
        }
    }
}
