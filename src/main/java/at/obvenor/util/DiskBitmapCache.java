/*
 * Stores bitmaps as JPEG files (quality 90) in one directory and tracks them in an access-ordered
 * map, so the least recently used files can be deleted once the entry count or total byte size
 * passes its limit. Callers get an instance through create, then put and get by string key. Each
 * key maps to a file named "cache_" plus the URL-encoded key, so a file left on disk is found
 * again by get or contains and re-registered. The map changes made in put and get happen while
 * holding the map's lock.
 */
package at.obvenor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskBitmapCache {
    /**
     * Maps each key to an absolute file path. The third constructor argument (true) sets access
     * order, so the first iterated entry is the least recently used one.
     */
    private final Map entries;
    private final int maxEntries = 100000;
    /**
     * The constructor replaces this value with its argument, so the 1 GiB initializer never takes
     * effect.
     */
    private long maxSize = 1073741824;
    private final File directory;
    private Bitmap.CompressFormat compressFormat;
    private int quality;
    private int entryCount = 0;
    /**
     * Sum of the file lengths registered by addEntry minus the lengths deleted by trimToSize; it
     * is bookkeeping only and is never recomputed from disk.
     */
    private long cacheSize = 0;
    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("cache_");
        }
    };
    private final int bufferSize = 4096;

    /**
     * mkdir creates only the last directory level, so a missing parent leaves cacheDir absent and
     * the method returns null; callers must handle a null cache.
     */
    public static DiskBitmapCache create(Context context, File cacheDir, long maxSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskBitmapCache(cacheDir,maxSize);
        }

        return null;
    }

    private DiskBitmapCache(File cacheDir, long maxSize) {
        compressFormat = Bitmap.CompressFormat.JPEG;
        quality = 90;
        entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));
        directory = cacheDir;

        this.maxSize = maxSize;
    }


    public void put(String key, Bitmap bitmap) {
        synchronized (entries) {
            // A key that is already present is never overwritten, so a second put keeps the first
            // file; the lookup also marks the key as recently used.
            if (entries.get(key) == null) {
                try {
                    String path = buildPath(directory,key);
                    if (compressToFile(bitmap, path)) {
                        addEntry(key, path);
                        trimToSize();
                    }
                } catch (Exception e) {

                }
            }
        }
    }


    private void addEntry(String key, String path) {
        entries.put(key, path);
        entryCount = entries.size();
        cacheSize += (new File(path)).length();
    }

    private void trimToSize() {
        int count = 0;
        // Evicts at most four files per call, so a cache far over its limit shrinks over several
        // puts. Example: with maxSize 20 MiB and cacheSize 20.5 MiB, the oldest file is deleted
        // and its length subtracted until the total fits or four files are gone.
        while( (entryCount > maxEntries || cacheSize > maxSize ) && count < 4){
            Map.Entry<String, String> oldest = (Map.Entry<String, String>) entries.entrySet().iterator().next();
            File path = new File(oldest.getValue());
            long fileSize =  path.length();

            entries.remove(oldest.getKey());
            path.delete();  // 删除文件

            entryCount = entries.size();
            cacheSize -= fileSize; // 总大小=总大小-文件大小
            count++;
        }
    }


    public Bitmap get(String key) {
        synchronized (entries) {
            try {
                String path = (String) entries.get(key);
                if (path == null) {
                    path = buildPath(directory, key);
                    // A file on disk that the map does not know is adopted, with its length added
                    // to cacheSize, before it is decoded.
                    if ((new File(path)).exists()) {
                        addEntry(key, path);
                        return BitmapFactory.decodeFile(path);
                    }
                } else {
                    return BitmapFactory.decodeFile(path);
                }
            } catch (OutOfMemoryError error) {

            }
            return null;
        }
    }

    public boolean contains(String key) {
        if (entries.containsKey(key)) {
            return true;
        } else {
            String path = buildPath(directory,key);
            if ((new File(path)).exists()) {
                addEntry(key, path);
                return true;
            } else {
                return false;
            }
        }
    }

    public void clear() {
        deleteFiles(directory);
    }

    private static void deleteFiles(File cacheDir) {
        File[] files = cacheDir.listFiles(cacheFileFilter);
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    public static String buildPath(File dir, String key) {
        try {
            // Asterisks are stripped before encoding, and the "cache_" prefix is what deleteFiles
            // filters on. Example: key "a b*80" becomes "cache_a+b80".
            return dir.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    private boolean compressToFile(Bitmap bitmap, String path) throws IOException {
        OutputStream stream = null;
        boolean result;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(path), bufferSize);
            // The flag returned by Bitmap.compress decides whether put registers the entry. The
            // stream is closed in every case, and an IOException propagates to put, which ignores
            // it.
            result = bitmap.compress(compressFormat, quality, stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return result;
    }
}
