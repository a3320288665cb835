package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import at.obvenor.AppTestSupport;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.http.TokenHelper;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** File info (LFileInfoActivity), opened from the info popup of a cloud picture. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoJobsTest {
    static final String LOG = "https://www.photo-cloud.example:8081/loganalysis/";

    /** Opens the file info page with the extras the info popup sends. */
    static LFileInfoActivity open(Application app, String name, String title) {
        Intent intent = new Intent(app, LFileInfoActivity.class);
        intent.putExtra("cloudFileName", name);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", "");
        intent.putExtra("remark", "");
        intent.putExtra("isBanSweepScan", false);
        intent.putExtra("isPublicSearch", false);
        return Robolectric.buildActivity(LFileInfoActivity.class, intent).setup().get();
    }

    static String snapshot(String name) throws Exception {
        return AppTestSupport.post(AppTestSupport.MAIN + "getSnapshot", TokenHelper.loadToken(), "fileName", name);
    }

    @Test
    public void subtitleRemarkAndFlagsAreSaved() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        String name = CloudSeed.upload(user, "20240308100000000", "jpg", CloudSeed.jpeg(Color.GREEN), "花园", null, 0, 0)[0];
        LFileInfoActivity info = open(app, name, "花园");

        // the flags save at once: public search (after the confirm dialog), scanning banned
        ((Switch) info.findViewById(R.id.public_to_search_st)).setChecked(true);
        ((MessageDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                // the server holds it, and the screen has had its reply
                java.lang.reflect.Field shown = LFileInfoActivity.class.getDeclaredField("publicSearch");
                shown.setAccessible(true);
                return snapshot(name).contains("\"publicFlag\":\"Y\"") && shown.getBoolean(info);
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        ((Switch) info.findViewById(R.id.st_allow_sweep_scan)).setChecked(true);
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                return AppTestSupport.post(LOG + "getPictureScanPermission", "", "fileName", name).contains("\"resultCode\":\"1\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        ((EditText) info.findViewById(R.id.subtitle_et)).setText("春天的花");
        ((EditText) info.findViewById(R.id.remark_et)).setText("第一张");
        info.findViewById(R.id.creategroup_finisi_btn).performClick();
        Intent result = shadowOf(info).getResultIntent();
        assertEquals("春天的花", result.getStringExtra("subtitle"));
        assertTrue(result.getBooleanExtra("isPublicSearch", false));
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                String row = snapshot(name);
                return row.contains("\"subtitle\":\"春天的花\"") && row.contains("%E7%AC%AC%E4%B8%80%E5%BC%A0");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void publicSearchOfAVideoNeedsVip2AndOfARecordingIsRefused() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pass1234");
        LFileInfoActivity video = open(app, "someone_20240308100000000.MP4", "视频");
        Switch videoSwitch = video.findViewById(R.id.public_to_search_st);
        videoSwitch.setChecked(true);
        assertFalse(videoSwitch.isChecked());
        assertEquals(app.getString(R.string.vip2_public_video), ShadowToast.getTextOfLatestToast());

        LFileInfoActivity audio = open(app, "someone_20240308100000000.m4a", "录音");
        Switch audioSwitch = audio.findViewById(R.id.public_to_search_st);
        audioSwitch.setChecked(true);
        assertFalse(audioSwitch.isChecked());
        assertEquals(app.getString(R.string.no_audio_public_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishKeepsThePageUntilTheSubtitleIsSavedHere() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        String name = CloudSeed.upload(user, "20240308110000000", "jpg", CloudSeed.jpeg(Color.RED), "河边", null, 0, 0)[0];
        FileCodeDbHelper codes = new FileCodeDbHelper(app, "atimespace_codepic", null);
        codes.insertFile(name, "", "", "1", "", "", "N", "");
        LFileInfoActivity info = open(app, name, "河边");
        ((EditText) info.findViewById(R.id.subtitle_et)).setText("夏天的河");
        info.findViewById(R.id.creategroup_finisi_btn).performClick();
        // the page stays until the reply, which it keeps on this device before closing
        assertFalse(info.isFinishing());
        assertTrue(AppTestSupport.idleUntil(info::isFinishing, 10000));
        assertEquals("夏天的河", codes.findByFileName(name).get(0).get("subtitle"));
    }
}
