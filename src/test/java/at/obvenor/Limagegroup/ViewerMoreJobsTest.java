/*
 * Exercises the two picture viewers under Robolectric with native graphics, so decoded drawables
 * carry real sizes. One path checks the album and search viewer's rotate, share, delete and report
 * controls. Another follows a scanned stamp code to the file's info screen and then to the
 * single-picture viewer. Each screen is reached by reading the intent that an earlier screen
 * started and building that activity from it. The viewer's private list of file names is read by
 * reflection, both to find a page, whose image is tagged with its file name, and to check what the
 * list holds after a delete.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.ucomplain.UComplainActivity;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zxing.android.CaptureActivity;
import zxing.android.ScanJobsTest;

/** The viewers' controls (rotate, report), and a scanned stamped file (LImageInfoActivity, then LSingleImageShowActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMoreJobsTest {
    static Intent next(Application app) {
        // Polls for up to 10 s with peek, which leaves the intent queued, and only then removes it
        // with get; the test fails if nothing was started.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    static Drawable shown(ImageView view) {
        // Unlike next, this does not assert: if no drawable arrives within 10 s it returns null,
        // and the caller then fails on first use.
        AppTestSupport.idleUntil(() -> view.getDrawable() != null, 10000);
        return view.getDrawable();
    }

    /** Rotating turns the shown picture a quarter (width and height swap). */
    static void assertRotates(ImageView picture, View rotate) {
        // shown waits for the image before the width is read; the sizes must come out swapped
        // after the tap, so a 300×200 picture has to report 200×300.
        int w = shown(picture).getIntrinsicWidth();
        int h = picture.getDrawable().getIntrinsicHeight();
        rotate.performClick();
        assertEquals(h, picture.getDrawable().getIntrinsicWidth());
        assertEquals(w, picture.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void scannedStampedFileShowsItsInfoAndOpensThePhoto() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        // A 17-digit stamp. The scan code adds a trailing 1 for its Stamp field, and the info
        // screen is expected to show that value followed by six zeros as the check code.
        String stamp = "20240309100000000";
        CloudSeed.upload(user, stamp, "JPG", CloudSeed.jpeg(Color.ORANGE), "塔", "雷峰塔", 30.23, 120.15);
        // The scan content is built by hand with the same stamp, user and title as the upload, so
        // that scanning it leads to this file's info.
        String code = "Time=" + stamp + "&Stamp=" + stamp + "1&User=" + user + "&Other=%E5%A1%94?P";
        CaptureActivity scanner = ScanJobsTest.open(new Intent(app, CaptureActivity.class));
        // The code is fed in as a picture picked from the album rather than shown to the camera.
        ScanJobsTest.pickFromAlbum(scanner, code);
        Intent open = next(app);
        assertEquals(LImageInfoActivity.class.getName(), open.getComponent().getClassName());
        LImageInfoActivity info = Robolectric.buildActivity(LImageInfoActivity.class, open).setup().get();
        TextView place = info.findViewById(R.id.location_tv);
        // Place and creator are filled in only after the server replies, hence the 10 s poll
        // before the fixed fields are checked.
        assertTrue(AppTestSupport.idleUntil(() -> place.getText().toString().contains("雷峰塔")
                && ((TextView) info.findViewById(R.id.creator_tv)).getText().toString().contains(user), 10000));
        assertEquals("塔", ((TextView) info.findViewById(R.id.file_title_tv)).getText().toString());
        assertEquals("2024-03-09 10:00:00", ((TextView) info.findViewById(R.id.time_tv)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.check_line).getVisibility());
        assertEquals(stamp + "1" + "000000", ((TextView) info.findViewById(R.id.check_code_tv)).getText().toString());

        // the picture opens on its own, and turns
        ImageView picture = info.findViewById(R.id.image_riv);
        // The picture is tapped only once its drawable has loaded.
        shown(picture);
        picture.performClick();
        Intent single = next(app);
        assertEquals(LSingleImageShowActivity.class.getName(), single.getComponent().getClassName());
        LSingleImageShowActivity photo = Robolectric.buildActivity(LSingleImageShowActivity.class, single).setup().get();
        ImageView big = photo.findViewById(R.id.imageshow_view);
        // the bar's last word, 旋转
        android.view.ViewGroup bar = (android.view.ViewGroup) photo.findViewById(R.id.title_txt).getParent();
        // The rotate button is found as the last child of the title's parent bar, not by id.
        assertRotates(big, bar.getChildAt(bar.getChildCount() - 1));
    }

    /** Opens the cloud album with three pictures and taps the first into the viewer. */
    static LImageShowActivity albumViewer(Application app) throws Exception {
        // A fresh three-slot array is passed because this helper needs no names back; the tile in
        // adapter row 1 is the one tapped.
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo_iv).performClick();
        LImageShowActivity viewer = Robolectric.buildActivity(LImageShowActivity.class, next(app)).setup().get();
        // Idles 500 ms, since the condition never holds, so the pager's pages exist before callers
        // look up views by tag.
        AppTestSupport.idleUntil(() -> false, 500);
        return viewer;
    }

    @Test
    public void albumViewerRotatesSharesAndDeletesThePicture() throws Exception {
        Application app = AppTestSupport.app();
        LImageShowActivity viewer = albumViewer(app);
        // Each page's image is tagged with its file name, and dataList[0] names the picture shown
        // first.
        ImageView picture = viewer.findViewById(R.id.viewPager).findViewWithTag(viewerName(viewer, 0));
        shown(picture);
        picture.performClick();
        // A tap on the picture is expected to show the control layout that holds the rotate and
        // menu buttons.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ImageShowLayout).getVisibility());
        assertRotates(picture, viewer.findViewById(R.id.returnpicrotate));
        // the button opens the bottom bar: share the picture to a friend in the app, then delete it
        String name = viewerName(viewer, 0);
        viewer.findViewById(R.id.buttonpicMsg).performClick();
        viewer.findViewById(R.id.bottomBarCloudShareButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_atimespace_line).performClick();
        Intent share = next(app);
        assertEquals(LSelectFriendShareActivity.class.getName(), share.getComponent().getClassName());
        // The friend picker must receive exactly this one file name under cloudFileUrl.
        assertEquals(java.util.List.of(name), share.getStringArrayListExtra("cloudFileUrl"));
        // The menu button is tapped again to bring the bottom bar back for the delete.
        viewer.findViewById(R.id.buttonpicMsg).performClick();
        viewer.findViewById(R.id.m_delpicture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The server is asked directly whether the file is still uploaded and must answer N.
        assertEquals("N", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", name));
    }

    static String viewerName(LImageShowActivity viewer, int i) throws Exception {
        // Reads the private list of file names the viewer pages over; element i names page i and
        // is cast from a raw List.
        java.lang.reflect.Field f = LImageShowActivity.class.getDeclaredField("dataList");
        f.setAccessible(true);
        return (String) ((java.util.List) f.get(viewer)).get(i);
    }

    @Test
    public void searchViewerReportsThePicture() throws Exception {
        Application app = AppTestSupport.app();
        // A base-36 suffix from nanoTime makes the search word unique, so only the files seeded
        // here match it.
        String word = "报告" + Long.toString(System.nanoTime(), 36);
        SearchJobsTest.seed(word);
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = SearchJobsTest.open(app);
        ((TextView) search.findViewById(R.id.searchEditText)).setText(word);
        ((TextView) search.findViewById(R.id.searchEditText)).onEditorAction(3);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        // Waits for at least two results and for row 0's holder to be bound before tapping that
        // row.
        assertTrue(AppTestSupport.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 2
                && results.findViewHolderForAdapterPosition(0) != null, 10000));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Only create runs here, so that the remaining lifecycle steps can be driven by hand
        // below.
        org.robolectric.android.controller.ActivityController<LImageShowActivity> c = Robolectric.buildActivity(LImageShowActivity.class, next(app)).create();
        // its first frame, as on a device, comes before the server's reply
        LImageShowActivity viewer = c.visible().start().postCreate(null).resume().get();
        AppTestSupport.idleUntil(() -> false, 500);
        ImageView picture = viewer.findViewById(R.id.viewPager).findViewWithTag(viewerName(viewer, 0));
        picture.performClick();
        viewer.findViewById(R.id.m_morepic).performClick();
        viewer.findViewById(R.id.topBar_complainImage).performClick();
        // The report screen is started for a result. The result handed back carries two ids, and
        // the complaint success toast is awaited afterwards.
        Intent report = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(UComplainActivity.class.getName(), report.getComponent().getClassName());
        shadowOf(viewer).receiveResult(report, Activity.RESULT_OK, new Intent().putExtra("ctId", "4").putExtra("cdId", "1"));
        assertTrue(AppTestSupport.idleUntil(() -> app.getString(R.string.complainSuccess).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void swipingOnBeforeTheDeleteRepliesRemovesTheDeletedPicture() throws Exception {
        Application app = AppTestSupport.app();
        LImageShowActivity viewer = albumViewer(app);
        String name = viewerName(viewer, 0);
        String next = viewerName(viewer, 1);
        ImageView picture = viewer.findViewById(R.id.viewPager).findViewWithTag(name);
        shown(picture);
        picture.performClick();
        viewer.findViewById(R.id.buttonpicMsg).performClick();
        viewer.findViewById(R.id.m_delpicture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        assertTrue(AppTestSupport.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("N", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", name));
        // After the reply, the list must have dropped the deleted name rather than the page now
        // shown, so the former second name is first.
        assertEquals(next, viewerName(viewer, 0));
    }
}
