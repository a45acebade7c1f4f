/*
 * Produces scaled thumbnails from URLs, content URIs, files and resources. ThumbnailTask builds a
 * key from the source and size in the background and tries the shared disk cache from
 * getDiskCache. On a miss it decodes and stores the result, then hands any bitmap to the listener.
 * Each decode takes two passes over the source: decodeBounds reads only dimensions and picks a
 * power-of-two sample size, then decodeScaled resizes a reopened stream keeping the aspect ratio.
 * MemoryCache is a separate in-memory LRU sized in kilobytes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class ThumbnailUtils {

    /** Callback for notifying the loading context that a thumbnail has been loaded */
    public interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(ThumbnailTask task, Bitmap bitmap);
    }

    public static class MemoryCache {

        private LruCache<String, Bitmap> cache;

        /**
         * cacheSize is in kilobytes because sizeOf divides by 1024: a 200x200 ARGB_8888 bitmap of
         * 160000 bytes counts as 156, and one under 1 KB counts as 0.
         */
        public MemoryCache(int cacheSize) {
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // From KitKat on, getAllocationByteCount counts the whole backing buffer,
                    // which can exceed the pixel bytes of a reused bitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return bitmap.getAllocationByteCount() / 1024;
                    }
                    else
                        return bitmap.getByteCount() / 1024;
                }
            };
        }

        public Bitmap get(String key) {
            return cache.get(key);
        }

        public void put(String key, Bitmap bitmap) {
            cache.put(key, bitmap);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    }

    public static class DiskCache {

        private final DiskLruCache journal;

        /**
         * Returns null on a miss, with no journal, on a read error or when the bytes don't decode;
         * the stream is closed in the finally block.
         */
        public synchronized Bitmap get(String key) {
            if (journal != null) {
                InputStream is = null;
                try {
                    DiskLruCache.Snapshot s = journal.get(key);
                    if (s != null) {
                        is = s.getInputStream(0);
                    }
                    if (is != null) {
                        return BitmapFactory.decodeStream(is);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        public synchronized void put(String key, Bitmap bitmap) {
            OutputStream os = null;
            try {
                // A key is written only when no entry exists yet, so the first bitmap stored under
                // a key stays and a found snapshot is just closed; when edit yields no editor
                // nothing is written.
                DiskLruCache.Snapshot s = journal.get(key);
                if (s == null) {
                    DiskLruCache.Editor e = journal.edit(key);
                    if (e != null) {
                        try {
                            os = e.newOutputStream(0);
                        } catch (IOException ex) {
                            // Aborting releases the edit after a failed open, then the error goes
                            // to the outer handler.
                            e.abort();
                            throw ex;
                        }
                        // PNG is lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        e.commit();
                        os.close();
                    }
                } else {
                    s.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Private, so getDiskCache is the only way to create one; a failed open throws
         * IOException.
         */
        private DiskCache(File cacheFolder, int maxSizeInBytes) throws IOException {
            journal = DiskLruCache.open(cacheFolder, 1, 1, maxSizeInBytes);
        }
    }

    /**
     * Asynchronously loads thumbnail images
     *
     */
    public static class ThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {

        /**
         * Weak references keep a pending task from holding the Context or listener alive. Once the
         * Context is collected, caching and content decoding are skipped; once the listener is, no
         * result is delivered.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<OnThumbnailLoadedListener> listenerRef;

        private int width;
        private int height;
        /**
         * Exactly one of uri and url is set, depending on the constructor used.
         */
        private Uri uri;
        private URL url;

        public ThumbnailTask(Context context, Uri uri, int width, int height, ThumbnailUtils.OnThumbnailLoadedListener listener) {
            listenerRef = new WeakReference<>(listener);
            contextRef = new WeakReference<>(context);
            this.uri = uri;
            this.width = width;
            this.height = height;
        }

        public ThumbnailTask(Context context, URL url, int width, int height, ThumbnailUtils.OnThumbnailLoadedListener listener) {
            listenerRef = new WeakReference<>(listener);
            contextRef = new WeakReference<>(context);
            this.url = url;
            this.width = width;
            this.height = height;
        }

        /**
         * Null for a task built from a URL.
         */
        public Uri getUri() {
            return uri;
        }

        /**
         * Combines the source's string hash with the requested size, preferring the URL: hash
         * 12345 at 100x80 gives "12345.100.80". Locale.US keeps digits ASCII. Sources with equal
         * hashes share a key, and with no source the key is null.
         */
        private static String buildCacheKey(URL url, Uri uri, int reqWidth, int reqHeight) {
            String resourceIdentifier = null;
            if (url != null) {
                resourceIdentifier = url.toString();
            } else if (uri != null) {
                resourceIdentifier = uri.toString();
            }

            String key = null;
            if (resourceIdentifier != null) {
                key = String.format(Locale.US, "%d.%d.%d", resourceIdentifier.hashCode(), reqWidth, reqHeight);
            }

            return key;
        }

        /**
         * The varargs are not read; the source comes from the fields. A zero width or height
         * returns null at once. The disk cache is used only while the context is alive and a key
         * exists. A URL is fetched even without a context.
         */
        @Override
        protected Bitmap doInBackground(Uri... params) {
            if (width == 0 || height == 0) {
                return null;
            }

            String cacheKey = buildCacheKey(url, uri, width, height);
            Bitmap thumbnail = null;

            // Attempt to load from cache
            ThumbnailUtils.DiskCache diskCache = null;
            Context context = contextRef.get();
            if (context != null && cacheKey != null) {
                diskCache = ThumbnailUtils.getDiskCache(context);
                if (diskCache != null) {
                    thumbnail = diskCache.get(cacheKey);
                    if (thumbnail != null) {
                        return thumbnail;
                    }
                }
            }

            // Load from network
            if (url != null) {
                thumbnail = decodeUrl(url, width, height);
            }
            // Load from content URI
            else if (context != null && uri != null) {
                thumbnail = decodeContentUri(context, uri, width, height);
            }

            if (thumbnail != null && cacheKey != null && diskCache != null) {
                diskCache.put(cacheKey, thumbnail);
            }

            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped, and the listener is never called with null, so
            // failures are not reported to it.
            if (isCancelled()) {
                bitmap = null;
            }

            ThumbnailUtils.OnThumbnailLoadedListener listener = listenerRef.get();
            if (listener != null && bitmap != null) {
                listener.onThumbnailLoaded(this, bitmap);
            }
        }
    }

    public static Bitmap loadResourceBitmap(Context context, int resourceId) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            // the resource could not be decoded as a bitmap, so draw it onto one
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resourceId)).mutate();
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static Bitmap decodeContentUri(Context context, Uri contentUri, int width, int height) {

        // Returns null without reading when PermissionUtils.hasWriteExternalStoragePermission
        // reports false.
        if (!PermissionUtils.hasWriteExternalStoragePermission(context)) {
            return null;
        }

        Bitmap scaledBitmap = null;
        try {
            BitmapFactory.Options opts;
            // The bounds pass consumes the stream, so the URI is opened again for the real decode;
            // a null stream or an I/O error leaves the result null.
            InputStream stream = context.getContentResolver().openInputStream(contentUri);
            if (stream != null) {
                opts = decodeBounds(stream, width, height);
                stream.close();

                stream = context.getContentResolver().openInputStream(contentUri);
                if (stream != null) {
                    scaledBitmap = decodeScaled(stream, opts, width, height);
                    stream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    public static Bitmap decodeFile(File path, int width, int height) {

        Bitmap bitmap = null;
        try {
            // Same two-pass decode over a file; a missing file or read error gives null.
            InputStream stream = new BufferedInputStream(new FileInputStream(path));
            BitmapFactory.Options opts = decodeBounds(stream, width, height);
            stream.close();

            stream = new BufferedInputStream(new FileInputStream(path));
            bitmap = decodeScaled(stream, opts, width, height);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap decodeUrl(URL url, int width, int height) {

        Bitmap scaledBitmap = null;
        try {
            // Two separate connections are opened, so the resource is downloaded twice, once for
            // its bounds and once for its pixels.
            URLConnection connection = url.openConnection();
            InputStream stream = connection.getInputStream();
            BitmapFactory.Options opts = decodeBounds(stream, width, height);
            stream.close();

            connection = url.openConnection();
            stream = connection.getInputStream();
            scaledBitmap = decodeScaled(stream, opts, width, height);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    public static void startUrlTask(Context context, URL url, int width, int height, OnThumbnailLoadedListener listener) {
        ThumbnailTask task = createUrlTask(context, url, width, height, listener);
        task.execute();
    }

    /**
     * maxMemory is in kilobytes, the unit MemoryCache's sizeOf reports.
     */
    public static MemoryCache createMemoryCache(int maxMemory) {
        return new MemoryCache(maxMemory);
    }

    public static ThumbnailUtils.ThumbnailTask createUrlTask(Context context, URL url, int width, int height, OnThumbnailLoadedListener listener) {
        return new ThumbnailUtils.ThumbnailTask(context, url, width, height, listener);
    }

    public static ThumbnailUtils.ThumbnailTask createUriTask(Context context, Uri uri, int width, int height, OnThumbnailLoadedListener listener) {
        return new ThumbnailUtils.ThumbnailTask(context, uri, width, height, listener);
    }

    /**
     * One cache per process; it stays null after a failed open, so the next getDiskCache call
     * tries again.
     */
    private static ThumbnailUtils.DiskCache diskCache;

    /**
     * Synchronized so concurrent tasks share one lazily opened cache under attachmentThumbnails in
     * the app cache dir, capped at 8 MiB; the context matters only on the call that creates it.
     */
    public synchronized static ThumbnailUtils.DiskCache getDiskCache(Context context) {
        if (diskCache == null) {
            File cacheDir = new File(context.getCacheDir(), "attachmentThumbnails");
            try {
                diskCache = new DiskCache(cacheDir, 8 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return diskCache;
    }

    /**
     * Requested 200x150 from a 4000x3000 source: the halves are 2000 and 1500, and the size
     * doubles while both halves divided by it stay above the request. It passes 2, 4, 8 and stops
     * at 16, since 1500/16 = 93 is not above 150, decoding about 250x187. With neither requested
     * side positive the size stays 1.
     */
    private static int calculateSampleSize(int width, int height, int outWidth, int outHeight)
    {
        int sampleSize = 1;
        if (width > 0 || height > 0)
        {
            // Determine how much to scale down the image
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / sampleSize) > height) && ((halfWidth / sampleSize) > width))
            {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    private static Bitmap decodeScaled(final InputStream is, BitmapFactory.Options options, int reqWidth, int reqHeight) {

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

        Bitmap scaledBitmap = null;
        if (reqWidth != 0 && reqHeight != 0 && bitmap != null) {

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // The larger dimension is recomputed from the other to keep the aspect ratio. A
            // 250x187 decode requested at 200x150 is landscape, so the width becomes 250*150/187 =
            // 200, giving 200x150. Portrait or square images keep the requested width instead. The
            // float factor avoids truncating before the division.
            if (bw > bh) {
                reqWidth = (int)(1.0f * bw * reqHeight / bh);
            }
            else {
                reqHeight = (int)(1.0f * bh * reqWidth / bw);
            }

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            // createScaledBitmap can return the same object when the size already matches, and
            // that one must not be recycled.
            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }
        }
        else {
            scaledBitmap = bitmap;
        }

        return scaledBitmap;
    }

    private static BitmapFactory.Options decodeBounds(final InputStream is, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // inJustDecodeBounds reads only the header, filling outWidth and outHeight without
        // allocating pixels, yet still consumes the stream, hence the reopen in callers.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        int sampleSize = calculateSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // inPurgeable is set only up to KitKat; later releases ignore it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            options.inPurgeable = true;
        }

        return options;
    }

}
