package unnamed;

public class ByteStrings {

    /**
     * Delegates to CharsetUtils.getUtf8Bytes; null handling is that method's.
     */
    public static byte[] toBytes(String string) {
        return CharsetUtils.getUtf8Bytes(string);
    }
}
