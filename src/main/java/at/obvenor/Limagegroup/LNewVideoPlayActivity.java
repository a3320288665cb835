/*
 * Plays one video, given by the url extra, full screen with ExoPlayer. onCreate chooses a caching
 * data source for URLs under one server path and a plain default source otherwise, builds the
 * player with adaptive track selection and an event logger, binds it to the PlayerView and
 * prepares it with play-when-ready set. onPause and onResume save and restore play-when-ready,
 * onDestroy releases the player, and the end of playback closes the activity. The fullscreen
 * control switches between landscape and portrait.
 */
package at.obvenor.Limagegroup;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import at.obvenor.Limagegroup.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

// 播放视频
public class LNewVideoPlayActivity extends UBaseActivity implements View.OnClickListener,PlaybackPreparer {

    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Default buffering policy, passed to the player factory.
     */
    LoadControl loadControl = new DefaultLoadControl();
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackParameters;
    private MediaSource mediaSource;
    /**
     * Play-when-ready as it was in onPause, applied again in onResume, so a video the user paused
     * stays paused on return.
     */
    private boolean resumePlayback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turns off the window transition animation for opening this activity.
        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_video_play);
        applyFullscreen();
        // The intent has to carry a url extra, because contains is called on it right away.
        String url = getIntent().getStringExtra("url");
        // videos from the app's own server are played through the disk cache
        boolean streamVideo = url.contains("https://www.galleryapp.example:8081/loganalysis/view/");

        playerView = findViewById(R.id.player_view);
        // The plain factory uses a user agent built from the app name and a bandwidth meter; the
        // cache factory is used only for the matching server path.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "galleryapp"), new DefaultBandwidthMeter());
        CacheDataSourceFactory cacheFactory = new CacheDataSourceFactory(this,1048576000L, 104857600L);

        if(streamVideo) {
            mediaSource = new ExtractorMediaSource(Uri.parse(url),cacheFactory,
                    new DefaultExtractorsFactory(),null,null);
        } else {
            mediaSource = new ExtractorMediaSource(Uri.parse(url),dataSourceFactory,
                    new DefaultExtractorsFactory(),null,null);
        }
        DefaultRenderersFactory renderers =
                new DefaultRenderersFactory(this, 1);
        // Adaptive track selection with default parameters; trackParameters is kept alongside the
        // selector.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        trackParameters = new DefaultTrackSelector.ParametersBuilder().build();
        trackSelector.setParameters(trackParameters);

        player = ExoPlayerFactory.newSimpleInstance(this,renderers,trackSelector,loadControl);     // 创建一个适用的播放器
        player.setPlayWhenReady(true);
        EventLogger listener = new EventLogger(trackSelector);
        // EventLogger writes player events to the log.
        player.addAnalyticsListener(listener);

        playerView.setPlayer(player);   // 将播放器绑定到试图

        PlayerEventListener playerEventListener = new PlayerEventListener();
        player.addListener(playerEventListener);
        // With play-when-ready already set, playback starts once enough is buffered;
        // preparePlayback prepares the same mediaSource again.
        player.prepare(mediaSource);  // 准备播放资源

        // The fullscreen button comes from the player's control layout and is routed to onClick.
        ImageView fullscreenButton = playerView.findViewById(R.id.exo_fullscreen);
        fullscreenButton.setOnClickListener(this);
    }

    private void applyFullscreen() {
        // On API 21 and newer, draws content behind the status and navigation bars, hides the
        // status bar in sticky immersive mode and requests dark status-bar icons. Up to API 23 the
        // navigation bar is also made translucent, and its color is set to transparent.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                // noinspection deprecation
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumePlayback) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Fullscreen flags are set again on each configuration change, such as the rotation that
        // toggleOrientation requests.
        applyFullscreen();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves whether playback was on before pausing it.
        resumePlayback = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        // The player is released before the activity is torn down and is not used afterwards.
        player.release();
        super.onDestroy();
    }

    @Override
    public void preparePlayback() {
        if(player != null) {
            player.prepare(mediaSource);
        }
    }

    private class PlayerEventListener implements Player.EventListener {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d("state",String.valueOf(playbackState));
            // Buffering shows the spinner, and the end of playback finishes the activity, then
            // falls through to the default break.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    playerView.setShowBuffering(1);
                    break;
                case Player.STATE_ENDED:
                    LNewVideoPlayActivity.this.finish();
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int index) {
            player.getPlayerError();
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.exo_fullscreen) {
            toggleOrientation();
        }
    }

    private void toggleOrientation() {
        // Portrait switches to landscape with fit-to-view scaling; any other orientation goes back
        // to portrait with the width fixed.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }

    }

}
