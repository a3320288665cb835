/*
 * Tests binding codes to a group against the server. Helpers set up state directly: held reads a
 * group's bindings back from the server, and bind adds one without the screen. bindings opens the
 * group's bindings screen and waits for it to load, and scanned stands in for the scanner by
 * feeding a result straight to that screen. The tests follow the screen through adding, free and
 * paid renewal, the binding limit, barcode confirmation and duplicates. They also cover the
 * scanner's group-picking mode and a long press on a code's binding row.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.usetting.LConnectCodeTest;

import com.google.zxing.BarcodeFormat;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zxing.android.CaptureActivity;
import zxing.android.ScanJobsTest;

/** Binding codes to a group: the group's bindings screen (add by scanning, renew, delete) and the scanner's bind mode. */
@RunWith(RobolectricTestRunner.class)
public class BindingJobsTest {
    /**
     * Base of the binding endpoints; held and bind append the operation name to it.
     */
    static final String BIND = "https://photo-cloud.example:8081/loganalysis/bind/";

    /**
     * Returns the server's raw reply for the user's bindings in that group; tests look for a code
     * in it, or compare it to [] when none remain.
     */
    static String held(String me, String group) throws Exception {
        return AppTestSupport.post(BIND + "searchBindByGroupNameAndCreator", TokenHelper.loadToken(), "creator", me, "groupName", group);
    }

    /**
     * Adds a binding straight on the server under the signed-in token. The group id is whatever
     * follows GroupId= in the code content; for example, a link ending ?GroupId=7 gives 7.
     */
    static void bind(String me, String qr, String group, String code) throws Exception {
        AppTestSupport.post(BIND + "addBind", TokenHelper.loadToken(), "creator", me, "groupName", group, "codeContent", qr,
                "bindingCode", code, "bindingCodeType", "QR_CODE", "groupId", qr.replaceFirst(".*GroupId=", ""));
    }

    static LLookMyConnectActivity bindings(String qr) {
        Intent intent = new Intent(AppTestSupport.app(), LLookMyConnectActivity.class).putExtra("codeContent", qr);
        LLookMyConnectActivity look = Robolectric.buildActivity(LLookMyConnectActivity.class, intent).setup().get();
        // Waits for the loading layout to go away, so the list shows what the server returned.
        assertTrue(AppTestSupport.idleUntil(() -> look.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 10000));
        return look;
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.listView);
    }

    /** What the scanner hands back in its connect mode (as the job test shows it doing). */
    static void scanned(LLookMyConnectActivity look, String code, String type) {
        ArrayList<View> add = new ArrayList<>();
        look.getWindow().getDecorView().findViewsWithText(add, "新建互联", View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        Intent scan = shadowOf(look).getNextStartedActivity();
        // Hands the screen a successful scan result without running the scanner; codeType decides
        // the screen's path, such as the confirm dialog for EAN_13.
        shadowOf(look).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scanResult", code)
                .putExtra("codeType", type).putExtra("isLocation", false));
    }

    /**
     * Opens the more menu on the given visible row, then clicks an item in the popup that menu
     * raised, found as the application's latest popup window.
     */
    static void menu(ListView list, int row, int item) {
        list.getChildAt(row).findViewById(R.id.more_menu_iv).performClick();
        PopupWindow popup = shadowOf(AppTestSupport.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
    }

    /**
     * True when the latest toast equals the given string resource.
     */
    static boolean toast(int text) {
        return AppTestSupport.app().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupsBindingsAreAddedByScanningRenewedAndDeleted() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "look1");
        LLookMyConnectActivity look = bindings(qr);

        ArrayList<View> add = new ArrayList<>();
        look.getWindow().getDecorView().findViewsWithText(add, "新建互联", View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        Intent scan = shadowOf(look).getNextStartedActivity();
        assertEquals("typeConnect", scan.getStringExtra("scanType"));
        // Runs the real scanner this time. The intent the screen started opens it and a QR code is
        // shown to its camera. Once it finishes, its result code and data go back to the screen.
        CaptureActivity scanner = ScanJobsTest.open(scan);
        ScanJobsTest.showCamera(scanner, "LOOK-" + me, BarcodeFormat.QR_CODE);
        assertTrue(AppTestSupport.idleUntil(scanner::isFinishing, 10000));
        shadowOf(look).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertTrue(AppTestSupport.idleUntil(() -> list(look).getChildCount() == 1, 10000));
        assertTrue(held(me, "look1").contains("LOOK-" + me));
        // The first renewal is free and answers with the refresh_over_time toast.
        menu(list(look), 0, R.id.extend_tv);
        assertTrue(AppTestSupport.idleUntil(() -> toast(R.string.refresh_over_time), 10000));

        menu(list(look), 0, R.id.delete_connect_tv);
        // Confirming the delete removes the only binding; the screen then closes and the server
        // holds none.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(look::isFinishing, 10000));
        assertEquals("[]", held(me, "look1"));
    }

    @Test
    public void aRenewalPastTheFreeOneGoesToBuyingIt() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "renew1");
        // Bound directly, so the screen opens with one row ready to renew.
        bind(me, qr, "renew1", "R1");
        LLookMyConnectActivity look = bindings(qr);
        assertTrue(AppTestSupport.idleUntil(() -> list(look).getChildCount() == 1, 10000));
        menu(list(look), 0, R.id.extend_tv);
        assertTrue(AppTestSupport.idleUntil(() -> toast(R.string.refresh_over_time), 10000));
        // A second renewal is past the free one and must start the purchase screen.
        menu(list(look), 0, R.id.extend_tv);

        // Peeks while waiting, so the intent is still there for the get below.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(LRefreshConnectActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("typeRefresh", buy.getStringExtra("purchaseType"));
    }

    @Test
    public void pastTheBindingLimitTheUserIsSentToBuyMore() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "limit1");
        // Three bindings are made directly. The fourth, L3, arrives through the screen and must go
        // to buying more instead of being stored.
        for (int i = 0; i < 3; i++) {
            bind(me, qr, "limit1", "L" + i);
        }
        LLookMyConnectActivity look = bindings(qr);
        scanned(look, "L3", "QR_CODE");

        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(LRefreshConnectActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("typeConnect", buy.getStringExtra("purchaseType"));
        // The pending binding goes along as JSON, and the server has not stored it.
        assertTrue(buy.getStringExtra("connectInfoJson").contains("\"bindingCode\":\"L3\""));
        assertFalse(held(me, "limit1").contains("L3"));
    }

    @Test
    public void aBarcodeIsConfirmedFirstAndACodeAlreadyBoundIsRefused() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "bar1");
        LLookMyConnectActivity look = bindings(qr);
        // An EAN_13 result asks for confirmation in a dialog before binding, unlike the QR results
        // above that bind straight away.
        scanned(look, "690123456789", "EAN_13");
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> list(look).getChildCount() == 1, 10000));

        // The same barcode again is refused with a toast; it starts no purchase and leaves the
        // single row.
        scanned(look, "690123456789", "EAN_13");
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "该二维码已关联此印集".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals(1, list(look).getChildCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h1500dp")
    public void theScannerBindsACodeToTheGroupPickedInItsList() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "pick1");
        // Opens the scanner in its group-picking mode and waits until the picSelect_line row shows
        // up before clicking it.
        CaptureActivity scanner = ScanJobsTest.open(new Intent(app, CaptureActivity.class).putExtra("scanType", "typeConnectSelect"));
        assertTrue(AppTestSupport.idleUntil(() -> scanner.findViewById(R.id.picSelect_line) != null, 10000));
        scanner.findViewById(R.id.picSelect_line).performClick();
        ScanJobsTest.showCamera(scanner, "PICK-" + me, BarcodeFormat.QR_CODE);

        // Scanning then binds the code to the picked group on the server and opens that group's
        // bindings screen with the group's code content.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LLookMyConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(qr, next.getStringExtra("codeContent"));
        assertTrue(held(me, "pick1").contains("PICK-" + me));
    }

    @Test
    @Config(qualifiers = "w360dp-h1500dp")
    public void aLongPressOnACodesBindingOpensItsMenuAndNotTheGroup() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = ScanJobsTest.group(me, "press1");
        bind(me, qr, "press1", "PRESS-" + me);
        LConnectCodeTest code = Robolectric.buildActivity(LConnectCodeTest.class,
                new Intent(app, LConnectCodeTest.class).putExtra("scanResult", "PRESS-" + me)).setup().get();
        RecyclerView rows = code.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> rows.getChildCount() == 2, 10000));   // the binding and the footer
        // Clears starts made while loading, so the null check at the end sees only what the long
        // press started.
        shadowOf(app).clearNextStartedActivities();

        // a finger held on the row past the long-press time, then lifted
        View row = rows.getChildAt(0);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the main looper 100 ms past the long-press timeout, so the pending long-press
        // callback fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press must show the row's popup menu and start no screen, so the group does not
        // open.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
