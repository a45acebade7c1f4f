package com.garnelin.cirrusinsight.mail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.PermissionUtils;

/**
 * Provides access to the attachment cache for downloading, cache invalidation,
 * cache purging, etc.
 */
public class AttachmentCache {

    /**
     * Holds only the application context, so an Activity passed to getInstance is not kept
     * reachable.
     */
    private Context appContext;

    // Maximum total size of the cached parts.
    private static final long MAX_CACHE_SIZE = 75L * 1024L * 1024L;

    /**
     * Fundamental unit containing the file and it's last modified timestamp for
     * sorting.
     */
    private static class CacheEntry implements Comparable<CacheEntry> {
        public File file;
        /**
         * Read once at construction, so the ordering stays consistent during the sort even if a
         * file changes meanwhile.
         */
        public long lastModified;

        public CacheEntry(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        /**
         * Ascending by timestamp, so the oldest file sorts first and is evicted first.
         */
        @Override
        public int compareTo(CacheEntry another) {
            if (lastModified < another.lastModified) {
                return -1;
            } else if (lastModified == another.lastModified) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Discards every message, so the logDebug calls produce no output.
     */
    private static void logDebug(String message) {
    }

    private AttachmentCache(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Frees only the overflow above MAX_CACHE_SIZE, oldest files first, across the size folders
     * and the draft folder alike. For example, 70 MiB cached plus 10 MiB needed is 80 MiB against
     * a 75 MiB limit. The oldest files are deleted until at least 5 MiB have been counted.
     */
    private void evictCache(long cacheSpaceNeeded) {
        File cacheDir = getPartsDir();
        List<CacheEntry> cacheEntries = new ArrayList<CacheEntry>();
        long currentCacheSize = scanFiles(cacheDir, cacheEntries);
        long totalCacheSpace = currentCacheSize + cacheSpaceNeeded;

        if (totalCacheSpace < MAX_CACHE_SIZE) {
            // there is nothing to evict; return early
            return;
        }

        // sort entries according to their last modified value
        Collections.sort(cacheEntries);

        long deletedSpace = 0;
        for (CacheEntry entry : cacheEntries) {
            if (deletedSpace >= (totalCacheSpace - MAX_CACHE_SIZE)) {
                break;
            }

            logDebug("  deleted: " + entry.file.toString());

            deletedSpace += entry.file.length();
            entry.file.delete();
        }
    }

    /**
     * Overwrites dest. A partial copy is removed after an IOException. If either file cannot be
     * opened, nothing is deleted and false is returned.
     */
    private static boolean copyFile(File file, File dest) {
        boolean copied = false;

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(file).getChannel();
            destination = new FileOutputStream(dest).getChannel();
            destination.transferFrom(source, 0, source.size());
            copied = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

            // attempt to delete a potential partial copy of the file
            dest.delete();
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return copied;
    }

    /**
     * Given a file whose location is already taken, create and return a file object
     * identifying a unique, non-existing file with similar properties.
     * @param oldFile File whose location should be replaced.
     * @return File which will define where to save <code>oldFile</code>
     */
    private static File uniqueFile(File oldFile) {
        // report.pdf gives report-1.pdf, then report-2.pdf while those exist, and a name without a
        // dot gives notes-1. The search has no upper bound.
        String path = oldFile.getAbsolutePath();
        int extensionIndex = path.lastIndexOf(".");
        if (extensionIndex != -1) {
            String extension = path.substring(extensionIndex + 1);
            String name = path.substring(0, extensionIndex);
            for (int i = 1;; ++i) {
                String filePath = String.format(Locale.US, "%s-%d.%s", name, i, extension);
                oldFile = new File(filePath);
                if (!oldFile.exists()) {
                    break;
                }
            }
        } else {
            for (int i = 1;; ++i) {
                String filePath = String.format(Locale.US, "%s-%d", path, i);
                oldFile = new File(filePath);
                if (!oldFile.exists()) {
                    break;
                }
            }
        }

        return oldFile;
    }

    private File getPartsDir() {
        File cacheDir = appContext.getCacheDir();
        File result = new File(cacheDir, "parts");
        result.mkdirs();
        return result;
    }

    private File getCachedFile(String fileName, long estimatedSize) {
        // The folder is named after the estimated size, so parts/20480/invoice.pdf and
        // parts/4096/invoice.pdf are separate entries. Space for estimatedSize is made only when
        // the file is not yet present.
        File result = getDirFile(fileName, Long.toString(estimatedSize));
        if (!result.exists()) {
            evictCache(estimatedSize);
        }
        return result;
    }

    private File getDirFile(String fileName, String folderName) {
        File destFolder = new File(getPartsDir(), folderName);
        destFolder.mkdirs();
        return new File(destFolder, plainFileName(fileName));
    }

    /**
     * Reduce a file name to its last path component so that it always names an entry
     * directly inside the folder it is resolved against.
     */
    private static String plainFileName(String fileName) {
        // "../../x.pdf" becomes "x.pdf", and a bare ".." becomes "__".
        String name = new File(fileName).getName();
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Returns the total bytes of all files under dir. cacheEntries may be null when only the sum
     * is wanted.
     */
    private static long scanFiles(File dir, List<CacheEntry> cacheEntries) {
        long sum = 0;
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // File.delete removes a directory only when it is empty, so only empty folders are
                // dropped here. Any folder with files is recursed into.
                if (file.delete()) {
                    // if we success in deleting the directory, it's
                    // contents will not be counted towards the cache
                    // size
                    continue;
                } else {
                    sum += scanFiles(file, cacheEntries);
                }
            } else {
                sum += file.length();
                if (cacheEntries != null) {
                    cacheEntries.add(new CacheEntry(file));
                }
            }
        }

        return sum;
    }

    /**
     * Create an AttachmentCache.
     *
     * @param appContext Application context
     * @return Attachment cache you can use.
     */
    public static AttachmentCache getInstance(Context appContext) {
        // Each call builds a new instance, and all shared state lives in the file system.
        return new AttachmentCache(appContext);
    }

    /**
     * Return the mimetype for the passed in attachment.
     *
     * @param part MessageSinglePart whose mimetype we want to know about.
     * @return Mimetype for file.
     */
    public static String getMimeType(MessageSinglePart part) {
        String mimeType = null;

        String contentType = part.getContentType();
        if (contentType != null) {
            // Parameters are dropped and the case is folded: "Text/HTML; charset=UTF-8" gives
            // "text/html".
            contentType = contentType.toLowerCase(Locale.US);
            int semicolon = contentType.indexOf(";");
            if (semicolon != -1) {
                contentType = contentType.substring(0, semicolon);
            }
            mimeType = contentType;
        } else {
            String ext = part.getFilePath();
            ext = new File(ext).getName();
            int idx = ext.lastIndexOf(".");
            // With no content type and no dot in the file name, null is returned.
            if (idx != -1) {
                ext = ext.substring(idx + 1);
                mimeType =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                ext);
            }
        }

        return mimeType;
    }

    private static File getDownloadTarget(MessageSinglePart part) {
        File dest = getDownloadFile(part.getFileName());
        if (dest.exists()) {
            // if a file of the same name already exists, we should
            // save under a different file name
            dest = uniqueFile(dest);
        }

        return dest;
    }

    private static File getDownloadFile(String fileName) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsDir, plainFileName(fileName));
    }

    /**
     * Check whether the file holds more than 65% of the estimated size.
     * @param file
     * @param estimatedSize
     * @return True if the file is mostly downloaded.
     */
    private static boolean isMostlyDownloaded(File file, long estimatedSize) {
        // Integer percentage, strictly above 65: with an estimate of 1000, 660 bytes counts and
        // 650 does not. A missing file has length 0, and a zero or negative estimate always gives
        // false.
        return (estimatedSize > 0 && (file.length() * 100 / estimatedSize) > 65);
    }

    /**
     * Copy the passed in part from the cache into the public Android Downloads directory.
     *
     * @param part MessageSinglePart to copy from cache to downloads.
     *
     * @return New file created from copying the attachment to downloads, or null.
     */
    public File copyFromCache(MessageSinglePart part) {
        logDebug("copyFromCache");
        if (!PermissionUtils.hasWriteExternalStoragePermission(appContext)) {
            return null;
        }

        // isCached looks only at the size folder, so a part held only as a draft reaches it after
        // getCachedPart has promoted it.
        if (!isCached(part)) {
            return null;
        }

        File copy = getDownloadTarget(part);
        File cacheFile = getCachedPart(part);

        if (copy.exists()) {
            copy = uniqueFile(copy);
        }

        if (copyFile(cacheFile, copy)) {
            return copy;
        } else {
            // error copying file
            return null;
        }
    }

    /**
     * Returns the file representing the MessageSinglePart in the cache.
     * @param part MessageSinglePart to search for in the cache.
     * @return File representing the MessageSinglePart.
     */
    public File getCachedPart(MessageSinglePart part) {
        File file = getCachedFile(part.getFileName(), part.getEstimatedSize());
        // copy a mostly downloaded draft of the part into the cache
        File draft = getDirFile(part.getFileName(), "draft");
        // Runs on every call and overwrites the cached copy whenever the draft passes the
        // threshold. The copy result is ignored, so the returned file may not exist.
        if (isMostlyDownloaded(draft, part.getEstimatedSize())) {
            file.getParentFile().mkdirs();
            copyFile(draft, file);
        }
        return file;
    }

    /**
     * True if file is already downloaded
     * @param part MessageSinglePart to be tested
     * @return True is file is downloaded
     */
    public boolean isCached(MessageSinglePart part) {
        // Checking can evict, because getCachedFile makes room when the entry is absent even
        // though nothing is written.
        File file = getCachedFile(part.getFileName(), part.getEstimatedSize());
        return (isMostlyDownloaded(file, part.getEstimatedSize()));
    }


    /**
     * Adds a file to cache from the specified uri. Also clears stale items to ensure there is sufficient space for
     * caching.
     * @param fileUri File to copy to cache.
     * @return Cached file, or null if it could not be written.
     */
    public File saveToCache(Uri fileUri, String fileName) {
        logDebug("saveToCache");
        // Saved into the shared draft folder, not a size folder. An existing draft with this name
        // is returned without being rewritten.
        File newlyCachedFile = getDirFile(fileName, "draft");
        logDebug("  file: " + newlyCachedFile.toString());
        if (!newlyCachedFile.exists()) {

            // clear stale items from the cache to ensure there is enough space for caching
            Cursor cursor = appContext.getContentResolver().query(fileUri, null, null, null, null);
            int fileSize = 0;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (!cursor.isNull(sizeColumn)) {
                            // The size is read as int. A missing or zero size, or any cursor
                            // error, leaves fileSize at 0 and skips eviction.
                            fileSize = cursor.getInt(sizeColumn);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
            if (fileSize > 0) {
                evictCache(fileSize);
            }

            logDebug("  writing to file!");
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];

            InputStream input = null;
            OutputStream output = null;
            try {
                newlyCachedFile.getParentFile().mkdirs();
                //use buffered input and output streams for speed
                input = new BufferedInputStream(appContext.getContentResolver().openInputStream(fileUri));
                output = new BufferedOutputStream(new FileOutputStream(newlyCachedFile));

                //read and write bytes
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                //close streams when we're done
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();

                // attempt to delete a potential partial copy of the file
                newlyCachedFile.delete();
                return null;
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        logDebug("  file saved: " + newlyCachedFile.toString());
        return newlyCachedFile;
    }
}
