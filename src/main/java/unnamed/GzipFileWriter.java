package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Simple utility class that write a set of streams to files using the GZIP file format.
 */
class GzipFileWriter {

    private static void writeGzip(InputStream in, File out) throws IOException {
        // A null stream writes nothing and creates no file.
        if (in == null) {
            return;
        }
        final byte[] buf = new byte[8192];
        int length;
        GZIPOutputStream os = null;
        try {
            os = new GZIPOutputStream(new FileOutputStream(out));
            while ((length = in.read(buf)) > 0) {
                os.write(buf, 0, length);
            }
            // finish writes the GZIP trailer before the stream is closed.
            os.finish();
        } finally {
            CommonUtils.closeQuietly(os);
        }
    }

    /**
     * Writes a list of InputStreams to GZIPped File objects in the parent file. The resulting
     * files will be in the specified folder and named based on the names of the stream sources.
     */
    static void writeFiles(File parent, List<StreamSource> streams) {
        for (StreamSource streamSource : streams) {
            InputStream input = null;
            // An IOException on one source is ignored and the loop moves on. A null stream is
            // skipped. Each file is named after its source.
            try {
                input = streamSource.openStream();
                if (input != null) {
                    writeGzip(input, new File(parent, streamSource.getName()));
                }
            } catch (IOException e) {
                // Ignore, cannot write file.
            } finally {
                CommonUtils.closeQuietly(input);
            }
        }
    }
}
