/*
 * Builds its row of controls in code and keeps them in step with the player through a main-thread
 * handler that reruns progressUpdater every half second while the bar is shown. Each refresh reads
 * position, duration and buffer from PlayerControl and redraws the seek bar, the time text and the
 * play button label. A drag on the seek bar pauses those refreshes and seeks the player directly.
 * The bar does nothing until setAnchorView gives it a parent, and release detaches it and drops
 * the player.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback bar of VideoPlayerActivity: play/pause, a seek bar with the position and duration, and
 * a button that switches the screen orientation. It sits at the bottom of the anchor view the
 * player gives it and talks to the player only through PlayerControl.
 */
public class MyMediaController extends LinearLayout {

    private static final long PROGRESS_INTERVAL = 500L;

    private PlayerControl player;
    private FrameLayout anchor;
    private final Button playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final Button orientationButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showing = false;
    private boolean dragging = false;

    /**
     * Reschedules itself only while showing; hide removes any pending run, which ends the chain.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing) {
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public MyMediaController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        // 8 dp in pixels, e.g. 24 px at density 3.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        playButton = new Button(context);
        playButton.setOnClickListener(v -> togglePlay());
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // Progress runs 0 to 1000, read as per mille of the duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Computed in long: with a 240000 ms duration, progress 250 gives 60000 ms,
                    // while the int product would overflow for videos longer than about 35
                    // minutes.
                    long position = (long) player.getDuration() * progress / 1000L;
                    player.seekTo((int) position);
                    timeText.setText(formatTime((int) position) + "/" + formatTime(player.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While the thumb is held, updateProgress leaves the bar alone so it does not jump
                // under the finger; letting go redraws it from the player.
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                updateProgress();
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        orientationButton = new Button(context);
        orientationButton.setText("⇄");
        orientationButton.setOnClickListener(v -> {
            if (player != null) {
                player.switchOrientation();
            }
        });
        addView(orientationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMediaPlayer(PlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    /**
     * Puts the bar at the bottom of anchor and shows it. orientationMode is the player's: 1
     * landscape, 2 portrait; the button then offers the other one.
     */
    public void setAnchorView(FrameLayout anchor, int orientationMode) {
        // A view can have only one parent, so the bar leaves the previous anchor before joining
        // the new one.
        if (this.anchor != null) {
            this.anchor.removeView(this);
        }
        this.anchor = anchor;
        // Only the button's content description follows orientationMode; its text stays the same.
        orientationButton.setContentDescription(orientationMode == 1 ? "竖屏" : "横屏");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        anchor.addView(this, params);
        show();
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // Without an anchor the bar is not on screen, so show does nothing.
        if (anchor == null) {
            return;
        }
        showing = true;
        setVisibility(VISIBLE);
        updatePausePlay();
        // Removing before posting keeps a single updater chain even when show is called
        // repeatedly.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void hide() {
        showing = false;
        setVisibility(GONE);
        handler.removeCallbacks(progressUpdater);
    }

    /** Stops the updates and takes the bar off its anchor. */
    public void release() {
        hide();
        if (anchor != null) {
            anchor.removeView(this);
            anchor = null;
        }
        player = null;
    }

    private void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            // If the player cannot pause, a tap while playing changes nothing.
            if (player.canPause()) {
                player.pause();
            }
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        playButton.setText(player != null && player.isPlaying() ? "暂停" : "播放");
    }

    private void updateProgress() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            // Skipped for a zero or negative duration, so there is no division by zero; 30000 of
            // 120000 ms gives 250.
            seekBar.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage, 0 to 100, is scaled by 10 onto the same 0 to 1000 range.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
        timeText.setText(formatTime(position) + "/" + formatTime(duration));
        updatePausePlay();
    }

    private static String formatTime(int millis) {
        // Minutes are not wrapped into hours: 3725000 ms gives 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public interface PlayerControl {
        void start();

        void pause();

        int getBufferPercentage();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean canPause();

        /** Turns the screen between landscape and portrait. */
        void switchOrientation();

        void restoreFullscreen();
    }
}
