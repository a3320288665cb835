/*
 * Posts a snapshot record for a recorded file to the "addFileSnapshot" endpoint. onPreTarget runs
 * first on the activity side and reads everything from the shared mediaInfo and the angle fields:
 * display name, file size, location JSON, optional rotation JSON, encoded label and remark.
 * runInBackground then only fills the form and starts an AuthHttpClient post, whose
 * SnapshotUploadCallback handles the reply.
 */
package at.obvenor;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class SnapshotUploadTask extends SafeAsyncTask<Void, Void, String, CameraCaptureActivity> {
    final CameraCaptureActivity.RecordingFinishListener listener;
    final String filePath;
    String fileName = "";
    long fileSize = 0;
    String antiFake = "";
    String photoParams = "";
    private String erCode = "";
    private String remark = "";
    File file;

    public SnapshotUploadTask(CameraCaptureActivity.RecordingFinishListener listener, CameraCaptureActivity activity, String filePath) {
        super(activity);
        this.listener = listener;
        this.filePath = filePath;
    }

    @Override
    protected void onPreTarget(CameraCaptureActivity activity) {
        super.onPreTarget(activity);
        // Read at pre-execute time, so a later capture's assign() does not alter these fields.
        fileName = ShareUrlParser.buildDisplayName(listener.activity.mediaInfo.label);
        file = new File(filePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // available() supplies the size; on a read error, or when the file is missing,
                // fileSize stays 0.
                fileSize = in.available();
            } catch (IOException ignored) {

            }
        }
        Map<String, String> antiFakeMap = new HashMap<>();
        antiFakeMap.put("latitude", String.valueOf(listener.activity.mediaInfo.posX));
        antiFakeMap.put("longitude", String.valueOf(listener.activity.mediaInfo.posY));
        antiFakeMap.put("location", listener.activity.mediaInfo.text);
        antiFakeMap.put("coordinate", "gcj02");  //高德地图使用
        Gson gson = new Gson();
        antiFake = gson.toJson(antiFakeMap);

        // Rotation JSON is sent only when none of the three angles still holds -1000; otherwise
        // photoParams stays an empty string.
        if (!(listener.activity.pitch == -1000 || listener.activity.roll == -1000 || listener.activity.azimuth == -1000)) {
            Map<String, String> photoParamsMap = new HashMap<>();
            photoParamsMap.put("rotationZ", String.valueOf(listener.activity.mediaInfo.scaleX));
            photoParamsMap.put("rotationX", String.valueOf(listener.activity.mediaInfo.scaleY));
            photoParamsMap.put("rotationY", String.valueOf(listener.activity.mediaInfo.angle));
            photoParams = gson.toJson(photoParamsMap);
        }
        // Only the part returned by parseOther is URL-encoded inside the label, so the label's
        // other separators stay as they are.
        String source = ShareUrlParser.parseOther(listener.activity.mediaInfo.label);  // 获取排列组合的那个二维码
        String dest = MessageCodec.urlEncode(source); //进行转码，使串中可以包含：&等字符
        erCode = listener.activity.mediaInfo.label.replace(source, dest);
        remark = MessageCodec.urlEncode(listener.activity.mediaInfo.category);
    }

    @Override
    protected String runInBackground(CameraCaptureActivity activity, Void... params) {
        String Url = ApiUrls.getMainUrl("addFileSnapshot");
        RequestParams param = new RequestParams();
        param.put("fileName", fileName);
        param.put("erCode", erCode);
        param.put("fileSize", String.valueOf(fileSize));
        param.put("remark", remark);
        param.put("antiFake", antiFake);
        param.put("photoParams", photoParams);
        AuthHttpClient client = new AuthHttpClient();
        // 5 retries with a 5000 ms timeout; post returns at once and the reply arrives in the
        // callback, so this method always returns null.
        client.setMaxRetriesAndTimeout(5, 5000);
        client.post(Url, param, new SnapshotUploadCallback(this));
        return null;
    }
}
