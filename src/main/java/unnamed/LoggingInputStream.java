package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which allows bytes to be read from a stream, while also
 * writing the read bytes to a logging stream.
 */
public class LoggingInputStream extends FilterInputStream {

	/**
	 * Receives a copy of every byte that callers read through this stream.
	 */
	private final LogBuffer loggingStream;
	
	public LoggingInputStream(InputStream in, Logger logger, Level level, int bufferMax) {
		super(in);
		loggingStream = new LogBuffer(logger, level, bufferMax);
	}
	
	@Override
	public void close() throws IOException {
		// The log buffer is closed before the wrapped stream.
		loggingStream.close();
		super.close();
	}
	
	@Override
	public int read() throws IOException {
		int bufVal = super.read();
		if (bufVal != -1)
			loggingStream.write(bufVal);
		return bufVal;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count)
			throws IOException {
		int byteCount = super.read(buffer, offset, count);
		// Only counts above zero are logged: -1 means end of stream and 0 means no bytes were
		// read.
		if (byteCount > 0)
			loggingStream.write(buffer, offset, byteCount);
		
		return byteCount;
	}
}
