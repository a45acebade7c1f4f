/*
 * Keeps entries of a fixed number of value files on disk and deletes the longest-unused entries
 * once the total size passes the limit. open() first compares the version file with the app
 * version and value count and empties the folder on a mismatch, then readEntries() rebuilds the
 * index from the files left. get() opens one stream per value and returns them as a Snapshot.
 * edit() reserves the key and returns an Editor that writes ".tmp" files; commit() moves them into
 * place through completeEdit(), which updates the size and trims, while abort() deletes them and
 * frees the key. The index, the size and the set of keys being edited are shared and guarded by
 * the cache's monitor, and every Editor must end in commit() or abort() or its key stays reserved.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of entries on disk, each holding a fixed number of values kept as files named
 * "key.index" in one folder. When the values take more than the maximum size, the least recently
 * used entries are deleted. A folder written by another app version or value count is emptied on
 * open.
 */
public final class DiskLruCache {

    /**
     * Lives in the cache folder beside the values; readEntries() never takes it for an entry,
     * because its name does not end in ".0".
     */
    private static final String VERSION_FILE = "cache.version";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /** Entry sizes in bytes, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with an open Editor: edit() adds the key, and completeEdit() or abort() removes it.
     */
    private final Set<String> editing = new HashSet<>();
    /**
     * Total bytes of the indexed entries; files of incomplete entries and ".tmp" files are not
     * counted.
     */
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // Both limits are checked before the folder is touched, so zero or a negative value fails
        // without side effects.
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        // An existing folder is used as it is; otherwise it is created together with any missing
        // parents.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        // For example, app version 3 with 2 values gives "3,2", so changing either number empties
        // the cache on the next open.
        String version = appVersion + "," + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        // readString() returns null for a missing or unreadable file, so a new folder always takes
        // this branch and gets a version file. The loop also deletes the old version file before
        // it is written again.
        if (!version.equals(readString(versionFile))) {
            for (File f : list(directory)) {
                f.delete();
            }
            try (OutputStream os = new FileOutputStream(versionFile)) {
                os.write(version.getBytes("UTF-8"));
            }
        }
        // The index is built only after any wipe, so deleted files are never counted.
        cache.readEntries();
        return cache;
    }

    /** Returns the entry's values, or null when there is no complete entry for the key. */
    public synchronized Snapshot get(String key) throws IOException {
        // A null key fails here with a NullPointerException from isEmpty().
        validateKey(key);
        // The map keeps access order, so this lookup also marks the key as most recently used and
        // moves it to the end that trimToSize() reaches last.
        if (entries.get(key) == null) {
            return null;
        }
        // Streams open in index order. If one fails, the slots after it are still null,
        // closeQuietly() skips them, and the caller gets null just as for a missing key.
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(valueFile(key, i));
            }
        } catch (IOException e) {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            return null;
        }
        return new Snapshot(ins);
    }

    /** Returns an editor for the key, or null while another edit of it is open. */
    public synchronized Editor edit(String key) throws IOException {
        // Set.add returns false when the key is already present, so a second edit of the same key
        // gets null until the first one ends.
        validateKey(key);
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Rebuilds the index from the files on disk. Only a file ending in ".0" starts an entry, and
     * all of that key's values must exist. For example, with 2 values, "a.0" of 10 bytes and "a.1"
     * of 5 bytes give entry "a" of 15 bytes. If "a.1" is missing, nothing is indexed, but "a.0"
     * stays on disk. The size is not trimmed here.
     */
    private void readEntries() {
        File[] files = list(directory);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorting by modification time, oldest first, inserts older entries first, which
                // makes them the first ones trimToSize() removes.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".0")) {
                continue;
            }
            // Removes the two characters ".0", so "a.0" gives key "a".
            String key = name.substring(0, name.length() - 2);
            long length = 0;
            boolean complete = true;
            for (int i = 0; i < valueCount; i++) {
                File value = valueFile(key, i);
                // File.length() is 0 for a missing file, so the loop can keep adding after a miss;
                // complete is then false and the sum is not used.
                complete &= value.isFile();
                length += value.length();
            }
            if (complete) {
                entries.put(key, length);
                size += length;
            }
        }
    }

    /**
     * Frees the key first, so a later edit() can run even after an incomplete commit or a failed
     * rename. The edit is incomplete when any index got no newOutputStream() call or its temp file
     * is gone. In that case every temp file is deleted and any older entry stays as it was.
     */
    private synchronized void completeEdit(String key, File[] temps) throws IOException {
        editing.remove(key);
        boolean complete = true;
        for (int i = 0; i < valueCount; i++) {
            complete &= temps[i] != null && temps[i].isFile();
        }
        if (!complete) {
            for (File t : temps) {
                if (t != null) t.delete();
            }
            return;
        }
        // Removing the old entry before the new put() moves the key to the most recent end and
        // keeps its old bytes from being counted twice. For example, old 15 and new 20 bytes
        // change size by -15 and then +20.
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File value = valueFile(key, i);
            // File.renameTo() can fail when the target exists on some platforms, so the old value
            // file is deleted first.
            value.delete();
            if (!temps[i].renameTo(value)) {
                throw new IOException("cannot write " + value);
            }
            length += value.length();
        }
        entries.put(key, length);
        size += length;
        // Trims after the new entry is added at the most recent end, so it is removed last. For
        // example, with maxSize 100, a(30) then b(60), committing c(40) gives 130. Deleting a
        // brings it to 100, and trimming stops there, because the loop needs size above the limit.
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // The loop stops when the size fits or the index is empty. Iterator.remove() keeps the map
        // valid while the loop walks it.
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            for (int i = 0; i < valueCount; i++) {
                valueFile(eldest.getKey(), i).delete();
            }
            size -= eldest.getValue();
            it.remove();
        }
    }

    /**
     * Key "a" with index 1 gives the file "a.1" in the cache folder.
     */
    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private static void validateKey(String key) {
        // Rejects empty keys and keys containing '/', a space or a newline, so each value name
        // stays one file directly inside the folder.
        if (key.isEmpty() || key.indexOf('/') >= 0 || key.indexOf(' ') >= 0 || key.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("invalid key: \"" + key + "\"");
        }
    }

    private static File[] list(File directory) {
        // listFiles() returns null when the path is not a folder or cannot be read; an empty array
        // keeps the callers' loops simple.
        File[] files = directory.listFiles();
        return files != null ? files : new File[0];
    }

    private static String readString(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file, and a single read fills it.
            byte[] bytes = new byte[(int) file.length()];
            int n = in.read(bytes);
            // Math.max turns a read result of -1 into an empty string.
            return new String(bytes, 0, Math.max(n, 0), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Skips null and ignores close errors, so callers can close partly filled stream arrays.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The values of one entry as read when get() was called. */
    public final class Snapshot implements Closeable {
        /**
         * One stream per value index, opened by get(). The Snapshot owns them until close().
         */
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        /**
         * The index must be from 0 to valueCount - 1; any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            // Closes every stream and ignores errors, so a second close() does no harm.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /** Writes the values of one entry; they replace the old ones on commit(). */
    public final class Editor {
        private final String key;
        /**
         * One temp file per value index. A slot stays null until newOutputStream(index) is called,
         * and completeEdit() treats any null slot as an incomplete edit.
         */
        private final File[] temps = new File[valueCount];
        /**
         * Holds every stream opened, including repeated ones for the same index, so that commit()
         * or abort() closes them all.
         */
        private final List<OutputStream> streams = new ArrayList<>();
        /**
         * Makes commit() and abort() act only once; any later call returns at once.
         */
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Key "a" with index 0 writes "a.0.tmp". Its name does not end in ".0", so
            // readEntries() never indexes it. Calling again for the same index truncates the same
            // file.
            temps[index] = new File(directory, key + "." + index + ".tmp");
            OutputStream os = new FileOutputStream(temps[index]);
            streams.add(os);
            return os;
        }

        /**
         * Closes the streams before completeEdit() renames the files, so everything written has
         * been flushed. done is set first, so the editor stays finished even if completeEdit()
         * throws.
         */
        public void commit() throws IOException {
            if (done) {
                return;
            }
            done = true;
            for (OutputStream os : streams) {
                closeQuietly(os);
            }
            completeEdit(key, temps);
        }

        /** Discards the values written so far and releases the key for later edits. */
        public void abort() {
            // Unlike a failed commit, this never changes the index or the existing value files.
            if (done) {
                return;
            }
            done = true;
            for (OutputStream os : streams) {
                closeQuietly(os);
            }
            for (File t : temps) {
                if (t != null) t.delete();
            }
            // editing is guarded by the cache's monitor, like edit() and completeEdit(), so the
            // key is released under the same lock.
            synchronized (DiskLruCache.this) {
                editing.remove(key);
            }
        }
    }
}
