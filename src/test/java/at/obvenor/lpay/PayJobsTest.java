/*
 * Signs in through AppTestSupport, then walks each payment screen (VIP purchase, extension and
 * upgrade, wallet recharge and coupon codes, binding and cloud-space purchases, top bids) through
 * its buttons. It asserts on toasts, dialogs and started intents. Helpers find views by visible
 * text, since some buttons carry no id. The bill and the consume endpoint are read back to show no
 * order was paid. Each balance payment here ends in "余额不足", each Alipay attempt in "支付失败", and the
 * WeChat route ends at WXPayEntryActivity.
 */
package at.obvenor.lpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VIP centre, wallet and payments; every payment ends unpaid or refused. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * Base of the pay endpoints; the first test posts to its user/consume path to read the balance
     * and bill.
     */
    private static final String P = "https://www.photo-cloud.example:8083/pay/";

    /** The view showing this text (buttons that the layout wires by android:onClick have no id). */
    static View withText(View root, String text) {
        // Only an exact whole-text match counts: "充值" does not match a view reading "充值卡".
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        // The search starts at the decor view, so it covers the whole window, not just the content
        // layout, and taps the first match.
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    static boolean toastIs(String text) {
        // Only the most recent toast is compared, so a poll using this fails if a later toast
        // replaces the one expected.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static Class<?> classOf(Intent intent) throws Exception {
        // Loads the target class by name so it can be compared with an activity class literal.
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void vipCentreBuysALevelByBalanceAlipayOrWeChatAndNothingIsPaid() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("pw123456");
        LVIPCenterActivity centre = Robolectric.buildActivity(LVIPCenterActivity.class).setup().get();
        // The screen is built without an intent; a non-empty max-connect text is taken as the sign
        // that it has been filled.
        assertTrue(AppTestSupport.idleUntil(() -> {
            TextView connect = centre.findViewById(R.id.max_connect_count_tv);
            return connect != null && connect.getText().length() > 0;
        }, 10000));
        assertEquals(app.getString(R.string.vipcenter_purchase), ((TextView) centre.findViewById(R.id.vipcenter_main_btn)).getText().toString());
        centre.findViewById(R.id.vipcenter_main_btn).performClick();
        // The purchase button's intent is captured here and the pay screen is built from it,
        // because Robolectric records starts without launching them.
        Intent payIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("typePurchase", payIntent.getStringExtra("payType"));
        LVIPPayActivity pay = Robolectric.buildActivity(LVIPPayActivity.class, payIntent).setup().get();
        // Picks the senior level and twelve months before the first payment attempt.
        pay.findViewById(R.id.senior_line).performClick();
        pay.findViewById(R.id.twelve_month_line).performClick();

        click(pay, "确认支付");                       // balance, after confirming
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The balance route asks first; "确定" is searched in the confirm dialog's own window, not
        // in the activity's.
        withText(confirm.getWindow().getDecorView(), "确定").performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("余额不足"), 10000));

        // Selecting ali_pay_rl switches the method, and the same "确认支付" button then takes this
        // route.
        pay.findViewById(R.id.ali_pay_rl).performClick();
        click(pay, "确认支付");
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("支付失败"), 10000));

        pay.findViewById(R.id.weichat_pay_rl).performClick();
        click(pay, "确认支付");
        // A one-element array lets the lambda keep its match across polls. Intents for other
        // classes are taken off the queue and dropped. Once found, the match is kept even when
        // later polls return null.
        Intent[] started = {null};
        assertTrue(AppTestSupport.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            started[0] = next != null && WXPayEntryActivity.class.getName().equals(next.getComponent().getClassName()) ? next : started[0];
            return started[0] != null;
        }, 10000));
        Intent weChat = started[0];
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, weChat).setup().get();
        // With WeChat not installed, the entry screen finishes at once with a toast, while the pay
        // screen stays open.
        assertTrue(entry.isFinishing());
        assertEquals(app.getString(R.string.NotInstalledWeixin), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        // both orders stay unpaid: the balance is still 0 and the bill, of paid orders only, empty
        String consume = AppTestSupport.post(P + "user/consume", "", "username", name);
        // The response text is the assertion message, so a failure shows what the server returned.
        assertTrue(consume, consume.contains("\"remainCount\":0.0") && consume.contains("\"consumeDetails\":[]"));
    }

    @Test
    public void extendingAtLevelTwoOffersOnlyHigherLevelsAndTheTopOneTurnsIntoAnUpgrade() throws Exception {
        AppTestSupport.signIn("pw123456");
        // An extension request for a user at VIP 2, passed as the extras LVIPPayActivity reads.
        Intent intent = new Intent().putExtra("payType", "extendTime").putExtra("vipLevel", 2);
        LVIPPayActivity pay = Robolectric.buildActivity(LVIPPayActivity.class, intent).setup().get();
        assertFalse(pay.findViewById(R.id.primary_line).hasOnClickListeners());
        assertTrue(pay.findViewById(R.id.middle_line).hasOnClickListeners());
        // Choosing the senior row turns the extension into an upgrade: the title changes and the
        // purchase-time row is hidden.
        pay.findViewById(R.id.senior_line).performClick();
        assertEquals(pay.getString(R.string.vip_level_upgrade), ((TextView) pay.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.GONE, pay.findViewById(R.id.purchase_time_line).getVisibility());
        // the server charges nothing extra for time left at VIP 0
        assertTrue(AppTestSupport.idleUntil(() -> "¥0.0".equals(((TextView) pay.findViewById(R.id.supplement_price_tv)).getText().toString()), 10000));
    }

    @Test
    public void walletShowsBalanceRefusesUnknownCodesAndRechargeStaysUnpaid() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("pw123456");
        LMyWalletActivity wallet = Robolectric.buildActivity(LMyWalletActivity.class).setup().get();
        // Raw resource ids select the balance view here and the empty-code toast text below. The
        // wait accepts any text starting with 0, such as "0" or "0.00".
        TextView balance = wallet.findViewById(2131297294);
        assertTrue(AppTestSupport.idleUntil(() -> balance.getText().toString().startsWith("0"), 10000));

        click(wallet, "兑换优惠券");
        Dialog code = ShadowDialog.getLatestDialog();
        code.findViewById(R.id.get_coupon_tv).performClick();
        // The toast is checked at once, without waiting, after pressing with the code field still
        // empty.
        assertEquals(app.getString(2131755784), ShadowToast.getTextOfLatestToast());   // no code typed
        ((EditText) code.findViewById(R.id.input_code_et)).setText("NOSUCHCODE");
        code.findViewById(R.id.get_coupon_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("兑换码无效"), 10000));

        click(wallet, "充值");
        // Recharge is started for a result, so its intent comes from the wallet's own shadow, not
        // the application's queue.
        Intent rechargeIntent = shadowOf(wallet).getNextStartedActivityForResult().intent;
        assertEquals(LPayActivity.class, classOf(rechargeIntent));
        LPayActivity recharge = Robolectric.buildActivity(LPayActivity.class, rechargeIntent).setup().get();
        // Chooses the 30 recharge amount and Alipay; the failed payment leaves the recharge screen
        // open.
        recharge.findViewById(R.id.recharge_30_tv).performClick();
        recharge.findViewById(R.id.ali_pay_rl).performClick();
        click(recharge, "确认支付");
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("支付失败"), 10000));
        assertFalse(recharge.isFinishing());

        // the cancelled recharge leaves the bill, of paid orders only, empty
        click(wallet, "账单");
        // The bill is a plain start, read from the application's queue.
        Intent billIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LMyBillActivity.class, classOf(billIntent));
        LMyBillActivity bill = Robolectric.buildActivity(LMyBillActivity.class, billIntent).setup().get();
        android.widget.ListView orders = bill.findViewById(R.id.consume_lv);
        assertTrue(AppTestSupport.idleUntil(() -> orders.getAdapter() != null, 10000));
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter counts only order rows, here none.
        assertEquals(0, ((android.widget.HeaderViewListAdapter) orders.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void buyingABindingIsRefusedByBalanceAndLeftUnpaidByAlipayAndCloudSpaceNeedsVipThree() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("pw123456");
        // the purchase page as LLookMyConnectActivity opens it when the binding count is used up
        Intent intent = new Intent().putExtra("purchaseType", "typeConnect").putExtra("reason", "您的关联次数已达上限")
                .putExtra("connectInfoJson", "{\"groupName\":\"g1\",\"creator\":\"" + name + "\",\"bindingCode\":\"c1\"}");
        // The extras match what the purchase page reads: the reason is shown as given in
        // describe_tv, and the binding info names the signed-in user as creator.
        LRefreshConnectActivity buy = Robolectric.buildActivity(LRefreshConnectActivity.class, intent).setup().get();
        assertEquals("您的关联次数已达上限", ((TextView) buy.findViewById(R.id.describe_tv)).getText().toString());
        // remaining_pay_rl selects balance payment, which asks for confirmation before sending, as
        // on the VIP screen.
        buy.findViewById(R.id.remaining_pay_rl).performClick();
        click(buy, "确认支付");
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("余额不足"), 10000));
        buy.findViewById(R.id.ali_pay_rl).performClick();
        click(buy, "确认支付");
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("支付失败"), 10000));
        assertFalse(buy.isFinishing());

        // cloud space: at VIP 0 the capacity page refuses to extend; the pay page's balance is short
        at.obvenor.lpay.capability.LCloudCapActivity cap = Robolectric.buildActivity(at.obvenor.lpay.capability.LCloudCapActivity.class).setup().get();
        // At VIP 0, tapping extend starts nothing and shows a toast with a custom view.
        cap.findViewById(R.id.extend_cap_tv).performClick();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The last shown toast is taken from the list, and its text is read through its custom
        // view's R.id.textView.
        android.widget.Toast shown = shadowOf(app).getShownToasts().get(shadowOf(app).getShownToasts().size() - 1);
        assertEquals(app.getString(R.string.vip_3), ((TextView) shown.getView().findViewById(R.id.textView)).getText().toString());
        at.obvenor.lpay.capability.LCloudCapPayActivity capPay =
                Robolectric.buildActivity(at.obvenor.lpay.capability.LCloudCapPayActivity.class).setup().get();
        capPay.findViewById(R.id.remaining_pay_rl).performClick();
        capPay.findViewById(R.id.sure_pay_tv).performClick();
        // Here the confirm dialog is closed through its confirmButton_add id rather than by text.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("余额不足"), 10000));
    }

    @Test
    public void aTopBidNeedsAPriceOfTwoAboveTheLastOne() {
        AppTestSupport.app();
        // Three prices are tried against a last bid of 5: none, 1 and 4. Each is refused with its
        // own dialog text, and only the hint strings tell the cases apart.
        Intent intent = new Intent().putExtra("connectID", "1").putExtra("topWeight", "5");
        LTopPayActivity top = Robolectric.buildActivity(LTopPayActivity.class, intent).setup().get();
        click(top, "确认支付");
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), top.getString(R.string.topPriceNullHint)));
        ((EditText) top.findViewById(R.id.top_pay_et)).setText("1");
        click(top, "确认支付");
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), top.getString(R.string.byDay_twoWeight)));
        ((EditText) top.findViewById(R.id.top_pay_et)).setText("4");
        click(top, "确认支付");
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), top.getString(R.string.warntopPriceHint)));
    }

    @Test
    public void weChatsAnswerGoesBackToThePayScreenAsItsResultCode() {
        AppTestSupport.app();
        // Built with an empty intent, so onResp can be called directly with a hand-made response.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        PayResp cancelled = new PayResp();
        // -2 is the WeChat SDK's user-cancel code. The entry screen still ends with RESULT_OK and
        // passes the code on in the resultCode extra.
        cancelled.errCode = -2;
        entry.onResp(cancelled);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals(-2, shadowOf(entry).getResultIntent().getIntExtra("resultCode", 0));
    }

    @Test
    public void upgradingAtLevelOneFromItsOwnRowShowsThatLevelsExtensionPrices() {
        AppTestSupport.app();
        // A level-up request at VIP 1 lands on level 1's own row, so the screen shows
        // season-extension prices, the first being ¥6.
        Intent intent = new Intent().putExtra("payType", "typeLevelUp").putExtra("vipLevel", 1);
        LVIPPayActivity pay = Robolectric.buildActivity(LVIPPayActivity.class, intent).setup().get();
        assertEquals(pay.getString(R.string.vip_season_extend), ((TextView) pay.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("¥6", ((TextView) pay.findViewById(R.id.price_1_tv)).getText().toString());
    }
}
