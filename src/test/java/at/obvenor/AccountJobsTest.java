/*
 * Robolectric tests that drive the login, register, guest, third-party sign-in and password-reset
 * screens against the local server started through AppTestSupport. Each test then checks which
 * activity starts next and what AccountStore, TokenHelper or the server holds. Static helpers find
 * clickable views by their label, type into fields, and read the latest dialog's text. Other
 * helpers make unique names, phones and sign-in ids from System.nanoTime, and read sent codes from
 * the server's outbox file. Each asynchronous step is awaited with AppTestSupport.idleUntil, which
 * pumps the main looper until the reply's effect shows. Tests that log in twice clear the
 * "at.obvenor" shared preferences in between, so the second login starts with no kept account.
 */
package at.obvenor;

import static org.junit.Assert.assertEquals;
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

import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.account.AccountStore;
import at.obvenor.http.TokenHelper;
import at.obvenor.util.DeviceInfo;
import at.obvenor.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from the login screen: log in, guest, register, third-party sign-in; and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Base URL of the server; every request path is appended to it.
     */
    static final String MAIN = AppTestSupport.MAIN;

    // ---- helpers for the account tests (this file and the others of the area)

    /** The clickable view that shows this text (or content description). */
    public static View find(View root, String text) {
        // Depth-first search with the root checked before its children. A view matches only if it
        // has a click listener and its content description or TextView text equals the label.
        // Non-clickable views that show the label are passed over and the search continues into
        // their children.
        if (root.hasOnClickListeners() && (text.equals(String.valueOf(root.getContentDescription()))
                || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no clickable view carries the label; click then throws NullPointerException,
        // which fails the test at the missing control.
        return null;
    }

    public static void click(Activity activity, String text) {
        // Searching from the decor view covers the whole window of the activity, not only its
        // content layout.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not an EditText, and
     * NullPointerException if the activity has no such id.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** All the text a view shows, its children's joined. */
    public static String shown(View root) {
        // Each TextView contributes its text followed by "|", and children follow in order; a
        // layout holding texts "A" and "B" gives "A|B|". Other containers add nothing of their
        // own.
        StringBuilder sb = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "|" : "");
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(shown(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest one was dismissed, so a
        // contains check fails rather than matching a closed dialog.
        return dialog == null || !dialog.isShowing() ? "" : shown(dialog.getWindow().getDecorView());
    }

    public static String newName() {
        // Base-36 of the nanosecond clock, so each call gives a different lower-case name for the
        // shared server.
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    /** An account made at the stand-in the way RegisterActivity's request makes it. */
    public static String account(String password) throws Exception {
        String name = newName();
        // Registers over HTTP with an empty token and this device's id, without the UI, so login
        // tests start from an existing account.
        AppTestSupport.post(MAIN + "registerAuthentification", "", "type", "0", "username", name,
                "password", password, "uniqueID", DeviceInfo.getUniqueId(AppTestSupport.app()));
        return name;
    }

    /** The last code the stand-in sent to this phone or address (its outbox, as README says). */
    public static String lastCode(String to) throws Exception {
        String code = "";
        // Each outbox line is tab-separated: the recipient is the third field and the message the
        // fourth, whose second space-separated word is taken as the code. Later lines overwrite
        // earlier ones, so the latest code for that recipient wins; the result is empty if none
        // was sent.
        for (String line : java.nio.file.Files.readAllLines(standin.StandInServer.startOnce().outbox().toPath())) {
            String[] f = line.split("\t");
            if (f.length > 3 && f[2].equals(to)) {
                code = f[3].split(" ")[1];
            }
        }
        return code;
    }

    /** What the stand-in holds for the account (getUserInfo, with the kept token). */
    public static java.util.Map userInfo(String name) {
        // The token kept on the device authorises the request.
        try {
            return new com.google.gson.Gson().fromJson(AppTestSupport.post(MAIN + "getUserInfo", TokenHelper.loadToken(),
                    "userName", name), java.util.Map.class);
        } catch (Exception e) {
            // Any failure of the request or the parsing yields an empty map instead of an
            // exception.
            return java.util.Collections.emptyMap();
        }
    }

    public static String newPhone() {
        // "139" plus the microsecond clock modulo 10^8, zero-padded to eight digits, giving eleven
        // digits; a value of 12345 becomes 13900012345.
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    public static String nextActivity() {
        Intent next = shadowOf(AppTestSupport.app()).peekNextStartedActivity();
        // peek leaves the intent queued, so repeated polls inside idleUntil keep seeing it;
        // returns an empty string when nothing was started.
        return next == null || next.getComponent() == null ? "" : next.getComponent().getClassName();
    }

    static MyloginActivity loginScreen() {
        // setup runs create, start and resume, so views and listeners exist before any click.
        return Robolectric.buildActivity(MyloginActivity.class,
                new Intent(AppTestSupport.app(), MyloginActivity.class)).setup().get();
    }

    /** The QQ or Weibo sign-in stand-in (key qq.openid, weibo.uid) now signs in a new id, the setting's -D override; no QQ session is kept. */
    public static String newSignInId(String key) {
        String id = Long.toHexString(System.nanoTime()).toUpperCase();
        System.setProperty("signin." + key, id);
        // Logging out of mTencent on every call means a session from an earlier test cannot stand
        // in for the new id.
        MyApplication.mTencent.logout(AppTestSupport.app());
        return id;
    }

    /** RegisterActivity with a good name and password typed in. */
    static RegisterActivity registerForm(Intent intent, String name) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // The name and matching passwords are chosen to pass every local check exercised in
        // registerChecksRefuseShortNumericAndMismatchedInput.
        type(register, R.id.editTextName, name);
        type(register, R.id.editTextPass, "secret88");
        type(register, R.id.editTextPass2, "secret88");
        return register;
    }

    /** Taps the QQ or Weibo icon of the register form and waits for the code's 授权成功 (the id is not bound yet). */
    static void authorize(RegisterActivity register, String icon) {
        // Resetting toasts first stops an older toast with the same text from satisfying the wait.
        ShadowToast.reset();
        click(register, icon);
        // The 10 s timeout is raised to 30 s by idleUntil, because it raises any wait of 5 s or
        // more to at least 30 s.
        assertTrue(AppTestSupport.idleUntil(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    static MyloginActivity logIn(String name, String password) {
        MyloginActivity login = loginScreen();
        // Switches the screen to account login, so the typed name and password go into the fields
        // the login button reads.
        click(login, "账号登录");
        type(login, R.id.editTextName, name);
        type(login, R.id.editTextPass, password);
        click(login, "登录");
        return login;
    }

    // ---- jobs

    @Test
    public void logInWithAnAccountOpensHomeAndKeepsTheAccount() throws Exception {
        Application app = AppTestSupport.app();
        String name = account("secret88");
        // newName yields lower-case letters and digits, so logging in with the upper-cased name
        // tests that case is ignored; the store must still hold the lower-case name.
        logIn(name.toUpperCase(), "secret88");

        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        assertEquals(name, new AccountStore(app).getUserName());
        // The kept password is AesUtil ciphertext; decrypting it must give back the typed text.
        assertEquals("secret88", AesUtil.decrypt(new AccountStore(app).getPassWord()));
        // the token kept is one the server honours
        String cipher = AppTestSupport.post(MAIN + "getCryptographicPasswd", TokenHelper.loadToken(), "userName", name);
        // The server's reply decrypts with the app's AesUtil to the same password, so both sides
        // agree on the cipher.
        assertEquals("secret88", AesUtil.decrypt(cipher));
    }

    @Test
    public void guestLoginGetsAGuestAccountAndOpensHome() {
        Application app = AppTestSupport.app();
        MyloginActivity login = loginScreen();
        click(login, "免注册体验");

        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        // A guest login fills only the guest account field; the user name stays empty.
        assertTrue(new AccountStore(app).getGuestAccount().startsWith("guest"));
        assertEquals("", new AccountStore(app).getUserName());
    }

    @Test
    public void registerWithQqThenLogInWithTheNewName() throws Exception {
        Application app = AppTestSupport.app();
        newSignInId("qq.openid");
        click(loginScreen(), "注册");
        String name = newName();
        // getNextStartedActivity takes the intent that the register click queued off the queue,
        // and builds the register screen from it.
        RegisterActivity register = registerForm(shadowOf(app).getNextStartedActivity(), name);
        authorize(register, "QQ");
        click(register, "注册");
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        assertEquals(name, new AccountStore(app).getUserName());

        // Both the started-activity queue and the preferences are cleared, so the second login's
        // own start of the home screen is what nextActivity sees.
        shadowOf(app).clearNextStartedActivities();
        app.getSharedPreferences("at.obvenor", 0).edit().clear().commit();
        logIn(name, "secret88");
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        assertEquals(name, new AccountStore(app).getUserName());
    }

    @Test
    public void weiboSignInRegistersAnUnboundIdWithAName() throws Exception {
        Application app = AppTestSupport.app();
        newSignInId("weibo.uid");
        // The sign-in id was just created, so no account is bound to it yet.
        click(loginScreen(), "微博登录");
        // no account has this id: the code asks for a name and registers it
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.username_et) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String name = newName();
        ((EditText) dialog.findViewById(R.id.username_et)).setText(name);
        dialog.findViewById(R.id.submit_bt).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        assertEquals(name, new AccountStore(app).getUserName());

        // now bound: the same Weibo user logs straight into that account
        shadowOf(app).clearNextStartedActivities();
        // With the preferences cleared, the second sign-in reuses the same id property and must
        // find the account bound by the first one.
        app.getSharedPreferences("at.obvenor", 0).edit().clear().commit();
        click(loginScreen(), "微博登录");
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        assertEquals(name, new AccountStore(app).getUserName());
    }

    @Test
    public void registerNeedsAThirdPartyAccountAfterTheNameAndPasswordChecks() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(AppTestSupport.app(), RegisterActivity.class)).setup().get();
        // The suffix is base 36 of a value below 100000, one to four characters long, so the name
        // is 8 to 11 characters.
        type(register, R.id.editTextName, "newuser" + Long.toString(System.nanoTime() % 100000, 36));
        type(register, R.id.editTextPass, "secret88");
        type(register, R.id.editTextPass2, "secret88");
        click(register, "注册");
        // every check passed; the code asks for a third-party binding, which only the sign-in apps give
        assertTrue(dialogText(), dialogText().contains("请先绑定第三方账号"));

        click(register, "微信");
        // The click queues the sign-in activity; building it from that intent lets it run its own
        // check of the installed app.
        Intent wx = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        WXEntryActivity weChat = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // isFinishing shows the activity closed itself after showing the toast.
        assertTrue(weChat.isFinishing());
    }

    @Test
    public void weChatSignInEndsNotInstalled() {
        MyloginActivity login = loginScreen();
        click(login, "微信登录");
        Intent wx = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        // Checks that the login button routes to WXEntryActivity before that activity is run.
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        WXEntryActivity weChat = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(weChat.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        Application app = AppTestSupport.app();
        String name = account("secret88");
        String phone = newPhone();
        // The server binds the phone to the account directly, skipping the binding screen.
        standin.StandInServer.startOnce().accounts().seedPhone(name, phone);

        click(loginScreen(), "忘记密码");
        ForgetpassActivity choose = Robolectric.buildActivity(ForgetpassActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        click(choose, "通过手机找回");
        FindPswByPhoneActivity find = Robolectric.buildActivity(FindPswByPhoneActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        type(find, R.id.phone_et, phone);
        TextView bound = find.findViewById(R.id.bind_user_name_tv);
        // Waits until the screen has looked up the phone and shows a bound name masked with "*".
        assertTrue(AppTestSupport.idleUntil(() -> bound.getText().length() > 0 && bound.getText().toString().contains("*"), 10000));
        type(find, R.id.user_name_et, name);
        find.findViewById(R.id.get_check_code_tv).performClick();
        // Polls the outbox, because the code arrives only after the request finishes; an exception
        // while reading the file counts as not yet.
        assertTrue(AppTestSupport.idleUntil(() -> { try { return !lastCode(phone).isEmpty(); } catch (Exception e) { return false; } }, 10000));
        type(find, R.id.check_code_et, lastCode(phone));
        find.findViewById(R.id.next_tv).performClick();
        // The reset fields become visible only after the code check passes.
        assertTrue(AppTestSupport.idleUntil(() -> find.findViewById(R.id.reset_psw_line).getVisibility() == View.VISIBLE, 10000));
        type(find, R.id.editTextPass, "fresh999");
        type(find, R.id.editTextPass2, "fresh999");
        find.findViewById(R.id.change_ok_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("您的密码重置成功"), 10000));

        logIn(name, "secret88");
        // After the reset the old password is refused with the account-error dialog, and only the
        // new one reaches the home screen.
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("账号异常"), 10000));
        logIn(name, "fresh999");
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        Application app = AppTestSupport.app();
        // signIn keeps a token, which authorises updateUserInfo to set an email for the account.
        String name = AppTestSupport.signIn("secret88");
        String email = name + "@mail.example";
        // The JSON is built by concatenation; newName yields only letters and digits, so no
        // escaping is needed.
        AppTestSupport.post(MAIN + "updateUserInfo", TokenHelper.loadToken(), "userInfo", "{\"name\":\"" + name + "\",\"email\":\"" + email + "\"}");
        // Clearing the preferences drops the kept account, matching the isLogin false extra used
        // below.
        app.getSharedPreferences("at.obvenor", 0).edit().clear().commit();

        ForgetpassActivity choose = Robolectric.buildActivity(ForgetpassActivity.class,
                new Intent(app, ForgetpassActivity.class).putExtra("isLogin", false)).setup().get();
        click(choose, "通过邮箱找回");
        FindPswByEmailActivity find = Robolectric.buildActivity(FindPswByEmailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        type(find, R.id.editTextName, name);
        find.findViewById(R.id.check_code_iv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("验证码已发送至您的绑定邮箱"), 10000));
        type(find, R.id.editTextCheckPass, lastCode(email));
        // codeVerified is read straight from the activity; it turns true once the typed code has
        // been checked.
        assertTrue(AppTestSupport.idleUntil(() -> find.codeVerified, 10000));
        type(find, R.id.editTextPass, "fresh999");
        type(find, R.id.editTextPass2, "fresh999");
        click(find, "提交");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("您的密码重置成功"), 10000));
        // Checks the password stored on the server, not only the success dialog.
        assertEquals("fresh999", standin.StandInServer.startOnce().accounts().find(name).password());
    }

    // ---- rules the jobs rest on

    @Test
    public void aWrongEmailCodeIsNotAcceptedForTheReset() throws Exception {
        Application app = AppTestSupport.app();
        // The activity is built before the account exists; the name is typed only afterwards.
        FindPswByEmailActivity find = Robolectric.buildActivity(FindPswByEmailActivity.class,
                new Intent(app, FindPswByEmailActivity.class)).setup().get();
        String name = account("secret88");
        type(find, R.id.editTextName, name);
        type(find, R.id.editTextCheckPass, "000000");
        // The condition is never true, so this is a fixed 1.5 s wait (not raised, being under 5 s)
        // that lets any check of the typed code finish; the result is ignored.
        AppTestSupport.idleUntil(() -> false, 1500);
        type(find, R.id.editTextPass, "fresh999");
        type(find, R.id.editTextPass2, "fresh999");
        click(find, "提交");
        // Read at once after the click, with no wait, so the refusal must be shown synchronously
        // from the activity's state.
        assertTrue(dialogText().contains(app.getString(R.string.PasswordVerityFail)));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        String name = account("secret88");
        logIn(name, "wrong-one");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("账号异常，请联系客服"), 10000));
        // An empty result means no screen was started after the refusal.
        assertEquals("", nextActivity());
    }

    @Test
    public void unknownAccountAndEmptyFieldsAreRefused() {
        MyloginActivity login = logIn(newName(), "secret88");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("账号不存在"), 10000));
        type(login, R.id.editTextName, "");
        click(login, "登录");
        // The 2 s wait is not raised to 30 s, since the empty-field refusal needs no server reply.
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("请输入用户名和密码"), 2000));
    }

    @Test
    public void aNewDeviceOfAnAccountWithAPhoneOffersThePhoneCheck() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        standin.StandInServer.startOnce().accounts().seedPhone(name, newPhone());
        // the account was last used on another device
        AppTestSupport.post(MAIN + "loginAuthentification", "", "type", "0", "username", name,
                "password", "secret88", "uniqueID", "!other-device", "isSkipUniqueId", "Y");
        app.getSharedPreferences("at.obvenor", 0).edit().clear().commit();

        logIn(name, "secret88");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("登录环境异常，需要验证手机号"), 10000));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The confirm button of the offer must start BandPhoneActivity in its "typeVerify" mode.
        offer.findViewById(R.id.confirmButton_add).performClick();
        Intent verify = shadowOf(app).getNextStartedActivity();
        assertEquals(BandPhoneActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("typeVerify", verify.getStringExtra("type"));
    }

    @Test
    public void registerChecksRefuseShortNumericAndMismatchedInput() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(AppTestSupport.app(), RegisterActivity.class)).setup().get();
        // Each row holds a name, a password, its repeat and the text expected in the dialog; rows
        // run in order on one screen, and each row overwrites all three fields.
        String[][] cases = {{"anyone", "secret88", "secret88", "此用户名不可用"}, {"abc", "secret88", "secret88", "用户名不能少于8位"},
                {"12345678", "secret88", "secret88", "用户名不能为纯数字"},
                {"abcdefgh", "123", "123", "密码长度应大于6位"},
                {"abcdefgh", "secret88", "secret99", "两次密码填写不相同"}};
        for (String[] c : cases) {
            type(register, R.id.editTextName, c[0]);
            type(register, R.id.editTextPass, c[1]);
            type(register, R.id.editTextPass2, c[2]);
            click(register, "注册");
            assertTrue(dialogText(), dialogText().contains(c[3]));
        }
    }

    @Test
    public void registerShowsANameAlreadyTaken() throws Exception {
        String taken = account("secret88");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(AppTestSupport.app(), RegisterActivity.class)).setup().get();
        EditText name = register.findViewById(R.id.editTextName);
        name.setText(taken);
        // Calling the focus listener with false mimics leaving the field, which starts the name's
        // availability lookup without a real focus change.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        TextView tip = register.findViewById(R.id.username_tip_tv);
        assertTrue(AppTestSupport.idleUntil(() -> "用户名已被注册".contentEquals(tip.getText()), 10000));
    }

    @Test
    public void aQqIdAlreadyBoundIsRefusedAtRegistration() {
        Application app = AppTestSupport.app();
        newSignInId("qq.openid");
        Intent intent = new Intent(app, RegisterActivity.class);
        // Both forms share one intent and the single sign-in id set above.
        RegisterActivity first = registerForm(intent, newName());
        RegisterActivity second = registerForm(intent, newName());
        authorize(first, "QQ");
        // Both forms are authorised before either registers, so both see the id as still free.
        authorize(second, "QQ");
        click(first, "注册");
        assertTrue(AppTestSupport.idleUntil(() -> UHomeActivity.class.getName().equals(nextActivity()), 10000));
        // the id was free when the second form was authorised; its registration is refused
        click(second, "注册");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains(app.getString(R.string.thirdPartyNotUnique)), 10000));

        // a form authorised with the bound id is offered to log into its account instead
        RegisterActivity third = registerForm(intent, newName());
        // The third form is not passed through authorize, because with the id bound a dialog, not
        // the success toast, is expected.
        click(third, "QQ");
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains(app.getString(R.string.loINqQQ)), 10000));
    }

    @Test
    public void theNameDialogAfterAThirdPartySignInRefusesShortAndNumericNames() throws Exception {
        newSignInId("qq.openid");
        MyloginActivity login = loginScreen();
        click(login, "QQ登录");
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.username_et) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.username_et);
        name.setText("abc");
        dialog.findViewById(R.id.submit_bt).performClick();
        // A refused name produces a toast from the string resources and leaves the dialog open.
        assertEquals(login.getString(R.string.name_reminder), ShadowToast.getTextOfLatestToast());
        name.setText("12345678");
        dialog.findViewById(R.id.submit_bt).performClick();
        assertEquals(login.getString(R.string.str_numeric_nickname), ShadowToast.getTextOfLatestToast());
        name.setText("MixedCase");
        // Setting mixed-case text yields lower case, so the field converts its input as it is set.
        assertEquals("mixedcase", name.getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loggingInWithAnEmptyNameAsksForNameAndPassword() {
        MyloginActivity login = loginScreen();
        click(login, "账号登录");
        click(login, "登录");
        // This 5 s wait is raised to 30 s by idleUntil, even though the empty-name check needs no
        // reply.
        assertTrue(AppTestSupport.idleUntil(() -> dialogText().contains("请输入用户名和密码！"), 5000));
    }
}
