package unnamed;

/** Character tables of JSON writing. */
public final class CharTables {
    private CharTables() {
    }

    /** Escape codes of the ASCII characters: -1 for those written as a \\uXXXX escape, else 0 or the short escape. */
    public static int[] defaultEscapeCodes() {
        int[] table = new int[128];
        for (int i = 0; i < 32; ++i) {
            table[i] = -1;
        }
        table['"'] = '"';
        table['\\'] = '\\';
        table[0x08] = 'b';
        table[0x09] = 't';
        table[0x0C] = 'f';
        table[0x0A] = 'n';
        table[0x0D] = 'r';
        return table;
    }
}
