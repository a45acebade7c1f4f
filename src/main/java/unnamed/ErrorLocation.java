/*
 * Holds a position in a JSON source for error messages and prints it as one bracketed line.
 */
package unnamed;

/** Where in a JSON source something was: the source, character offset, line and column. */
public class ErrorLocation {
    private final Object source;
    private final long charOffset;
    private final int line;
    private final int column;

    public ErrorLocation(Object source, long charOffset, int line, int column) {
        this.source = source;
        this.charOffset = charOffset;
        this.line = line;
        this.column = column;
    }

    public Object getSource() {
        return source;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return "[Source: " + (source == null ? "UNKNOWN" : source.toString()) + "; line: " + line + ", column: "
                + column + (charOffset >= 0 ? ", offset: " + charOffset : "") + "]";
    }
}
