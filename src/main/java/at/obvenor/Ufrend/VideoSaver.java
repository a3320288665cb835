/*
 * Saves a server-held video into the device's DCIM/Camera folder under a given file name.
 * saveVideo first checks for an existing copy, then starts VideoDownloadTask. The task's
 * background step opens an authorised HTTP connection and streams the body to disk through
 * writeToFile, and its completion step shows a success or failure toast. Both the existence check
 * and the writer resolve the target path canonically and reject any name that lands outside that
 * folder.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;
import at.obvenor.http.TokenHelper;

class VideoSaver {
    private Context context;
    private String fileName;

    /**
     * @param context: context used to show toasts
     * @param fileName: file name of the video
     */
    VideoSaver(Context context, String fileName) {
        this.fileName = fileName;
        this.context = context;
    }

    private boolean fileExists(String fileName) {
        String filePathDir = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        File file = new File(filePathDir + fileName);
        // A name that resolves outside the Camera folder counts as not existing, so saveVideo
        // still downloads it and writeToFile then refuses it.
        return isInsideDir(filePathDir, file) && file.exists();
    }

    private boolean isInsideDir(String dirPath, File file) {
        try {
            // The trailing separator keeps a sibling folder such as Camera2 from matching the
            // Camera prefix.
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class VideoDownloadTask extends AsyncTask<String, Integer, File> {
        @Override
        protected File doInBackground(String... params) {
            return fetchVideo(params);
        }

        @Override
        protected void onPostExecute(File file) {
            showSaveResult(file);
        }

        protected File fetchVideo(String[] params) {
            String url = params[0];
            return downloadFile(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void showSaveResult(File file) {
            super.onPostExecute(file);
            // downloadFile returns null on any error, which arrives here as the failure toast.
            if (file != null && file.exists()) {
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void saveVideo() {
        if (!this.fileExists(this.fileName)) {
            String getVideoUrl = ApiUrls.singlePictureUrl + "?fileName=" + fileName;
            new VideoDownloadTask().execute(getVideoUrl);
            // The task runs asynchronously, so this toast appears before the download finishes.
            Toast.makeText(this.context, "正在保存...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, "您已经保存过该视频了", Toast.LENGTH_SHORT).show();
        }

    }

    private File writeToFile(InputStream input) {
        String filePathDir = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        File file = new File(filePathDir + this.fileName);

        // The folder check is repeated here because this is where the name is used to write.
        if (!isInsideDir(filePathDir, file)) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // An existing file is left untouched and returned as if just saved.
        if (!file.exists()) {
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);

                byte[] buffer = new byte[8192];
                int size;
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                while ((size = input.read(buffer, 0, 8192)) != -1) {
                    output.write(buffer, 0, size);
                }
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                StreamWriter.closeQuietly(output);
                // A failed copy removes the partial file, so a later fileExists check does not
                // mistake it for a saved video.
                file.delete();
                return null;
            } finally {
                // Runs on every exit, repeating the closes done above.
                StreamWriter.closeQuietly(output);
                StreamWriter.closeQuietly(input);
            }

            String filePath = file.getPath();
            // Only a completely written file reaches ImageUtils.scanMediaFile.
            ImageUtils.scanMediaFile(this.context, filePath);
        }

        return file;
    }

    private File downloadFile(String videoUrl) {
        try {
            URL url = new URL(videoUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Sets a six-second connect timeout; no read timeout is set.
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", TokenHelper.loadToken());

            InputStream inputStream = conn.getInputStream();

            return writeToFile(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
