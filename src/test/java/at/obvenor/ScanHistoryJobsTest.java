/*
 * Builds a scan history of two codes through the scanner, then opens the history screen and works
 * its rows. A tap starts the activity that matches the code's content. A long press opens a menu
 * whose share entry starts the friend picker and whose delete entry removes the row from the list
 * and from the code database. A second test clears the stored user name and checks that the
 * history button then starts nothing. Each started activity is taken off the queue through next,
 * so later checks see only their own launch.
 */
package at.obvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LSelectFriendShareActivity;
import at.obvenor.usetting.CodeDatabaseHelper;
import at.obvenor.usetting.LConnectCodeTest;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zxing.android.CaptureActivity;
import zxing.android.ScanJobsTest;

/** Scan history: the last scans, a tap routes again by content, a long press shares or deletes. */
@RunWith(RobolectricTestRunner.class)
public class ScanHistoryJobsTest {
    static Intent next(Application app) {
        // peek leaves the intent queued while polling, and get removes it only once one is there,
        // so each call consumes exactly one launch.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scansAreListedTappedAgainSharedAndDeleted() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "hist1");
        CaptureActivity scanner = ScanJobsTest.open(new Intent(app, CaptureActivity.class));
        // Each scan starts one activity, which next removes so that the history screen's launches
        // are checked on their own later.
        ScanJobsTest.showCamera(scanner, "HIST-" + me, BarcodeFormat.QR_CODE);
        next(app);
        scanner.restartScan();
        ScanJobsTest.showCamera(scanner, qr, BarcodeFormat.QR_CODE);
        next(app);

        scanner.findViewById(R.id.iv_history).performClick();
        Intent open = next(app);
        assertEquals(ScanHistoryActivity.class.getName(), open.getComponent().getClassName());
        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(R.id.history_lv);
        assertEquals(2, list.getAdapter().getCount());

        // The test does not fix the row order, so it finds the group code's row: if record 0 holds
        // the group, the rows are 0 and 1, otherwise 1 and 0.
        int groupRow = qr.equals(history.scanRecords.get(0).getContent()) ? 0 : 1;
        list.performItemClick(list.getChildAt(groupRow), groupRow, 0);
        assertEquals(LGroupShowActivity.class.getName(), next(app).getComponent().getClassName());
        list.performItemClick(list.getChildAt(1 - groupRow), 1 - groupRow, 0);
        assertEquals(LConnectCodeTest.class.getName(), next(app).getComponent().getClassName());

        // The long-click listener is called directly, and the popup it shows is picked up as the
        // application's latest popup window.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.share_tv).performClick();
        assertEquals(LSelectFriendShareActivity.class.getName(), next(app).getComponent().getClassName());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The second long press reopens the menu, and its delete entry is tapped through the
        // window reference fetched after the first press.
        menu.getContentView().findViewById(R.id.delete_tv).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Deletion is checked in two places: the adapter shrinks from 2 rows to 1, and the stored
        // codes for this user, read up to 100, number 1.
        assertEquals(1, new CodeDatabaseHelper(app, "atimespace_code", null).queryCodes(me, 100).size());
    }

    @Test
    public void withoutLoginTheHistoryStaysClosed() {
        Application app = AppTestSupport.app();
        // The stored user name is cleared in the app's preferences before the scanner opens.
        app.getSharedPreferences("at.obvenor", 0).edit().putString("userName", "").commit();
        CaptureActivity scanner = ScanJobsTest.open(new Intent(app, CaptureActivity.class));
        scanner.findViewById(R.id.iv_history).performClick();
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }
}
