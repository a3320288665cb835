package at.obvenor.Limagegroup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.MyMediaController;
import at.obvenor.R;
import at.obvenor.util.ImageUtils;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;
    MyMediaController mediaController;
    SurfaceView surfaceView;
    private long lastBackPressTime = 0;
    private String filePath = "";
    private String httpUrl = "";
    private boolean isPrepared = false;
    // 2: current screen is portrait, 1: current screen is landscape
    private static int orientationMode = 2;
    /**
     * Static playback position in ms. switchOrientation saves it and onPrepared seeks to it, so
     * playback resumes at the same spot.
     */
    private static int seekPosition = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero resources turn off the window transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        enterFullscreen();
        readIntentExtras();
        // A null thumbnail is taken to mean the video can't be read. The local file is then
        // deleted and the screen closed.
        if (MediaFiles.isVideoFile(filePath)) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            if (bitmap == null) {
                Toast.makeText(this, "视频读取失败", Toast.LENGTH_SHORT).show();
                deleteLocalFile();
                this.finish();
                return;//这个问题就在于虽然还是回退到上个界面，但是之前的代码还是会继续执行，所以这里必须要return
            }
        }

        //播放器初始化
        createListeners();
        setupVideoLayout();
        prepareMediaPlayer();
    }

    private void deleteLocalFile() {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void enterFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnBufferingUpdateListener bufferingListener;
    SurfaceHolder.Callback surfaceCallback;
    MyMediaController.PlayerControl controlCallback;

    /**
     * Preparation runs asynchronously and playback starts in onPrepared. Listeners are set before
     * prepareAsync so the callback is not missed. Any exception is only logged, and isPrepared
     * then stays false.
     */
    private void prepareMediaPlayer() {
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse(filePath));
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Mode 2 (portrait) requests landscape; any other value requests portrait.
     */
    private void toggleOrientation() {
        if (orientationMode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sizes the surface to the video's aspect ratio: landscape uses full screen height with width
     * = height * ratio, portrait uses full width with height = width / ratio. Example: a 1920x1080
     * video on a 1080-wide portrait screen gets height 607.
     */
    private void setupVideoLayout() {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(filePath);

        Configuration mConfiguration = this.getResources().getConfiguration();

        int videoHeight = 0;
        int videoWidth = 0;
        try {
            videoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the metadata can't be read both sizes stay 0. 0f / 0 is NaN, and the cast dimension
        // becomes 0.
        float ratio = (float) videoWidth / videoHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        int screenWidth, screenHeight;
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = ImageUtils.getScreenHeight(this);
            screenWidth = (int) (screenHeight * ratio);
            params.height = screenHeight;
            params.width = screenWidth;

        } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            screenWidth = ImageUtils.getScreenWidth(this);
            screenHeight = (int) (screenWidth / ratio);
            params.width = screenWidth;
            params.height = screenHeight;
        }
        // An orientation other than landscape or portrait leaves both dimensions at MATCH_PARENT.
        params.gravity = Gravity.CENTER;
        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
        surfaceView.setLayoutParams(params);
        surfaceView.getHolder().addCallback(surfaceCallback);

        // surfaceCreated arrives after this method returns, so mediaPlayer exists by the time
        // setDisplay is called.
        mediaPlayer = new MediaPlayer();
        mediaController = new MyMediaController(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        httpUrl = intent.getStringExtra("httpUrl");
        // Records the orientation this instance started in, which toggleOrientation and
        // setAnchorView use.
        Configuration mConfiguration = this.getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationMode = 1;
        } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationMode = 2;
        }
    }

    /**
     * Both fields may be null if onCreate finished early after an unreadable video.
     */
    private void releasePlayer() {
        if (mediaController != null) {
            mediaController.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Each finger lift toggles the controller. Showing it also re-applies the fullscreen
        // flags.
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(mediaController.isShowing()){
                mediaController.hide();
            }else{
                mediaController.show();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }
    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
    @Override
    public void onBackPressed() {
        // A first press, or one more than 1500 ms after the last, only shows a hint. A second
        // press within 1500 ms resets the statics and exits.
        if (System.currentTimeMillis() - lastBackPressTime > 1500) {
            Toast.makeText(this, "再按一次退出视频", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            orientationMode = 2;
            seekPosition = 0;
            this.finish();
        }
    }


    private void createListeners() {
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };

        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaController.setMediaPlayer(controlCallback);
                // The controller is attached only once the player is prepared, because its
                // callbacks query duration and position.
                mediaController.setAnchorView(((FrameLayout) findViewById(R.id.surfacecontainer)), orientationMode);

                mediaPlayer.start();
                // seekPosition is 0 on a fresh start, or the position saved before an orientation
                // switch.
                mediaPlayer.seekTo(seekPosition);
                // The controller callbacks check this flag before querying the player, which is
                // only valid after preparation.
                isPrepared = true;
            }
        };
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resets the statics so the next launch starts at 0 in portrait.
                orientationMode = 2;
                seekPosition = 0;
                isPrepared = false;
                VideoPlayerActivity.this.finish();
            }
        };
        bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.e("buffer", String.valueOf(percent));
            }
        };
        controlCallback = new MyMediaController.PlayerControl() {
            @Override
            public void start() {
                mediaPlayer.start();
            }

            @Override
            public void pause() {
                mediaPlayer.pause();
            }

            @Override
            public int getBufferPercentage() {
                // Buffering progress is always reported as 0.
                return 0;
            }

            @Override
            public int getDuration() {
                // Before preparation the duration is reported as 0.
                if (isPrepared) return mediaPlayer.getDuration();
                else return 0;
            }

            @Override
            public int getCurrentPosition() {
                int currentPosition = 0;
                try {
                    if (isPrepared) currentPosition = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return currentPosition;
            }

            @Override
            public void seekTo(int pos) {
                mediaPlayer.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                if (isPrepared) return mediaPlayer.isPlaying();
                else return false;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public void switchOrientation() {
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                // Portrait-shaped videos (narrower than tall) never trigger a rotation.
                if (videoWidth < videoHeight) {
                    return;
                }
                // Saves the position before rotating so onPrepared can seek back to it.
                seekPosition = mediaPlayer.getCurrentPosition();
                toggleOrientation();
            }

            @Override
            public void restoreFullscreen() {
                enterFullscreen();
            }
        };
    }

    /**
     * System UI flags can be cleared while the window lacks focus, so they are set again whenever
     * focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
