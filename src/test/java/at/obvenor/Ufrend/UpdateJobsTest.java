/*
 * Forces the update path by lowering the installed version code to 0, then reaches the same update
 * check two ways: through the start screen, and through a connectivity broadcast while the login
 * screen and LMyService exist. Both tests wait for a dialog containing "去更新" and press its confirm
 * button. The first expects an ACTION_VIEW installer intent through the app's file provider and a
 * download byte-identical to target/resources.ap_. The second expects the progress dialog to reach
 * 100% and close, with no file kept and nothing started.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import at.obvenor.AccountJobsTest;
import at.obvenor.AppTestSupport;
import at.obvenor.LMyService;
import at.obvenor.MyloginActivity;
import at.obvenor.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A forced update, at the start and when the network comes back: the blocking dialog, the apk from the stand-in, the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /** Where the start's update and NetWorkChangedReceiver write the apk: the app's own external cache. */
    static File apk(Context app) {
        // The path is relative to getExternalCacheDir(), so it follows the external storage that
        // olderVersion() sets; both tests read it after the download.
        return new File(app.getExternalCacheDir(), "download/mydownload.apk");
    }

    /** The installed version is older than the stand-in's forced one; external storage where the code writes. */
    static Application olderVersion() {
        Application app = AppTestSupport.app();
        // Must be set before any external-cache lookup, so the download and apk() resolve to the
        // same directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        // Changing the shadow's package info changes what the app reads from its package manager,
        // so the installed version counts as older than the server's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        return app;
    }

    @Test
    public void aForcedUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        Application app = olderVersion();
        StartJobsTest.launch(app);
        assertTrue(AppTestSupport.idleUntil(() -> AccountJobsTest.dialogText().contains("去更新"), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity on the
        // next line still returns it.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("at.obvenor.fileprovider", install.getData().getAuthority());
        // The saved apk must match target/resources.ap_ byte for byte, so a truncated or altered
        // download fails here.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("target/resources.ap_")), Files.readAllBytes(apk(app).toPath())));
    }

    @Test
    public void whenTheNetworkComesBackTheSameCheckShowsTheForcedUpdate() throws Exception {
        Application app = olderVersion();
        Robolectric.buildActivity(MyloginActivity.class, new Intent(app, MyloginActivity.class)).setup();
        Robolectric.buildService(LMyService.class, new Intent(app, LMyService.class)).create();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected Wi-Fi info is set before the broadcast is sent, so whatever handles the
        // broadcast sees a connected network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppTestSupport.idleUntil(() -> AccountJobsTest.dialogText().contains("去更新"), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // Taken right after the confirm click, so this is the newest dialog, the download
        // progress, and not the update dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The test waits for the dialog to close rather than for a file, since on this path no
        // file is kept.
        assertTrue(AppTestSupport.idleUntil(() -> !progress.isShowing(), 10000));
        // the whole file came; the code's signer check refuses it (the stand-in's apk is unsigned): no installer
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        assertTrue(!apk(app).exists() && shadowOf(app).peekNextStartedActivity() == null);
    }
}
