/*
 * Plays one audio file named by the launching Intent, starting it once asynchronous preparation
 * finishes, and shows a QR code plus date, extra-text and size details taken from a companion
 * content string. A Timer polls the player position every 500 ms on its own thread and posts it to
 * a main-thread Handler, which moves the 0–1000 progress bar and the elapsed-time label. User
 * drags on that bar are scaled back to milliseconds and passed to seekTo. The play button pauses
 * or resumes, making a new Timer on each resume, and onDestroy cancels the timer before releasing
 * the player.
 */
package at.obvenor.Limagegroup;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LMyViewClass.AudioWaveView;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

import com.google.zxing.WriterException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zxing.qrcode.QrCodeEncoder;

/**
 * Plays an audio file and shows its QR code and details.
 */

public class AudioPlayerActivity extends UBaseActivity {

    private ImageView qrCodeView;
    private ImageView playButton;       // 播放暂停按钮
    private TextView nowTimeView;
    private TextView endTimeView;
    private TextView firstInfoView;
    private TextView secondInfoView;
    private TextView thirdInfoView;
    private TextView sizeView;
    private ProgressBar progressBar;
    private AudioWaveView waveView;

    /**
     * Created in initPlayer and released only from onDestroy; the listeners, the seek listener and
     * every ProgressTask read this one instance.
     */
    MediaPlayer player;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    ExecutorService executor;
    /**
     * Replaced rather than reused after each cancel, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    Timer timer;
    /**
     * Backing buffer of timeFormatter; formatTime empties it before each call so results do not
     * pile up.
     */
    StringBuilder timeBuilder;
    Formatter timeFormatter;
    private PlayerHandler handler;

    private String filePath = "";
    private String codeContent = "";
    /**
     * Track length in milliseconds, 0 until onPrepared; ProgressTask posts nothing while it is 0,
     * and the bar math scales by it.
     */
    long duration = 0;
    int state = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // Order matters: the extras feed the QR code and info texts, the views must be bound
        // before they are filled or attached, and initPlayer creates the player and listeners that
        // preparePlayer wires up.
        readIntentExtras();
        bindViews();
        showFileInfo();
        initPlayer();
        preparePlayer();
    }

    private void showFileInfo() {
        // All three display fields are pulled out of codeContent by ShareUrlParser; only the third
        // is URL-decoded afterwards.
        String yearMonthDay = ShareUrlParser.parseDateText(codeContent);
        String dateWeak = ShareUrlParser.parseDateWithWeekday(codeContent);
        String other = ShareUrlParser.parseOther(codeContent);
        try {
            // UTF-8 is always supported on Java, so the ignored exception is not expected in
            // practice.
            other = URLDecoder.decode(other, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }
        long fileSize = 0;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // A read failure is printed and leaves the size at 0, so the label shows "0KB".
            fileSize = fis.available();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division truncates: 2,621,440 bytes becomes 2560 KB, and anything under 1024
        // bytes becomes 0 KB.
        fileSize = fileSize / 1024; // 计算size(KB)
        String sizeStr = "大小 ";
        if (fileSize < 1024) {
            sizeStr += (fileSize + "KB");
        } else {
            // For 2560 KB this gives 2.5, and ".##" prints at most two decimals, so the label
            // reads "大小 2.5M".
            double fSize = fileSize * 1.0 / 1024;
            DecimalFormat df = new DecimalFormat(".##");
            sizeStr += (df.format(fSize) + "M");
        }
        firstInfoView.setText(yearMonthDay);
        secondInfoView.setText(dateWeak);
        thirdInfoView.setText(other);
        sizeView.setText(sizeStr);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first, inside releasePlayer, keeps a pending ProgressTask from
        // querying a released player.
        releasePlayer();
        if (executor != null) executor.shutdown();
        // Clearing the weak reference makes any progress message still queued return without
        // touching this activity.
        if (handler != null) handler.clearActivity();
        super.onDestroy();
    }

    private void releasePlayer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            if (player != null) {
                player.stop();
                player.release();
            }
    }

    private void preparePlayer() {
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, Uri.parse(filePath));
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            // Playback starts in onPrepared; if any call above throws, the error is only printed,
            // prepareAsync is not reached and nothing auto-starts.
            player.prepareAsync(); // prepare async to not block main thread
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        qrCodeView = (ImageView) findViewById(R.id.QRCode_iv);
        playButton = (ImageView) findViewById(R.id.mediaController_play);
        progressBar = (ProgressBar) findViewById(R.id.mediaController_progress);
        waveView = (AudioWaveView) findViewById(R.id.wave_view);
        nowTimeView = (TextView) findViewById(R.id.nowTime_tv);
        endTimeView = (TextView) findViewById(R.id.endTime_tv);
        firstInfoView = (TextView) findViewById(R.id.YMDTime_tv);
        secondInfoView = (TextView) findViewById(R.id.weak_tv);
        thirdInfoView = (TextView) findViewById(R.id.other_tv);
        sizeView = (TextView) findViewById(R.id.size_tv);
        try {
            // The QR image encodes codeContent exactly as received; an encoder failure leaves the
            // image view empty.
            qrCodeView.setImageBitmap(QrCodeEncoder.encodeQrBitmap(codeContent));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // 设置滚动条最大值为1000
        progressBar.setMax(1000);
        // 设置滚动条监听器，响应用户主动操作
        ((SeekBar) progressBar).setOnSeekBarChangeListener(seekListener);
        executor = Executors.newSingleThreadExecutor();
        // Made on the main thread in onCreate, so its messages are handled there and may touch
        // views.
        handler = new PlayerHandler(this);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        codeContent = intent.getStringExtra("codeContent");
    }

    /**
     * play or pause audio
     */
    public void onClickPlay(View view) {
        // Pausing cancels the polling timer so the bar freezes; resuming starts a fresh Timer that
        // posts immediately, then every 500 ms.
        if (player.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_media_play);
            player.pause();
            waveView.disableVisualizer();
            timer.cancel();
        } else {
            playButton.setImageResource(R.drawable.ic_media_pause);
            player.start();
            waveView.enableVisualizer();
            timer = new Timer();
            timer.schedule(new ProgressTask(), 0, 500);
        }
    }

    private void initPlayer() {
         player = new MediaPlayer();
        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins as soon as preparation finishes, and getDuration is read only
                // now because the length is known only after prepare.
                player.start();
                playButton.setImageResource(R.drawable.ic_media_pause);
                duration = player.getDuration();
                endTimeView.setText(getResources().getString(R.string.label_duration) + " " + formatTime((int) duration));
                // Any earlier timer is cancelled first so two tasks never post positions at once.
                if (timer != null) timer.cancel();
                timer = new Timer();
                timer.schedule(new ProgressTask(), 0, 500);

            }
        };
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ic_media_play);
                waveView.disableVisualizer();
                timer.cancel();
                // Passing the full duration sets the bar to 1000 and shows the whole length as
                // elapsed.
                updateProgress((int) duration);
            }
        };
        waveView.attachVisualizer(player);
    }

    private void resetPlayback() {
        playButton.setImageResource(R.drawable.ic_media_play);
        waveView.disableVisualizer();
        timer.cancel();
        updateProgress((int) duration / 1000);
        state = 1;
    }

    private String formatTime(int timeMs) {
        // Example: 3,725,000 ms is 3725 s, giving 1 h 2 min 5 s and "1:02:05"; 125,000 ms gives
        // "02:05" because the hour is dropped when zero.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // NOTHING
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // NOTHING
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set in code by updateProgress also fires this callback, so only drags by
            // the user seek.
            if (!fromUser) {
                return;
            }
            // Maps the 0–1000 bar back to time: with duration 200,000 ms, progress 250 seeks to
            // 50,000 ms and shows "00:50".
            long seekPosition = duration * progress / 1000L;
            player.seekTo((int) seekPosition);
            if (nowTimeView != null) {
                nowTimeView.setText(formatTime((int) seekPosition));
            }
        }
    };

    private void updateProgress(int playPosition) {
        // 设置滚动条视图以及当前播放时间
        long pos = playPosition * 1000L / duration;
        progressBar.setProgress((int) pos);
        nowTimeView.setText(formatTime(playPosition));
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it only reads the position and hands it to the
            // main-thread handler in a what-1 message with a boxed Integer.
            int currentPosition = player.getCurrentPosition();
            if (duration > 0) {
                handler.sendMessage(Message.obtain(handler, 1, currentPosition));
            }
        }
    }

    static class PlayerHandler extends Handler {

        /**
         * A weak reference lets the activity be collected while messages are still queued on this
         * static handler.
         */
        private WeakReference<AudioPlayerActivity> activityRef;

        PlayerHandler(AudioPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioPlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // The boxed position from ProgressTask is unboxed here, on the main thread,
                    // before the views are updated.
                    activity.updateProgress(((Integer) msg.obj).intValue());
                    break;
                case 2:
                    activity.resetPlayback();
                default:
                    break;
            }
        }
    }
}
