/*
 * Exercises the local album screen under Robolectric with native graphics. seedPhoto and seedRows
 * lay down what a capture leaves behind: a JPEG in the camera folder with a QR code drawn on it, a
 * code-table row, and the album row copied from that row. openAlbum signs in, seeds three photos
 * and reaches the album through the record screen's click, just as a user would. The tests then
 * read the count label and the grid's item count while they click, pinch, pick dates or return a
 * place. The files must be seeded before the album is built, because the album loads its list only
 * when it opens.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;
import at.obvenor.Lwheel.WheelView;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.util.SinglePictureLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zxing.qrcode.QrCodeEncoder;

/** Local album: the files taken in the app, listed by day or month, filtered, on the map, selected and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumJobsTest {

    /** A photo as the camera leaves it: AT<time>.JPG in the camera folder with the code of codeUser stamped, and its rows. */
    static File seedPhoto(Application app, String user, String codeUser, String time, double lat, double lon) throws Exception {
        // The code puts the same time in Time and Stamp and names codeUser, not the signed-in
        // user, as User, which lets a test stamp another user's code into an album that is still
        // the signed-in user's.
        String code = "时空印拍摄Time=" + time + "&Stamp=" + time + "&User=" + codeUser + "&Other=?P";
        // A 480 by 480 blue square with the small QR drawn at (60, 60), so the QR tab has a
        // readable code to find.
        Bitmap photo = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(90, 140, 200));
        new Canvas(photo).drawBitmap(QrCodeEncoder.encodeSmallQrBitmap(code), 60, 60, null);
        File file = new File(MediaFiles.cameraDir, "AT" + time + ".JPG");
        // A fresh sandbox may have no camera folder yet, so it is created before the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        seedRows(app, user, user + "_" + time + ".JPG", code, file, lat, lon);
        return file;
    }

    /** The code row the capture writes and the album row MainActivity/SinglePictureLoader copy from it. */
    static void seedRows(Application app, String user, String name, String code, File file, double lat, double lon) {
        // A latitude of exactly 0 means no location, and the JSON is left as "{}"; the third
        // default photo, seeded at 0, 0, therefore stays out of the map strip and the place
        // filter.
        String security = lat == 0 ? "{}" : "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"location\":\"武汉\"}";
        // The size column is file.length(), so the JPEG must already be written; seedPhoto writes
        // it before it calls here.
        new FileCodeDbHelper(app, "atimespace_codepic", null).insertFile(name, code, "", String.valueOf(file.length()),
                security, "", "N", "");
        // Runs after the code row exists, because the album row is copied from it for this user.
        SinglePictureLoader.saveCodePicture(app, name, user);
    }

    /** Signs in, takes three photos (two days in March, one in April; two near Wuhan) and opens the album from the third tab. */
    static LLocalActivity openAlbum(Application app, String codeUser) throws Exception {
        // signIn returns the user name the rows are stored under; codeUser == null means the
        // photos carry the signer's own code.
        String user = AppTestSupport.signIn("pw123456");
        seedPhoto(app, user, codeUser == null ? user : codeUser, "20240301101010123", 30.60, 114.30);
        seedPhoto(app, user, codeUser == null ? user : codeUser, "20240302111111456", 30.61, 114.31);
        seedPhoto(app, user, codeUser == null ? user : codeUser, "20240415090909789", 0, 0);
        // The album is not built directly: the record screen's local entry is clicked, and its
        // started intent, with whatever extras it carries, is replayed into LLocalActivity.
        LRecordActivity record = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        record.findViewById(R.id.record_local_line).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        LLocalActivity local = Robolectric.buildActivity(LLocalActivity.class, open).setup().get();
        // The count label is filled only once the album has loaded its files, so the helper waits
        // up to ten seconds for it to become non-empty.
        assertTrue(AppTestSupport.idleUntil(() -> count(local).length() > 0, 10000));
        return local;
    }

    static String count(Activity a) {
        return ((TextView) a.findViewById(R.id.countFile_tv)).getText().toString();
    }

    static int rows(Activity a) {
        // One adapter item is not a header or a file, so it is subtracted: three day headers plus
        // three files give 7 - 1 = 6.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount() - 1;
    }

    static View cell(Activity a, int position) {
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // Holders exist only for laid-out positions, so it idles for up to three seconds before
        // fetching one.
        AppTestSupport.idleUntil(() -> grid.findViewHolderForAdapterPosition(position) != null, 3000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Two fingers moving from 500 px apart to 250 px apart, then lifted: one pinch. */
    static void pinchIn(Activity a) {
        // The two fingers move from 500 px apart to 250 px apart, and the halved spread reads as a
        // pinch in.
        a.dispatchTouchEvent(twoFingers(500));
        a.dispatchTouchEvent(twoFingers(250));
        // A plain single-pointer ACTION_UP at (100, 300) ends the gesture.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    static MotionEvent twoFingers(float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer ids 0 and 1; the second properties object needs its id set by hand, since both
        // start out equal.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 20;
        coords[0].y = 300;
        // Both fingers sit on y = 300, with the second one spread px to the right of the first at
        // x = 20.
        coords[1].x = 20 + spread;
        coords[1].y = 300;
        // pointerCount 2 with ACTION_MOVE, and downTime and eventTime both 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens a picker from the filter panel, turns its wheels to the date and confirms. */
    static void pick(Activity a, int field, int year, int month, int day) {
        a.findViewById(field).performClick();
        // The picker is the dialog the field's click just opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.yearwheel)).setCurrentItem(year - 2016);
        ((WheelView) picker.findViewById(R.id.monthwheel)).setCurrentItem(month - 1);
        ((WheelView) picker.findViewById(R.id.daywheel)).setCurrentItem(day - 1);
        ((WheelView) picker.findViewById(R.id.hourwheel)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.minutewheel)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.secondwheel)).setCurrentItem(0);
        picker.findViewById(R.id.confirm_tv).performClick();
        // Idling runs whatever the confirm click posted to the main looper before the caller
        // checks the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirmLatestDialog() {
        // Clicks confirm on the most recent dialog (the delete prompt), then idles so the
        // deletion's posted work finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localAlbumListsFiltersMapsAndDeletes() throws Exception {
        Application app = AppTestSupport.app();
        LLocalActivity local = openAlbum(app, null);
        // Three files in the count: two on the first two March days and one in April.
        assertEquals("共3个文件", count(local));
        assertEquals(6, rows(local)); // three day headers, three files

        // the map mode shows the two located files in its strip
        local.findViewById(R.id.show_mode_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextureMapView map = local.findViewById(R.id.baidu_mv);
        assertEquals(View.VISIBLE, map.getVisibility());
        // the user zooms the map out a little until both markers are in view
        map.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(map.getMap().getMapStatus().zoom - 1).build()));
        shadowOf(Looper.getMainLooper()).idle();
        local.findViewById(R.id.load_more_rl).performClick();
        // Only the two located photos reach the strip, because the third one's security JSON is
        // "{}".
        assertTrue(AppTestSupport.idleUntil(() -> ((RecyclerView) local.findViewById(R.id.map_recycle_view)).getAdapter().getItemCount() == 2, 3000));
        local.onBackPressed();

        // the time filter: from 2 March on
        local.findViewById(R.id.search_iv).performClick();
        pick(local, R.id.startTime_tv, 2024, 3, 2);
        assertEquals("2024-03-02 00:00:00", ((TextView) local.findViewById(R.id.startTime_tv)).getText().toString());
        local.findViewById(R.id.sure_filter_tv).performClick();
        // With the start at midnight on the second day, the first photo drops out and the count
        // falls from 3 to 2.
        assertTrue(AppTestSupport.idleUntil(() -> count(local).equals("共2个文件"), 10000));

        // the QR-code tab lists the files whose stamped code is recognised
        local.findViewById(R.id.QRCode_tv).performClick();
        // The QR tab is page 1 of the pager, and its list, at three items, has to wait up to
        // twenty seconds for the codes to be recognised.
        assertEquals(1, ((ViewPager) local.findViewById(R.id.vPager)).getCurrentItem());
        RecyclerView qr = local.findViewById(R.id.qr_recycler);
        assertTrue(AppTestSupport.idleUntil(() -> qr.getAdapter().getItemCount() == 3, 20000));
        local.findViewById(R.id.all_tv).performClick();

        // select a file and delete it
        cell(local, 1).findViewById(R.id.photo_iv).performLongClick();
        assertEquals(View.VISIBLE, local.findViewById(R.id.local_bottom_menu1).getVisibility());
        cell(local, 1).findViewById(R.id.picSelect_cb).performClick();
        local.findViewById(R.id.delete_RL).performClick();
        confirmLatestDialog();
        // The count goes from 2 to 1, the JPEG leaves the camera folder, and the user's album rows
        // go from 3 to 2.
        assertEquals("共1个文件", count(local));
        assertFalse(new File(MediaFiles.cameraDir, "AT20240302111111456.JPG").exists());
        String user = app.getSharedPreferences("at.obvenor", 0).getString("userName", "");
        assertEquals(2, new PictureDbHelper(app).countPictures(user));
    }

    @Test
    public void eightColumnsGroupByMonth() throws Exception {
        LLocalActivity local = openAlbum(AppTestSupport.app(), null);
        // Each pinch widens the grid: at 6 columns the grouping is still by day, so the rows stay
        // at 6; at 8 the two March days share one header, giving 2 headers + 3 files = 5.
        pinchIn(local); // 3 -> 6 columns, still by day
        assertEquals(6, rows(local));
        pinchIn(local); // 6 -> 8 columns: March's two days under one header
        assertEquals(5, rows(local));
    }

    @Test
    public void anEndBeforeTheStartIsRefused() throws Exception {
        LLocalActivity local = openAlbum(AppTestSupport.app(), null);
        local.findViewById(R.id.search_iv).performClick();
        pick(local, R.id.startTime_tv, 2024, 3, 2);
        // An end before the start is refused: the end field goes back to its no-filter text and
        // one toast is shown.
        pick(local, R.id.endTime_tv, 2024, 3, 1);
        assertEquals(local.getString(R.string.l_no_filter_end_time), ((TextView) local.findViewById(R.id.endTime_tv)).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void thePlaceFilterKeepsTheFilesWithinTheRadius() throws Exception {
        LLocalActivity local = openAlbum(AppTestSupport.app(), null);
        // Clicking the place field starts LSelectLocationActivity; its answer is faked with
        // receiveResult below.
        local.findViewById(R.id.loc_select_tv).performClick();
        Intent select = shadowOf(local).getNextStartedActivity();
        assertEquals(LSelectLocationActivity.class.getName(), select.getComponent().getClassName());
        // The place lies 0.0001° from the first photo on each axis and 0.0099° from the second,
        // and only the first stays within the radius (count 1); the label ends with the returned
        // name.
        Intent place = new Intent().putExtra("latitude", 30.6001).putExtra("longitude", 114.3001).putExtra("name", "汉口");
        shadowOf(local).receiveResult(select, Activity.RESULT_OK, place);
        assertTrue(AppTestSupport.idleUntil(() -> count(local).equals("共1个文件"), 10000));
        assertTrue(((TextView) local.findViewById(R.id.loc_select_tv)).getText().toString().endsWith("汉口"));
    }

    @Test
    public void onlyFilesWhoseStampedCodeIsTheUsersOwnAreShared() throws Exception {
        // With "someoneelse" as the stamped User, every file holds a code that is not the
        // signer's, so selecting one and tapping share gives the only_self_file toast.
        LLocalActivity local = openAlbum(AppTestSupport.app(), "someoneelse");
        cell(local, 1).findViewById(R.id.photo_iv).performLongClick();
        cell(local, 1).findViewById(R.id.picSelect_cb).performClick();
        local.findViewById(R.id.share_RL).performClick();
        assertEquals(local.getString(R.string.only_self_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMonthHeaderKeepsThePlaceOfEachOfItsDays() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pw123456");
        // Seeded in reverse time order, and only the earlier photo has a location, to check that
        // grouping by month keeps that day's place.
        seedPhoto(app, user, user, "20240302111111456", 0, 0);
        seedPhoto(app, user, user, "20240301101010123", 30.60, 114.30);
        LRecordActivity record = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        record.findViewById(R.id.record_local_line).performClick();
        LLocalActivity local = Robolectric.buildActivity(LLocalActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> count(local).length() > 0, 10000));
        pinchIn(local);
        pinchIn(local); // 8 columns: both March days under one header
        // At 8 columns, one month header plus two files makes 3 rows, and the header shows its
        // location icon because one of its days has a place.
        assertEquals(3, rows(local));
        assertEquals(View.VISIBLE, cell(local, 0).findViewById(R.id.group_loc_iv).getVisibility());
    }

    @Test
    public void theFilterPanelOpensAgainAfterItsButtonClosedIt() throws Exception {
        LLocalActivity local = openAlbum(AppTestSupport.app(), null);
        View panel = local.findViewById(R.id.filter_root_line);
        local.findViewById(R.id.search_iv).performClick();
        // Each toggle is followed by a two-second advance of the main looper, so any delayed show
        // or hide has run before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, panel.getVisibility());
        local.findViewById(R.id.search_iv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, panel.getVisibility());
        local.findViewById(R.id.search_iv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
