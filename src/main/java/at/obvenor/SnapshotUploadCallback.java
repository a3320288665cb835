/*
 * Handles the reply to the snapshot metadata post made by SnapshotUploadTask. Success sends the
 * file's photo info through CodeUtils and posts SCAN_COMPLETE so the activity scans and shows the
 * file; failure deletes the local file unless it is a video, then posts VIDEO_MAX_TIMES, which
 * shows a toast and finishes the activity. Both reach the activity only through the static
 * cameraHandler, so after onDestroy nothing is posted.
 */
package at.obvenor;

import android.os.Message;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Lvideo.CodeUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

class SnapshotUploadCallback extends AsyncHttpResponseHandler {
    final SnapshotUploadTask task;

    public SnapshotUploadCallback(SnapshotUploadTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
        DebugLog.logError("sendSnapshotToServe", "success");
        // mediaInfo is read at reply time, so it reflects the latest capture's assign() rather
        // than the uploaded file's.
        CodeUtils.uploadPhotoInfo(task.listener.activity, task.filePath, task.listener.activity.mediaInfo);
        if (CameraCaptureActivity.cameraHandler != null) {
            CameraCaptureActivity.cameraHandler.sendMessage(Message.obtain(CameraCaptureActivity.cameraHandler,
                    CameraCaptureActivity.CameraHandler.SCAN_COMPLETE, task.filePath));
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
        DebugLog.logError("sendSnapshotToServe", "error");
        if (task.file.exists()) {
            if (!MediaFiles.isVideoFile(task.fileName)) {
                task.file.delete();
            }
        }
        if (CameraCaptureActivity.cameraHandler != null) {
            Message msg = Message.obtain(CameraCaptureActivity.cameraHandler,
                    CameraCaptureActivity.CameraHandler.VIDEO_MAX_TIMES, Integer.valueOf(statusCode));
            CameraCaptureActivity.cameraHandler.sendMessage(msg);
        }
    }
}
