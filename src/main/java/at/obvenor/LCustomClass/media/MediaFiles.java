/*
 * Classifies media paths by their file-name ending and names two folders under external storage.
 */
package at.obvenor.LCustomClass.media;

import android.os.Environment;
import android.text.TextUtils;

/**
 * Utilities class to manage media files.
 */
public class MediaFiles {
    /**
     * Both folder paths end with "/", so a file name can be appended to them directly.
     */
    public static final String cameraDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
    public static final String recordingsDir = Environment.getExternalStorageDirectory() + "/Recordings/";

    public static boolean isVideoFile(final String path) {
        if (TextUtils.isEmpty(path))
            return false;
        // Only the all-upper and all-lower suffixes match, so "clip.Mp4" is not treated as a
        // video; a null or empty path returns false.
        return path.endsWith(".MP4") || path.endsWith(".mp4");
    }

    public static boolean isImageFile(final String path) {
        return path.endsWith(".JPG") || path.endsWith(".jpg");
    }

    public static boolean isAudioFile(final String path) {
        return path.endsWith(".m4a");
    }

    public static boolean isAtgFile(final String path) {
        // Matches ".atg" anywhere in the path, not only at the end, so "a.atg.tmp" also counts.
        return path.contains(".atg");
    }
}
