/*
 * Walks the account-and-security screens end to end against the server that
 * StandInServer.startOnce() returns. Each test signs in with AppTestSupport.signIn, opens
 * AccountSecurityActivity through security(), clicks a row and follows the screen it starts.
 * Screens started for a result are built with next(), and their results are fed back with
 * returnResult(). Network work runs asynchronously, so every outcome is awaited with
 * AppTestSupport.idleUntil under a 10-second limit. Each outcome is then checked both on screen
 * and in the server record, through AccountJobsTest.userInfo or the account store. Verification
 * codes are read back with lastCode for the number or address they were sent to.
 */
package at.obvenor.usetting;

import static at.obvenor.AccountJobsTest.click;
import static at.obvenor.AccountJobsTest.dialogText;
import static at.obvenor.AccountJobsTest.lastCode;
import static at.obvenor.AccountJobsTest.newPhone;
import static at.obvenor.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import at.obvenor.AccountJobsTest;
import at.obvenor.AppTestSupport;
import at.obvenor.BandPhoneActivity;
import at.obvenor.BandemailActivity;
import at.obvenor.ChangepassActivity;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.account.AccountStore;
import at.obvenor.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Account and security (from the settings screen): password, phone, email, third-party bindings; and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityJobsTest {
    /**
     * Builds the security screen and waits up to 10 seconds until tv_email no longer shows the
     * text 邮箱, so account data is in place before any row is clicked.
     */
    static AccountSecurityActivity security() {
        AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class,
                new Intent(AppTestSupport.app(), AccountSecurityActivity.class)).setup().get();
        TextView email = security.findViewById(R.id.tv_email);
        AppTestSupport.idleUntil(() -> !"邮箱".contentEquals(email.getText()), 10000);
        return security;
    }

    /** Starts the screen the last one started, and hands its result back when it finishes. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Only activities started for a result are taken here; the assertion fails at once if the
        // next one is a different screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void returnResult(Activity from, Activity to, int requestCode) {
        // Robolectric finds the request code by matching this intent against those from started
        // for a result, so only the finished screen's class is needed; the result code and data
        // are the ones the finished screen set.
        shadowOf(from).receiveResult(new Intent(from, to.getClass()), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneLogsIn() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        AccountSecurityActivity security = security();
        security.findViewById(R.id.ll_change_password).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ChangepassActivity change = Robolectric.buildActivity(ChangepassActivity.class, intent).setup().get();
        // A wrong old password is tried first and must be refused with a dialog before the right
        // one is tried on the same screen.
        type(change, R.id.editTextPass, "not-mine");
        type(change, R.id.editTextNewPass, "fresh999");
        type(change, R.id.editTextNewPass2, "fresh999");
        click(change, "确认修改");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("原密码错误"), 10000));

        // Only the old password is retyped; both new-password fields still hold fresh999 from
        // before.
        type(change, R.id.editTextPass, "secret88");
        click(change, "确认修改");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("修改成功"), 10000));
        // The change is checked on the server record, not only through the dialog.
        assertEquals("fresh999", StandInServer.startOnce().accounts().find(name).password());
    }

    @Test
    public void bindAndChangeThePhoneWithCodes() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        AccountSecurityActivity security = security();
        security.findViewById(R.id.ll_phone_number).performClick();
        BandPhoneActivity bind = next(security, BandPhoneActivity.class);
        String phone = newPhone();
        type(bind, R.id.phone_et, phone);
        bind.findViewById(R.id.get_check_code_tv).performClick();
        // Waits until a code for this number exists; lastCode may throw before then, which counts
        // as not yet.
        assertTrue(AppTestSupport.idleUntil(() -> { try { return !lastCode(phone).isEmpty(); } catch (Exception e) { return false; } }, 10000));
        // A made-up code is typed first so the wrong-code toast shows; the real code is typed
        // after it.
        type(bind, R.id.check_code_et, "000000");
        click(bind, "绑定");
        assertTrue(AppTestSupport.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(bind, R.id.check_code_et, lastCode(phone));
        click(bind, "绑定");
        assertTrue(AppTestSupport.idleUntil(bind::isFinishing, 10000));
        // The bind screen's result is handed back before tv_phone_number is read.
        returnResult(security, bind, 2);
        TextView shown = security.findViewById(R.id.tv_phone_number);
        // Only the first three digits are compared, so the check holds whether the rest of the
        // number is shown in full or masked.
        assertTrue(shown.getText().toString(), shown.getText().toString().startsWith(phone.substring(0, 3)));

        assertEquals(phone, AccountJobsTest.userInfo(name).get("phone"));
    }

    @Test
    public void theBoundPhoneIsShownAndChangedWithCodesToBothNumbers() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        String phone = newPhone();
        // The phone is bound on the server and also stored under "phone" in the at.obvenor
        // preferences before the screen opens.
        StandInServer.startOnce().accounts().seedPhone(name, phone);
        app.getSharedPreferences("at.obvenor", 0).edit().putString("phone", phone).commit();
        AccountSecurityActivity security = security();
        security.findViewById(R.id.ll_phone_number).performClick();
        LPhoneSettingActivity setting = next(security, LPhoneSettingActivity.class);
        String masked = ((TextView) setting.findViewById(R.id.phone_number_tv)).getText().toString();
        // The setting screen masks the number: the first three digits stay and at least one
        // asterisk appears.
        assertTrue(masked, masked.startsWith(phone.substring(0, 3)) && masked.contains("*"));

        click(setting, "更换手机号");
        BandPhoneActivity change = next(setting, BandPhoneActivity.class);
        // No number is typed here: the first code goes to the bound number, awaited with sent().
        change.findViewById(R.id.get_check_code_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> sent(phone), 10000));
        type(change, R.id.check_code_et, lastCode(phone));
        // The old number's code is checked first; phone_line_layout turning GONE marks the move to
        // the new-number step.
        change.findViewById(R.id.buttonRegister).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> change.findViewById(R.id.phone_line_layout).getVisibility() == android.view.View.GONE, 10000));
        String newPhone = newPhone();
        type(change, R.id.new_phone_et, newPhone);
        // A second code goes to the new number, and confirming must move the server record to it.
        change.findViewById(R.id.get_newCheck_code_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> sent(newPhone), 10000));
        type(change, R.id.new_check_code_et, lastCode(newPhone));
        click(change, "确认更换");
        assertTrue(AppTestSupport.idleUntil(change::isFinishing, 10000));
        assertEquals(newPhone, AccountJobsTest.userInfo(name).get("phone"));
    }

    /**
     * Polling condition shared by the phone tests: true once lastCode returns a non-empty code for
     * the number or address, and false on any exception.
     */
    static boolean sent(String to) {
        try {
            return !lastCode(to).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Presses confirmButton_add on the newest dialog; it is used after the email result dialogs
     * and to confirm the QQ unbind.
     */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
    }

    @Test
    public void bindAndUnbindEmailWithTheEmailedCode() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        // The address is built from the signed-in name, so it changes whenever the name does.
        String email = name + "@mail.example";
        AccountSecurityActivity security = security();
        security.findViewById(R.id.ll_email).performClick();
        BandemailActivity bind = next(security, BandemailActivity.class);
        type(bind, R.id.editTextEmail, email);
        bind.findViewById(R.id.buttonSendCheck).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("验证码发送成功"), 10000));
        // lastCode reads the code sent to the address, so no mailbox is involved.
        type(bind, R.id.editTextCheckPass, lastCode(email));
        bind.findViewById(R.id.buttonRegister).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("邮箱已绑定"), 10000));
        confirm();
        // After the result is handed back, the server record is polled until it holds the address.
        returnResult(security, bind, 0);
        assertTrue(AppTestSupport.idleUntil(() -> email.equals(AccountJobsTest.userInfo(name).get("email")), 10000));

        // bound: the same screen now unbinds it, with a new code to that address
        security.findViewById(R.id.ll_email).performClick();
        BandemailActivity unbind = next(security, BandemailActivity.class);
        // With an email bound, the same screen relabels its main button for unbinding.
        assertEquals("解除邮箱绑定", ((TextView) unbind.findViewById(R.id.buttonRegister)).getText().toString());
        unbind.findViewById(R.id.buttonSendCheck).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("验证码发送成功"), 10000));
        type(unbind, R.id.editTextCheckPass, lastCode(email));
        unbind.findViewById(R.id.buttonRegister).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("邮箱绑定已解除"), 10000));
        confirm();
        returnResult(security, unbind, 0);
        // After unbinding, the server holds an empty email rather than the old one.
        assertTrue(AppTestSupport.idleUntil(() -> "".equals(AccountJobsTest.userInfo(name).get("email")), 10000));
    }
    @Test
    public void weChatBindingEndsNotInstalled() throws Exception {
        AppTestSupport.signIn("secret88");
        AccountSecurityActivity security = security();
        // Robolectric's package manager has no WeChat app installed, so WXEntryActivity shows a
        // toast and finishes at once.
        security.findViewById(R.id.wechat_tv).performClick();
        WXEntryActivity weChat = next(security, WXEntryActivity.class);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(weChat.isFinishing());
    }

    @Test
    public void bindQqAndWeiboThenUnbindQq() throws Exception {
        String name = AppTestSupport.signIn("secret88");
        // QQ and Weibo ids are set up by AccountJobsTest.newSignInId before the security screen is
        // built.
        AccountJobsTest.newSignInId("qq.openid");
        AccountJobsTest.newSignInId("weibo.uid");
        AccountSecurityActivity security = security();
        TextView qq = security.findViewById(R.id.qq_tv);
        TextView weibo = security.findViewById(R.id.wb_tv);
        qq.performClick();
        // Binding is checked twice: the row text changes, and the server record holds Y for each
        // flag.
        assertTrue(AppTestSupport.idleUntil(() -> "已绑定".contentEquals(qq.getText()), 10000));
        weibo.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "已绑定".contentEquals(weibo.getText()), 10000));
        assertEquals("Y", AccountJobsTest.userInfo(name).get("isBindQQ"));
        assertEquals("Y", AccountJobsTest.userInfo(name).get("isBindWB"));

        // A second click on a bound row asks for confirmation; after confirm the row goes back to
        // the connect_now text and the flag becomes N.
        qq.performClick();
        confirm();
        assertTrue(AppTestSupport.idleUntil(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(security.getString(R.string.connect_now), qq.getText().toString());
        assertEquals("N", AccountJobsTest.userInfo(name).get("isBindQQ"));
    }

    @Test
    public void aQqIdBoundToAnotherAccountIsNotBound() throws Exception {
        // This id is registered to another account first, so the account signed in below must be
        // refused it.
        String qqId = AccountJobsTest.newSignInId("qq.openid");
        // another account was registered with this QQ id, as RegisterActivity's request does
        AppTestSupport.post(AppTestSupport.MAIN + "registerAuthentification", "", "type", "2", "username",
                AccountJobsTest.newName(), "password", "secret88", "thirdPartUrl", "https://graph.qq.com/user/get_user_info?openid=" + qqId);
        // The sign-in comes after that registration and is the account that tries to bind the id.
        String name = AppTestSupport.signIn("secret88");
        AccountSecurityActivity security = security();
        TextView qq = security.findViewById(R.id.qq_tv);
        qq.performClick();
        // The refusal is a toast only; neither the row text nor the server flag changes.
        assertTrue(AppTestSupport.idleUntil(() -> security.getString(R.string.qq_is_used_by_others).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(security.getString(R.string.connect_now), qq.getText().toString());
        assertEquals("N", AccountJobsTest.userInfo(name).get("isBindQQ"));
    }

    @Test
    public void logOutReturnsToLoginWithTheAccountCleared() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("secret88");
        ActivityController<UAccountSettingActivity> controller = Robolectric.buildActivity(UAccountSettingActivity.class,
                new Intent(app, UAccountSettingActivity.class)).setup();
        UAccountSettingActivity settings = controller.get();
        settings.findViewById(R.id.ll_quit_to_login).performClick();
        // The quit row opens a dialog whose button is found by its text in the dialog's view tree.
        AccountJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        // Log out must lead to the login screen, leave an empty user name in AccountStore, and not
        // start UHomeActivity after it.
        assertTrue(AppTestSupport.idleUntil(() -> MyloginActivity.class.getName().equals(AccountJobsTest.nextActivity()), 10000));
        assertEquals("", new AccountStore(app).getUserName());
        assertFalse(UHomeActivity.class.getName().equals(AccountJobsTest.nextActivity()));
    }

    @Test
    public void unbindingTheEmailClearsTheOneKeptOnThePhone() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        String email = name + "@mail.example";
        // The email goes only into the local AccountStore, and the screen is built without an
        // intent, so the address it unbinds comes from there.
        new AccountStore(app).setEmail(email);
        BandemailActivity unbind = Robolectric.buildActivity(BandemailActivity.class).setup().get();
        unbind.findViewById(R.id.buttonSendCheck).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("验证码发送成功"), 10000));
        type(unbind, R.id.editTextCheckPass, lastCode(email));
        unbind.findViewById(R.id.buttonRegister).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("邮箱绑定已解除"), 10000));
        // Unbinding clears the local copy too.
        assertEquals("", new AccountStore(app).getEmail());
    }

    @Test
    public void aPhoneBoundElsewhereOpensThePhoneSettings() throws Exception {
        String name = AppTestSupport.signIn("secret88");
        String phone = newPhone();
        // Here the phone is set only on the server, with no local preference, unlike the earlier
        // test.
        StandInServer.startOnce().accounts().seedPhone(name, phone);
        AccountSecurityActivity security = security();
        TextView shown = security.findViewById(R.id.tv_phone_number);
        // The security screen must show the number taken from the server; the click then must
        // still reach LPhoneSettingActivity.
        assertTrue(AppTestSupport.idleUntil(() -> shown.getText().toString().startsWith(phone.substring(0, 3)), 10000));
        security.findViewById(R.id.ll_phone_number).performClick();
        next(security, LPhoneSettingActivity.class);
    }
}
