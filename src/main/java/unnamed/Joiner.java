/*
 * Joins the string forms of parts with a one-character separator. joinIterable and joinIterator
 * pass a new StringBuilder through appendToBuilder to appendTo. appendTo writes the first part,
 * then a separator and a part for each remaining one. toCharSequence hands CharSequences through
 * unchanged and calls toString on anything else.
 */
package unnamed;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.io.IOException;
import java.util.Iterator;

public class Joiner {

    private final String separator;

    private Joiner(String separator) {
        this.separator = Preconditions.checkNotNull(separator);
    }

    public static Joiner on(char separator) {
        return new Joiner(String.valueOf(separator));
    }

    @CanIgnoreReturnValue
    public <A extends Appendable> A appendTo(A appendable, Iterator<?> parts)
            throws IOException {
        Preconditions.checkNotNull(appendable);
        // An empty iterator appends nothing, so joining no parts gives an empty string. A single
        // part is written with no separator. For example, a, b, c with ',' give "a,b,c".
        if (parts.hasNext()) {
            appendable.append(toCharSequence(parts.next()));
            while (parts.hasNext()) {
                appendable.append(separator);
                appendable.append(toCharSequence(parts.next()));
            }
        }
        return appendable;
    }

    @CanIgnoreReturnValue
    public final StringBuilder appendToBuilder(
            StringBuilder builder, Iterator<?> parts) {
        try {
            appendTo(builder, parts);
            return builder;
        } catch (IOException impossible) {
            // StringBuilder.append never throws IOException, so this branch cannot be reached.
            throw new AssertionError(impossible);
        }
    }


    public final String joinIterable(Iterable<?> parts) {
        return joinIterator(parts.iterator());
    }

    public final String joinIterator(Iterator<?> parts) {
        return appendToBuilder(new StringBuilder(), parts).toString();
    }

    CharSequence toCharSequence(Object part) {
        Preconditions.checkNotNull(part);
        if (part instanceof CharSequence) {
            return (CharSequence) part;
        } else {
            return part.toString();
        }
    }
}
