package unnamed;

/**
 * A value that can be read both as raw bytes and as a string.
 */
public interface ByteSource {
	byte[] getBytes();
	
	String getValue();
}
