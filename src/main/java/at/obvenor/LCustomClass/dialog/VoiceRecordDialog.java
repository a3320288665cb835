/*
 * Runs a modal voice-recording session: it asks the server for its clock and a per-recording
 * stamp, records microphone audio to an .m4a file with a countdown and a live volume icon, then
 * registers the clip with the server and may upload the file. Background work runs on a
 * single-thread executor and a Timer thread, and results return to the UI through RecordHandler
 * message codes that chain the steps: 2 fetches the stamp, 3 starts recording, 4 and 5 update the
 * volume icon and countdown, 0 releases the recorder and dismisses, and 1 reports a network
 * failure. The shared recording flag decides whether a tap or onStop ends a recording or just
 * closes the dialog. Callers learn the outcome through RecordResultListener. Two static helpers
 * draw QR-code cards from a clip's info string.
 */
package at.obvenor.LCustomClass.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.Lvideo.PhotoInfo;
import at.obvenor.Lvideo.PhotoSaver;
import at.obvenor.MainActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.ImageUtils;

import zxing.qrcode.QrCodeEncoder;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class VoiceRecordDialog extends Dialog {

    private MediaRecorder recorder;
    private ExecutorService executor;
    private String userName = "";
    private String otherUser = "";
    private String extraInfo = "";
    private TextView recordingTipView;
    private TextView restTimeView;
    private ImageView micSoundView;
    private ProgressBar waitBar;
    private LinearLayout micLine;
    private LinearLayout dialogLine;
    private ImageView cancelView;
    private TextView networkErrorView;
    private RecordHandler uiHandler;
    /**
     * Server time minus device time in ms, stored when the stamp arrives; startRecording adds it
     * to the device clock to get the clip's start time.
     */
    private long timeOffset = 0;
    /**
     * Text returned by the getCurrentTimeStamp request, embedded in the info string sent with the
     * snapshot.
     */
    private String stamp = "";
    private Timer timer;
    /**
     * Device time once startRecording has run, or 0 before that; finishRecording treats 0, or less
     * than 1000 ms elapsed, as too short and cancels.
     */
    private long recordStartTime = 0;
    /**
     * Recording limit in ms; bindViews sets it by VIP level, and it also seeds remainingSeconds.
     */
    private int maxDuration = 30000;
    private String timeText = "";
    /**
     * Server-adjusted start time in ms, used both for the file name and in the snapshot info.
     */
    private long startMillis = 0;
    private String filePath = "";
    private String recordInfo = "";

    /**
     * Starts true, so a tap during the initial server calls goes through finishRecording;
     * finishRecording or a network error clear it, and after that a tap simply dismisses.
     */
    private boolean recording = true;
    private RecordResultListener recordListener;

    private boolean locationEnabled = false;
    private String locationName = "";
    private double latitude = 0;
    private double longitude = 0;
    private int vipType = 0;
    /**
     * Filled in uploadRecording and read again by the later uploadFile task for its label.
     */
    private PhotoInfo locationHolder = new PhotoInfo();

    /**
     * Seconds left on the countdown, decremented once per second by updateCountdown.
     */
    private int remainingSeconds = 0;
    /**
     * Counts 100 ms timer ticks on the Timer thread; it wraps every 10 to trigger a countdown
     * step.
     */
    private int tickCount = 0;

    /**
     * Location values are kept only when isLocation is true, otherwise the name stays empty and
     * the coordinates stay 0; bindViews later overwrites locationEnabled from preferences but
     * leaves these values.
     */
    public VoiceRecordDialog(Context context,String otherUser,String extraInfo,MainActivity activity,int vipType,
                             boolean isLocation,String location,double latitude,double longitude) {
        super(context, R.style.voice_record_dialog_style);
        this.otherUser = otherUser;
        this.extraInfo = extraInfo;
        this.vipType = vipType;
        this.locationEnabled = isLocation;
        if (locationEnabled){
            this.locationName = location;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_voice_record_dialog);

        float density = ImageUtils.getDensity(getContext());

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        // With BOTTOM gravity, y is an offset up from the bottom edge: 116 dp, for example 348 px
        // at density 3.0.
        wl.gravity = Gravity.BOTTOM;
        wl.y = (int) (116 * density);

        window.setAttributes(wl);

        // Back presses and outside touches are blocked, so the session ends only through the
        // dialog's taps or the countdown; message 1 re-enables both after a network error.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // bindViews creates the executor and the handler, so it must run before fetchServerTime,
        // which posts to both.
        bindViews();

        fetchServerTime();

        setClickListeners();
    }

    private void setClickListeners() {
        dialogLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a session ends it as a save (subject to the minimum length); once
                // recording is false, the same tap just closes the dialog.
                if (recording){
                    finishRecording(false);
                }else{
                    dismiss();
                }
            }
        });
        cancelView.setOnClickListener(this::onCancelClicked);
    }

    private void onCancelClicked(View v) {
        // Cancelling deletes the clip instead of uploading it; if less than a second was recorded,
        // finishRecording replaces this tip with the too-short text.
        setTipText(getContext().getString(R.string.record_cancel));
        finishRecording(true);
    }

    @Override
    protected void onStop() {
        // While recording, stopping the dialog finishes the clip as a save; super.onStop runs only
        // when no recording is active.
        if (recording){
            finishRecording(false);
        }else {
            super.onStop();
        }
    }

    /**
     * stop() can throw when the recorder is in a bad state; the catch then resets and releases the
     * recorder and deletes the partial file. After that, a cancel deletes the file, and any other
     * finish goes on to uploadRecording(1).
     */
    private void releaseRecorder(boolean isCancel) {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }catch (Exception ee){
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }
        if(isCancel){
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }else {
            uploadRecording(1);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadRecording(int result){
        // The info string carries the adjusted time text, the server stamp and both user names.
        // locationHolder stores it together with the start time, offset, extra info and location,
        // and the three -1000.0 values fill the remaining arguments of assign.
        recordInfo = "时空印录制Time="+timeText+"&Stamp="+stamp+"&User="+userName+"&Other="+otherUser+"?A";
        locationHolder.assign(recordInfo,startMillis,timeOffset,extraInfo,
                locationName,latitude,longitude,
                -1000.0,-1000.0,-1000.0);

        // Takes the text after the first "AT" in the path; with the name built in startRecording
        // and no earlier "AT" in the directory, this is the 17-digit time text plus ".m4a".
        int pointIndex = filePath.indexOf("AT") + 2;
        String timeStr = filePath.substring(pointIndex);
        String fileName = ShareUrlParser.parseUser(locationHolder.label) + "_" + timeStr;
        File thisFile = new File(filePath);
        long fileLength = 0;
        if (thisFile.exists()){
            try {
                // available() is used as the file size; if the file is missing or reading fails, 0
                // is sent.
                fileLength = new FileInputStream(thisFile).available();
            } catch (IOException e) {
                // size stays 0
            }
        }
        // JSON object with latitude, longitude and place name from locationHolder, tagged with the
        // coordinate system label gcj02, sent as the antiFake parameter.
        Map map = new HashMap();
        map.put("latitude", String.valueOf(locationHolder.posX));
        map.put("longitude", String.valueOf(locationHolder.posY));
        map.put("location", locationHolder.text);
        map.put("coordinate","gcj02");
        String antiFake = new Gson().toJson(map);
        // Only the "other" part of the label is URL-encoded and substituted back, so the rest of
        // the label is sent unchanged as erCode.
        String befoUrlStr = ShareUrlParser.parseOther(locationHolder.label);
        String encodeUrlStr = MessageCodec.urlEncode(befoUrlStr);
        String newUrlStr = locationHolder.label.replace(befoUrlStr,encodeUrlStr);
        String remarkStr = MessageCodec.urlEncode(locationHolder.category);
        String url = ApiUrls.getMainUrl("addFileSnapshot");
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("fileName", fileName);
        params.put("erCode", newUrlStr);
        params.put("fileSize", String.valueOf(fileLength));
        params.put("remark", remarkStr);
        params.put("antiFake", antiFake);
        AuthHttpClient httpClient = new AuthHttpClient();
        // The snapshot request is retried up to 5 times with a 5000 ms timeout.
        httpClient.setMaxRetriesAndTimeout(5,5000);
        httpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);

                DebugLog.logError("sendSnapshotToServe","success");
                CodeUtils.uploadPhotoInfo(getContext(),filePath,locationHolder);
                if (recordListener != null) {
                    recordListener.onResult(result);
                }
                uploadFile(filePath);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                DebugLog.logError("sendSnapshotToServe","error");
                CodeUtils.uploadAndDeleteFile(getContext(),thisFile);
                if (recordListener != null) {
                    recordListener.onResult(0);
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadFile(String filePath) {
        // Auto upload counts as on when the preference has never been written.
        SharedPreferences sp = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        boolean autoUpload = sp.getBoolean("isAutoUpload",true);
        if (!autoUpload){
            return;
        }

        // The task is built with this dialog as its target, but its callbacks still read filePath,
        // locationHolder and getContext() straight from the dialog.
        SafeAsyncTask<Void, Void, String, VoiceRecordDialog> task = new SafeAsyncTask<Void, Void, String, VoiceRecordDialog>(this) {

            String servletUrl = ApiUrls.getMainUrl("uploadFileServlet");
            String fileName = "";

            @Override
            protected void onPreTarget(VoiceRecordDialog target) {
                super.onPreTarget(target);
                Toast.makeText(getContext(),getContext().getString(R.string.choose_upload),Toast.LENGTH_LONG).show();
            }

            @Override
            protected String runInBackground(VoiceRecordDialog target, Void... params) {
                String befoUrlStr = ShareUrlParser.parseUser(locationHolder.label);
                fileName = ShareUrlParser.buildFileName(filePath,befoUrlStr);
                String remark = CodeUtils.loadFileRemarks(getContext(),fileName);
                return HttpHelper.uploadFile(servletUrl,locationHolder.label,remark,filePath);
            }

            @Override
            protected void onPostTarget(VoiceRecordDialog target, String s) {
                super.onPostTarget(target, s);

                // The reply is expected as a JSON list whose first map holds resultCode. A null or
                // empty list shows nothing; "0" shows a success toast; "1" opens a dialog with the
                // stored error for this file; anything else, including a missing code (default
                // "-1"), shows a network-error toast.
                List<Map> listMap = JsonParser.parseList(s, new Gson());
                if (listMap == null) return;
                if (listMap.size() == 0) return;

                Map map = listMap.get(0);
                String resultCode = MapUtil.getString(map,"resultCode","-1");

                if (resultCode.equals("0")){
                    Toast.makeText(getContext(),getContext().getString(R.string.upload_succ),Toast.LENGTH_SHORT).show();
                }else if (resultCode.equals("1")){
                    new LoadingDialog(getContext(),getContext().getString(R.string.upload_fail),
                            PhotoSaver.getErrorMessage(getContext(),fileName),null,true).show();
                }else {
                    Toast.makeText(getContext(),getContext().getString(R.string.net_error),Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Runs on the executor; the reply is either the literal "networkError" or the server time in
     * ms. The offset is server minus device time: a server 2500 ms ahead gives 2500, which message
     * 2 passes on to fetchTimestamp.
     */
    private void fetchServerTime() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String requestUrl = ApiUrls.getMainUrl("getCurrentTime");
                String requestParams = "userName="+userName;
                String time = HttpHelper.fetchText(requestUrl,requestParams);
                if (time.equals("networkError")){
                    uiHandler.sendEmptyMessage(1);
                } else {
                    long offset = Long.parseLong(time) - System.currentTimeMillis();
                    uiHandler.sendMessage(Message.obtain(uiHandler,2,offset));
                }
            }
        });
    }

    /**
     * Second request, sent only after the offset is known, with otherUser URL-encoded. On success
     * it stores the stamp and the offset before posting message 3, so startRecording sees both.
     */
    private void fetchTimestamp(final long offset) {
        final String encodeOtherUrl = MessageCodec.urlEncode(otherUser);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String requestUrl = ApiUrls.getMainUrl("getCurrentTimeStamp");
                String requestParams = "userName="+userName+"&strOther="+encodeOtherUrl;
                String timestamp = HttpHelper.fetchText(requestUrl,requestParams);
                if (timestamp.equals("networkError")){
                    uiHandler.sendEmptyMessage(1);
                } else {
                    stamp = timestamp;
                    timeOffset = offset;
                    uiHandler.sendMessage(Message.obtain(uiHandler,3,offset));
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void startRecording() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
        try {
            //设置声音来源（麦克风）
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // Audio is captured at 8 kHz and encoded as AAC in an MPEG-4 container, so the clip is
            // saved as .m4a.
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(128000); //比特率

            //设置声音编码格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The start time uses the device clock shifted by the server offset, so the file name
            // and the snapshot info carry server time.
            startMillis = System.currentTimeMillis()+timeOffset;
            String timestampStr = String.valueOf(startMillis);
            // timeText is 14 digits of GMT+8 date-time followed by the last three digits of
            // startMillis; millis ending in 042 give a timeText ending in 042 and a file named AT
            // followed by those 17 digits and .m4a.
            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMddHHmmss");//时间格式
            dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            timeText = dateFmt.format(new Date(startMillis));//时空的时间戳
            timeText = timeText + timestampStr.substring(timestampStr.length()-3);
            String name = "AT"+timeText+".m4a";

            //获取存储录音文件的文件夹
            File albumFile = new File(MediaFiles.recordingsDir);
            // mkdir creates only the last directory level, so the parent of recordingsDir must
            // already exist.
            if (!albumFile.exists()) albumFile.mkdir();

            filePath = MediaFiles.recordingsDir+name;
            recorder.setOutputFile(filePath);
            // The recorder stops capturing by itself at the limit; independently, the countdown
            // calls finishRecording when it reaches 0.
            recorder.setMaxDuration(maxDuration);

            //准备
            recorder.prepare();
            //开始录音
            recorder.start();

            //计时器: 监听音量大小
            timer = new Timer();
            // The amplitude task runs every 100 ms on the Timer thread and reaches the UI only
            // through the handler.
            timer.schedule(new AmplitudeTask(),0,100);
        } catch (Exception e) {
            // recordStartTime is still 0 here, so the finishRecording call below shows the
            // too-short tip and forces a cancel.
            e.printStackTrace();
            // The recorder did not start: the clip is dropped as one that never began.
            finishRecording(true);
        }
        //记录开始录音的时间
        recordStartTime = System.currentTimeMillis();
    }

    /**
     * Besides binding views, this reads the user name and location flag from preferences, creates
     * the executor and handler, and sets the duration limit, all before any request is sent.
     */
    private void bindViews() {
        micLine = (LinearLayout)findViewById(R.id.mic_line);
        micSoundView = (ImageView)findViewById(R.id.mic_sound_iv);
        recordingTipView = (TextView)findViewById(R.id.recordingTip_tv);
        restTimeView = (TextView)findViewById(R.id.restTime_tv);
        waitBar = (ProgressBar)findViewById(R.id.wait_pb);
        networkErrorView = (TextView)findViewById(R.id.network_error_tv);
        dialogLine = (LinearLayout)findViewById(R.id.dialog_line);
        cancelView = (ImageView)findViewById(R.id.cancel_iv);

        SharedPreferences sp = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = sp.getString("userName", "");
        locationEnabled = sp.getBoolean("isLocation",false);

        // A single worker thread keeps the time and stamp requests strictly sequential.
        executor = Executors.newSingleThreadExecutor();
        uiHandler = new RecordHandler(this);

        int vipLevel = AppPrefs.getUserIntProperty(getContext(),"userVIPLevel");
        // Levels 0 and 1 keep 30000 ms, levels 2 and 3 get 60000 ms, and any other level keeps the
        // field's initial 30000; remainingSeconds therefore becomes 30 or 60.
        if(vipLevel == 0){
            maxDuration = 30000; //非会员的录音时间
        }else if(vipLevel == 1){
            maxDuration = 30000; //普通会员的录音时间
            restTimeView.setText(R.string.vip_3min);
        }else if(vipLevel == 2){
            maxDuration = 60000; //高级会员的录音时间
            restTimeView.setText(R.string.vip_5min);
        }else if(vipLevel == 3){
            maxDuration = 60000; //超级会员的录音时间
            restTimeView.setText(R.string.vip_5min);
        }
        remainingSeconds = maxDuration / 1000;
    }

    /**
     * Static and holding only a weak reference, so queued or delayed messages, such as the 500 ms
     * finish message, do not keep a discarded dialog alive; messages that arrive after it has been
     * collected are ignored.
     */
    static class RecordHandler extends Handler {

        private WeakReference<VoiceRecordDialog> activityWeakRef;

        RecordHandler(VoiceRecordDialog dialog) {
            activityWeakRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VoiceRecordDialog dialog = activityWeakRef.get();
            if (dialog == null) return;

            switch (msg.what) {
                // Posted by finishRecording with the cancel flag as obj.
                case 0:
                    //释放资源
                    dialog.releaseRecorder((boolean) msg.obj);
                    dialog.dismiss();
                    break;

                case 1:
                    //网络异常：设置对话框可取消，显示'网络异常'
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.waitBar.setVisibility(View.GONE);
                    dialog.networkErrorView.setVisibility(View.VISIBLE);
                    if (dialog.recordListener != null) {
                        dialog.recordListener.onResult(0);
                    }
                    // Clearing the flag makes the next tap dismiss the dialog instead of calling
                    // finishRecording.
                    dialog.recording = false;
                    break;

                case 2:
                    //获取签名
                    dialog.fetchTimestamp((long) msg.obj);
                    break;
                case 3:
                    // A dialog finished while the stamp was loading does not start recording.
                    if (!dialog.recording) break;
                    dialog.waitBar.setVisibility(View.GONE);
                    dialog.micLine.setVisibility(View.VISIBLE);
                    dialog.setTipText(dialog.getContext().getString(R.string.start_tip));
                    dialog.recordingTipView.setVisibility(View.VISIBLE);
                    dialog.restTimeView.setVisibility(View.VISIBLE);
                    dialog.startRecording();
                    break;

                case 4:
                    //更新音量图标
                    dialog.updateVolumeIcon((double) msg.obj);
                    break;

                case 5:
                    //更新倒计时
                    dialog.updateCountdown();
                    break;
            }
        }
    }

    /**
     * Runs once per second through message 5. It decrements first and then formats minutes:seconds
     * by range, so 75 becomes "01:15", 60 becomes "01:00" and 29 becomes "00:29"; a 30-second
     * limit first shows "00:29". Reaching 0 finishes the clip as a save.
     */
    private void updateCountdown(){
        remainingSeconds--;
        String restTimeText = "";
        if (remainingSeconds > 240){
            restTimeText = "04:";
            int restSecond = remainingSeconds - 240;
            restTimeText += String.format("%02d",restSecond);
        }else if (remainingSeconds > 180){
            restTimeText = "03:";
            int restSecond = remainingSeconds - 180;
            restTimeText += String.format("%02d",restSecond);
        }else if (remainingSeconds > 120){
            restTimeText = "02:";
            int restSecond = remainingSeconds - 120;
            restTimeText += String.format("%02d",restSecond);
        }else if (remainingSeconds >= 60){
            restTimeText = "01:";
            int restSecond = remainingSeconds - 60;
            restTimeText += String.format("%02d",restSecond);
        }else{
            restTimeText = "00:";
            restTimeText += String.format("%02d",remainingSeconds);
        }
        restTimeView.setText(restTimeText);
        if(remainingSeconds==0){
            finishRecording(false);
        }
    }

    /**
     * Maps the dB value from AmplitudeTask onto bands about 6 dB wide: 45 or less shows no icon,
     * and higher values show levels 1 to 7. For example, amplitude 1000 gives 60 dB, which falls
     * in the band above 57 up to 63 and shows level 3.
     */
    private void updateVolumeIcon(double volume) {
        if (volume <= 45.0){
            micSoundView.setImageDrawable(null);
        }else if (volume <= 51.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_1);
        }else if (volume <= 57.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_2);
        }else if (volume <= 63.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_3);
        }else if (volume <= 69.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_4);
        }else if (volume < 75.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_5);
        }else if (volume < 81.0){
            micSoundView.setImageResource(R.drawable.pic_recording_volume_6);
        }else {
            micSoundView.setImageResource(R.drawable.pic_recording_volume_7);
        }
    }

    /**
     * Stops amplitude sampling, decides between cancel and save, and posts message 0 after 500 ms;
     * the handler then releases the recorder and dismisses. recording is cleared at once, so
     * another tap during the delay dismisses instead of finishing a second time.
     */
    public void finishRecording(boolean isCancel) {

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // 录音时间太短，取消发送 (also when recording has not started yet: start time is still 0)
        if (recordStartTime == 0 || System.currentTimeMillis() - recordStartTime < 1000) {
            isCancel = true;
            setTipText(getContext().getString(R.string.record_short));
        }else if (!isCancel){
            setTipText(getContext().getString(R.string.file_saving));
        }
        //延时0.5秒的目的，让用户看到结束信息
        uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 0, isCancel), 500);
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setTipText(String text) {
        recordingTipView.setText(text);
    }

    public void setResultListener(RecordResultListener listener) {
        this.recordListener = listener;
    }

    class AmplitudeTask extends TimerTask {
        @Override
        public void run() {
            // getMaxAmplitude returns the peak since the previous call, so each tick reports the
            // peak of its 100 ms window. Only ratios above 1 are converted, which keeps the log
            // positive; for example, 20·log10(1000) = 60.
            if (recorder != null) {
                double ratio = recorder.getMaxAmplitude() / 1.0;
                Log.e("maxAmplitude", "振幅" + ratio);
                double db = 0;// 分贝
                if (ratio > 1) {
                    db = 20 * Math.log10(ratio);
                    uiHandler.sendMessage(Message.obtain(uiHandler, 4, db));
                }
            }
            // Every tenth tick, about once per second, posts message 5 to drive the countdown.
            tickCount += 1;
            if (tickCount == 10){
                uiHandler.sendEmptyMessage(5);
                tickCount = 0;
            }
        }
    }

    /**
     * Returns the cached bitmap if a decodable file exists in the thumbnailsOriginal cache
     * directory under the hashed id/time key. Otherwise it draws a fresh 540×540 gray card, or
     * returns null if QR encoding fails.
     */
    public static Bitmap createThumbnail(String photoInfo,Context context) {
        String saveName = ShareUrlParser.parseId(photoInfo) +"_"+ ShareUrlParser.parseTime(photoInfo) +".m4a";
        saveName = "cache_"+CacheKeys.hashKey(saveName);
        File cacheFile = AppPrefs.getCacheFile(context,"thumbnailsOriginal");
        if (!cacheFile.exists()) cacheFile.mkdirs();
        File toSaveFile = new File(cacheFile,saveName);

        Bitmap bitmap = BitmapFactory.decodeFile(toSaveFile.getPath());
        if (bitmap != null) return bitmap;

        String time = ShareUrlParser.parseDateText(photoInfo);
        String date = ShareUrlParser.parseDateWithWeekday(photoInfo);
        String url = ShareUrlParser.parseOther(photoInfo);
        String urlStr = "";
        try {
            // If decoding fails, urlStr becomes empty, so the "other" segment is removed from the
            // QR text and a blank third line is drawn.
            urlStr = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            urlStr = "";
            e.printStackTrace();
        }
        Bitmap qrCode;
        Bitmap qrCompress;//二维码
        Bitmap source;//录音文件图标
        Bitmap output;//最终输出图
        int imgWidth = 540,imgHeight = 540;
        int realWidth,realHeight,printLeftMargin,printTopMargin;
        float paintRatio;//绘制文字
        float density = ImageUtils.getDensity(context);
        int addHeight = 60;
        output = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        realWidth = output.getWidth();
        realHeight = output.getHeight();
        output.eraseColor(Color.GRAY);

        // The QR code encodes the info string with its "other" part URL-decoded.
        String switchStr = photoInfo.replace(url,urlStr);
        qrCode = null;
        try {
            qrCode = QrCodeEncoder.encodeQrBitmap(switchStr);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (qrCode == null) return null;
        int qrCodeWidth = 100;
        int qrCodeHeight = 100;
        qrCompress = Bitmap.createScaledBitmap(qrCode, qrCodeWidth, qrCodeHeight, false);

        source = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_audio_pic);
        source = Bitmap.createScaledBitmap(source, output.getWidth()/2, output.getHeight()/2, false);

        // Coordinates are designed for a 1080 px width and scaled by paintRatio, here 540/1080 =
        // 0.5: the 100×100 QR is drawn at (30, 30), the text size is 20, and the audio icon,
        // scaled to 270×270, is centred at (135, 135).
        paintRatio = realWidth/1080.0f;
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        printLeftMargin =  60;
        printTopMargin =  60;
        canvas.drawBitmap(qrCompress, printLeftMargin*paintRatio, printTopMargin*paintRatio, null);
        canvas.drawBitmap(source, (output.getWidth()-source.getWidth())/2, (output.getHeight()-source.getHeight())/2, null);
        paint.setAntiAlias(true );
        paint.setShadowLayer(3, 1, 1, 0xFF444444);
        paint.setTextSize( 40 *paintRatio);
        paint.setColor(Color.WHITE);
        // At density 2.0, text x is (260 + 60/6·2)·0.5 = 140. The three lines (time, date with
        // weekday, decoded other part) sit 40 + 8·density design px apart before scaling.
        float x = ( 260 +addHeight/6.0f*density)*paintRatio;
        canvas.drawText(time, x, (printTopMargin+30)*paintRatio,paint);
        canvas.drawText(date, x,(printTopMargin+70+8.0f*density)*paintRatio,paint);
        canvas.drawText(urlStr,x,(printTopMargin+110+16.0f*density)*paintRatio,paint);
        canvas.save();
        canvas.restore();

        return  output;

    }

    /**
     * Draws the same kind of card at 200×200, without a cache lookup or audio icon. paintRatio is
     * 200/1080 ≈ 0.185, so the QR is (int)(300·0.185) = 55 px square at about (11, 11) and the
     * text size is about 11; at density 2.0 the text x is (390 + 10·2)·0.185 ≈ 75.9. Returns null
     * if QR encoding fails.
     */
    public static Bitmap createCoverBitmap(String photoInfo,Context context) {
        String saveName = ShareUrlParser.parseId(photoInfo) +"_"+ ShareUrlParser.parseTime(photoInfo) +".m4a";

        String time = ShareUrlParser.parseDateText(photoInfo);
        String date = ShareUrlParser.parseDateWithWeekday(photoInfo);
        String url = ShareUrlParser.parseOther(photoInfo);
        String urlStr = "";
        try {
            urlStr = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            urlStr = "";
            e.printStackTrace();
        }
        Bitmap qrCode;
        Bitmap qrCompress;//二维码
        Bitmap output;//最终输出图
        int imgWidth = 200,imgHeight = 200;
        int realWidth,realHeight,printLeftMargin,printTopMargin;
        float paintRatio;//绘制文字
        float density = ImageUtils.getDensity(context);
        int addHeight = 80;
        output = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        realWidth = output.getWidth();
        realHeight = output.getHeight();
        output.eraseColor(Color.GRAY);
        paintRatio = realWidth/1080.0f;
        String switchStr = photoInfo.replace(url,urlStr);
        qrCode = null;
        try {
            qrCode = QrCodeEncoder.encodeQrBitmap(switchStr);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (qrCode == null) return null;
        int qrCodeWidth = (int) (300*paintRatio);
        int qrCodeHeight = qrCodeWidth;
        qrCompress = Bitmap.createScaledBitmap(qrCode, qrCodeWidth, qrCodeHeight, false);


        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        printLeftMargin =  60;
        printTopMargin =  60;
        canvas.drawBitmap(qrCompress, printLeftMargin*paintRatio, printTopMargin*paintRatio, null);
        paint.setAntiAlias(true );
        paint.setShadowLayer(3, 1, 1, 0xFF444444);
        paint.setTextSize( 60 *paintRatio);
        paint.setColor(Color.WHITE);
        float x = ( 390+addHeight/8.0f*density)*paintRatio;
        canvas.drawText(time, x, (printTopMargin+50)*paintRatio,paint);
        canvas.drawText(date, x,(printTopMargin+110+12.0f*density)*paintRatio,paint);
        canvas.drawText(urlStr,x,(printTopMargin+170+24.0f*density)*paintRatio,paint);
        canvas.save();
        canvas.restore();
        return  output;

    }

    /**
     * Receives 1 once the clip is registered with the server, and 0 when the time or stamp request
     * or the snapshot registration fails; cancelled or too-short clips trigger no call.
     */
    public interface RecordResultListener {
        void onResult(int result);
    }

}
