/*
 * Drives the local viewer and the players that its play sign opens. viewer builds
 * LLocalImageShowActivity from a list of paths and a page index, and play clicks the visible play
 * sign and returns the intent it starts. runUntil advances the main-looper clock in 50 ms steps,
 * because the players' progress and completion run on that looper. box, ints and tinyMp4 build a
 * playable MP4 byte by byte, and DeviceVisualizer supplies the capture-size range that the audio
 * screen queries.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.R;
import at.obvenor.LCustomClass.ApiUrls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** The local viewer and the players: audio on MediaPlayer, video on ExoPlayer and on MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackJobsTest {

    /** Opens the viewer over the files as the album's grid does, at the given page. */
    static LLocalImageShowActivity viewer(List<String> paths, int position) {
        // The viewer reads the paths from "dataList" and its first page from "position"; the
        // ArrayList copy is there because putStringArrayListExtra takes only an ArrayList.
        Intent intent = new Intent(AppTestSupport.app(), LLocalImageShowActivity.class)
                .putStringArrayListExtra("dataList", new ArrayList<>(paths)).putExtra("position", position);
        LLocalImageShowActivity show = Robolectric.buildActivity(LLocalImageShowActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return show;
    }

    /** Clicks the play sign of the viewer's current page and returns the player it opens. */
    static Intent play(LLocalImageShowActivity show) {
        // The pager keeps neighbouring pages as children, so the loop keeps the last child whose
        // play sign is VISIBLE; at least one such page must exist.
        ViewPager pager = show.findViewById(R.id.viewPager);
        android.view.View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.PlayImageView).getVisibility() == android.view.View.VISIBLE) {
                page = pager.getChildAt(i);
            }
        }
        page.findViewById(R.id.PlayImageView).performClick();
        return shadowOf(AppTestSupport.app()).getNextStartedActivity();
    }

    /** Lets time pass on the main looper (the players' clocks run on it) until the condition holds. */
    static boolean runUntil(BooleanSupplier condition, long ms) {
        // Each pass advances the looper 50 ms and sleeps 5 ms of real time, so ms = 2000 allows at
        // most 40 passes; the loop stops early once the condition holds.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false, without checking the condition
                // again.
                return false;
            }
        }
        // The result is rechecked after the loop, so a condition that turns true on the last step
        // still counts.
        return condition.getAsBoolean();
    }

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An MP4 box's size counts its own 8-byte header: box("mdat", new byte[160]) writes size
        // 168.
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        out.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
        // ISO-8859-1 gives one byte per character, so a four-letter type such as "url " fills the
        // type field exactly.
        out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] ints(int... values) {
        // ByteBuffer is big-endian by default, which is the byte order MP4 fields use; ints(0x200)
        // gives 00 00 02 00.
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /**
     * The identity transform for MP4 headers: 0x10000 is 1.0 in 16.16 fixed point and 0x40000000
     * is 1.0 in 2.30.
     */
    static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    /** A one-second MP4 with one H.263 track of ten samples: the smallest file the extractor reads. */
    static byte[] tinyMp4() {
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes());
        byte[] moov = null;
        // Two passes: the first uses offset 0 only to measure moov; the second points stco at ftyp
        // + moov + 8, just past mdat's header. moov's length is the same in both passes because
        // the offset is a fixed four-byte field.
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) {
            byte[] entry = box("s263", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{0, (byte) 176, 0, (byte) 144},
                    ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1});
            // stts has 10 samples of 100 ticks each; at mdhd's timescale of 1000 that makes 1000
            // ticks, one second. stsc puts all 10 samples in one chunk, and stsz makes each 16
            // bytes, so 160 bytes of mdat in total.
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, 10, 100)),
                    box("stsc", ints(0, 1, 1, 10, 1)), box("stsz", ints(0, 16, 10)), box("stco", ints(0, 1, offset)));
            byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 1000, 0x55c40000)),
                    box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]), minf);
            // Width and height are shifted left by 16 because tkhd stores them in 16.16 fixed
            // point.
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 1000, 0, 0, 0, 0), ints(MATRIX), ints(176 << 16, 144 << 16));
            moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 1000, 0x10000), new byte[]{1, 0, 0, 0}, new byte[8], ints(MATRIX),
                    new byte[24], ints(2)), box("trak", tkhd, mdia));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ftyp);
        out.writeBytes(moov);
        // The 160 zero bytes match the ten 16-byte samples that stsz declares.
        out.writeBytes(box("mdat", new byte[160]));
        return out.toByteArray();
    }

    static File write(String dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        // The target folder may not exist in a fresh sandbox, so it is made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void localViewerPagesShowsInfoRotatesAndDeletes() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pw123456");
        File first = LocalAlbumJobsTest.seedPhoto(app, user, user, "20240301101010123", 30.60, 114.30);
        File second = LocalAlbumJobsTest.seedPhoto(app, user, user, "20240302111111456", 0, 0);
        LLocalImageShowActivity show = viewer(List.of(first.getPath(), second.getPath()), 0);
        ViewPager pager = show.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The test turns to the second page, and a tap on the page shows the title bar, so that
        // rotate, info and delete can be reached.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(0).findViewById(R.id.SubImageView).performClick(); // a tap shows the title bar
        show.findViewById(R.id.start_rotate).performClick();
        // The clock is advanced a second so the info tap is not swallowed by the once-a-second
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the info button takes one tap a second
        show.findViewById(R.id.buttonLocalpicMsg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getLatestPopupWindow());
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // Deleting from the second page removes the second photo and sets RESULT_OK, so the album
        // that started the viewer can refresh.
        show.findViewById(R.id.delete_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(second.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
    }

    /** The device's audio-effect engine, which Robolectric lacks: the capture sizes it offers. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Robolectric has no audio-effect engine, so this shadow returns the range 128 to 1024
            // for the audio screen to pick a capture size from.
            return new int[]{128, 1024};
        }
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void audioPlaysAndShowsItsCodeAndDetails() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pw123456");
        // 2048 zero bytes, which the size label reads as 2KB; the decoder's duration comes from
        // the media info registered below.
        File voice = write(MediaFiles.recordingsDir, "AT20240301101010123.m4a", new byte[2048]);
        String code = "时空印录制Time=20240301101010123&Stamp=1&User=" + user + "&Other=?A";
        LocalAlbumJobsTest.seedRows(app, user, user + "_20240301101010123.m4a", code, voice, 0, 0);
        Intent open = play(viewer(List.of(voice.getPath()), 0));
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        // the device's decoder: a three-second voice file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The media info is registered both under the plain path and under the Uri form, so the
        // fake player finds it whichever kind of data source the screen uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(voice.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayerActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        assertTrue(runUntil(() -> audio.player.isPlaying(), 2000));
        // A registered duration of 3000 ms appears as a label ending in 00:03.
        assertTrue(((TextView) audio.findViewById(R.id.endTime_tv)).getText().toString().endsWith("00:03"));
        // The date label is formatted from the Time field of the stamped code.
        assertEquals("2024年03月01日", ((TextView) audio.findViewById(R.id.YMDTime_tv)).getText().toString());
        assertNotNull(((ImageView) audio.findViewById(R.id.QRCode_iv)).getDrawable());
        assertEquals("大小 2KB", ((TextView) audio.findViewById(R.id.size_tv)).getText().toString());
    }

    @Test
    public void videoPlaysOnExoPlayerFromTheDeviceAndFromTheServer() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pw123456");
        // tinyMp4 gives one second of video, so ExoPlayer can play it to its end and the screen
        // then finishes within the eight-second wait.
        File video = write(MediaFiles.cameraDir, "AT20240301101010123.mp4", tinyMp4());
        // the intent the viewer's play sign sends (its page needs a decoded frame, which Robolectric can't give)
        Intent open = new Intent(app, LNewVideoPlayActivity.class).putExtra("url", video.getPath()).putExtra("filePath", video.getPath());
        LNewVideoPlayActivity local = Robolectric.buildActivity(LNewVideoPlayActivity.class, open).setup().get();
        // prepared, played to its end of one second, and the screen closes
        assertTrue(runUntil(local::isFinishing, 8000));

        String code = "时空印拍摄Time=20240301101010123&Stamp=1&User=" + user + "&Other=?V";
        // The same file is uploaded so the server copy can be streamed, and a reply containing "0"
        // in quotes is taken as success; on failure the reply text becomes the message of the
        // assert.
        String reply = HttpHelper.uploadFile(ApiUrls.getMainUrl("uploadFileServlet"), code, "", video.getPath());
        assertTrue(reply, reply.contains("\"0\""));
        Intent served = new Intent(app, LNewVideoPlayActivity.class)
                .putExtra("url", "https://www.media-host.example:8081/loganalysis/view/" + user + "_20240301101010123.MP4");
        LNewVideoPlayActivity remote = Robolectric.buildActivity(LNewVideoPlayActivity.class, served).setup().get();
        assertTrue(runUntil(remote::isFinishing, 8000));
    }

    @Test
    public void theMediaPlayerVideoScreenDropsAFileItCannotRead() throws Exception {
        Application app = AppTestSupport.app();
        // Sixteen zero bytes cannot be read as video: the MediaPlayer screen shows its toast,
        // finishes and deletes the file.
        File broken = write(MediaFiles.cameraDir, "AT20240302101010123.mp4", new byte[16]);
        VideoPlayerActivity refused = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("filePath", broken.getPath())).setup().get();
        assertEquals("视频读取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertFalse(broken.exists());
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void aVoiceClipUnderOneSecondPlaysToItsEnd() throws Exception {
        Application app = AppTestSupport.app();
        File voice = write(MediaFiles.recordingsDir, "AT20240303101010123.m4a", new byte[2048]);
        Intent open = new Intent(app, AudioPlayerActivity.class).putExtra("filePath", voice.getPath())
                .putExtra("codeContent", "时空印录制Time=20240303101010123&Stamp=1&User=u&Other=?A");
        // A duration of 800 ms, shorter than a second, checks that the progress bar still fills
        // when the playback ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(voice.getPath())), new ShadowMediaPlayer.MediaInfo(800, 0));
        AudioPlayerActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        assertTrue(runUntil(() -> audio.player.isPlaying(), 2000));
        // the progress ticks while it plays, then the bar is full at its end
        assertTrue(runUntil(() -> !audio.player.isPlaying(), 3000));
        // runUntil(() -> false, 600) simply advances the clock 600 ms, so the last progress update
        // runs before the bar is read; at the end it stands at 1000.
        runUntil(() -> false, 600);
        assertEquals(1000, ((android.widget.ProgressBar) audio.findViewById(R.id.mediaController_progress)).getProgress());
    }
}
