package unnamed;

public class ByteStrings {

    /**
     * Delegates to Utf8Codec.getBytes; null handling is that method's.
     */
    public static byte[] toBytes(String string) {
        return Utf8Codec.getBytes(string);
    }
}
