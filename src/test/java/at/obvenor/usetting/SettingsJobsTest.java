/*
 * Exercises the settings area through its screens under Robolectric: USettingActivity rows, the
 * profile's nickname and avatar, the nickname dialog's input rules, help and feedback, the about
 * screen's update check, and the general and notice switches. A choice made on one screen is read
 * back through another screen that reads the same stored value, such as a chat settings switch or
 * SettingsDialog. Rows are followed with opened() and classOf(), which take the next started
 * activity from the application shadow, so each click is checked before the next. Asynchronous
 * results are awaited with AppTestSupport.idleUntil and checked on screen, as toasts, or on the
 * server.
 */
package at.obvenor.usetting;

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
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.obvenor.AboutAtimespaceActivity;
import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.dialog.SettingsDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UChatSettingActivity;
import at.obvenor.Ufrend.UHeadActivity;
import at.obvenor.lpay.LMyWalletActivity;

import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, profile, help, feedback, about, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Clicks a row and names what it started: null when nothing started, Object.class when the
     * intent names no component, otherwise the activity class. Each call takes one intent off the
     * queue, so checks must follow click order.
     */
    private static Class<?> opened(Application app, Activity from, int row) {
        from.findViewById(row).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? Object.class : classOf(next);
    }

    /**
     * An unknown class name becomes an AssertionError, so the test fails with that name instead of
     * declaring a checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Comparing from the expected text gives false, not an exception, when no toast has been
     * shown.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenEachScreenAndNoticeAndGeneralChoicesReachTheirReaders() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        USettingActivity settings = Robolectric.buildActivity(USettingActivity.class).setup().get();
        // Each row is clicked in turn; a row that started nothing gives null and fails its check.
        assertEquals(UAccountSettingActivity.class, opened(app, settings, R.id.ll_account));
        assertEquals(AccountSecurityActivity.class, opened(app, settings, R.id.account_security_line));
        assertEquals(LMyWalletActivity.class, opened(app, settings, R.id.my_wallet_line));
        assertEquals(MessageNoticeActivity.class, opened(app, settings, R.id.message_notice_line));
        assertEquals(UniversalActivity.class, opened(app, settings, R.id.universal_line));
        assertEquals(UFeedBackActivity.class, opened(app, settings, R.id.ll_feedback));
        assertEquals(AboutAtimespaceActivity.class, opened(app, settings, R.id.about_atimespace_line));

        // message notice: sound off, kept on back, read by the chat settings of a friend
        MessageNoticeActivity notice = Robolectric.buildActivity(MessageNoticeActivity.class).setup().get();
        ((Switch) notice.findViewById(R.id.st_chat_sound)).setChecked(false);
        notice.onBackPressed();
        UChatSettingActivity chat = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent().putExtra("friendAccount", "friend1")).setup().get();
        assertFalse(((Switch) chat.findViewById(R.id.st_chat_sound)).isChecked());
        assertTrue(((Switch) chat.findViewById(R.id.st_chat_shake)).isChecked());

        // general: auto-upload off, kept on back, read by the capture screen's settings
        UniversalActivity general = Robolectric.buildActivity(UniversalActivity.class).setup().get();
        ((Switch) general.findViewById(R.id.st_auto_upload)).setChecked(false);
        general.onBackPressed();
        // A capture-settings dialog is built on the settings activity and must show auto-upload
        // off, as chosen above.
        SettingsDialog capture = new SettingsDialog(settings, 0);
        capture.show();
        assertFalse(((Switch) capture.findViewById(R.id.st_auto_upload)).isChecked());
        capture.dismiss();

        // quit leaves for the home screen
        settings.findViewById(R.id.ll_quit).performClick();
        // Quit finishes the settings screen and starts the home launcher.
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void accountRowNeedsASignedInUser() {
        Application app = AppTestSupport.app();
        // An empty userName in the at.obvenor preferences makes the account row refuse: nothing
        // starts and the login_register_first toast shows.
        app.getSharedPreferences("at.obvenor", 0).edit().putString("userName", "").commit();
        USettingActivity settings = Robolectric.buildActivity(USettingActivity.class).setup().get();
        assertEquals(null, opened(app, settings, R.id.ll_account));
        assertEquals(app.getString(R.string.login_register_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileChangesNicknameAndAvatarFromPresetsAndAlbum() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("pw123456");
        UAccountSettingActivity profile = Robolectric.buildActivity(UAccountSettingActivity.class).setup().get();
        // The profile loads asynchronously; tv_area showing 未设置 is taken as the sign that loading
        // is done.
        assertTrue(AppTestSupport.idleUntil(() -> "未设置".equals(((TextView) profile.findViewById(R.id.tv_area)).getText().toString()), 10000));

        profile.findViewById(R.id.ll_nickname).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.nick_et)).setText("小明");
        // Submitting must toast success, update tv_username, and reach the server, checked by
        // finding the nickname in the raw getUserInfo.do JSON.
        nick.findViewById(R.id.submit_bt).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("昵称修改成功"), 10000));
        assertEquals("小明", ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
        assertTrue(AppTestSupport.post(AppTestSupport.MAIN + "getUserInfo.do", "", "userName", name, "password", "pw123456")
                .contains("\"nickname\":\"小明\""));

        assertEquals(UserQRActivity.class, opened(app, profile, R.id.ll_qrcode));

        // the head opens the avatar screen; a preset is chosen and uploaded
        profile.findViewById(R.id.ci_head).performClick();
        Intent headIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(UHeadActivity.class, classOf(headIntent));
        UHeadActivity head = Robolectric.buildActivity(UHeadActivity.class, headIntent).setup().get();
        head.findViewById(R.id.iv_more).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        GridView grid = pick.findViewById(R.id.gv_head);
        // populateItems lays out the grid so getChildAt returns real item views; the third preset
        // is picked.
        shadowOf(grid).populateItems();
        grid.getChildAt(2).findViewById(R.id.iv_head).performClick();
        pick.findViewById(R.id.btn_head_change).performClick();
        // The upload is checked by fetching the small-head URL for this user until it answers HTTP
        // 200.
        URL small = new URL(at.obvenor.Ufrend.ApiUrls.smallHeadPortraitUrl + "?userName=" + name);
        assertTrue(AppTestSupport.idleUntil(() -> headStored(small), 10000));

        // from the album: the picture is cropped by uCrop, then uploaded
        File picture = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        head.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_open_photo).performClick();
        Intent album = shadowOf(head).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The pick result returns the file's URI, after which UHeadActivity starts uCrop for a
        // result.
        shadowOf(head).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = shadowOf(head).getNextStartedActivityForResult().intent;
        // The real UCropActivity runs on that intent and must finish with RESULT_OK; its result is
        // then handed back to the head screen.
        ActivityController<UCropActivity> crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup();
        assertTrue(AppTestSupport.idleUntil(() -> crop.get().isFinishing(), 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        shadowOf(head).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        // The album upload is seen by isUpdateHeadPicMain in the updateCache preferences turning
        // true.
        assertTrue(AppTestSupport.idleUntil(() -> app.getSharedPreferences("updateCache", 0).getBoolean("isUpdateHeadPicMain", false), 10000));
    }

    /**
     * Polling check: any connection error or non-200 reply counts as not stored yet.
     */
    private static boolean headStored(URL url) {
        try {
            return ((java.net.HttpURLConnection) url.openConnection()).getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void nicknameDialogRefusesBlankEmojiAndOverlongNames() {
        AppTestSupport.app();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts the dialog, so only the dialog's own input rules are tested.
        at.obvenor.LCustomClass.dialog.NickNameDialog dialog = new at.obvenor.LCustomClass.dialog.NickNameDialog(host, "", null);
        String[] submitted = {null};
        // The one-element array records what the listener receives; blank input must leave it null
        // and keep the dialog open.
        dialog.setSubmitListener(n -> submitted[0] = n);
        dialog.show();
        EditText edit = dialog.findViewById(R.id.nick_et);
        edit.setText("   ");
        dialog.findViewById(R.id.submit_bt).performClick();
        assertEquals(null, submitted[0]);
        assertTrue(dialog.isShowing());
        edit.setText("");
        // Text holding an emoji, here a surrogate pair after one character, is refused as a whole:
        // even the first character is dropped and a toast explains.
        edit.getText().insert(0, "猫\ud83d\ude00");
        assertEquals("", edit.getText().toString());
        assertTrue(toastIs("不支持输入表情"));
        // 8 characters are accepted; adding 4 more would make 12, so that insert is refused
        // entirely and the length toast shows.
        edit.getText().insert(0, "一二三四五六七八");
        edit.getText().insert(8, "九十十一");
        assertEquals("一二三四五六七八", edit.getText().toString());
        assertTrue(toastIs("昵称长度应小于10个字符"));
    }

    @Test
    public void helpCentreOpensAQuestionsManualPageAndFeedbackIsSent() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        UHelpCenterActivity help = Robolectric.buildActivity(UHelpCenterActivity.class).setup().get();
        ListView types = help.findViewById(R.id.lv_help_type);
        // The help types load asynchronously, so the list must have items before populateItems
        // lays them out.
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0, 10000));
        shadowOf(types).populateItems();
        types.getChildAt(0).performClick();
        Intent questionsIntent = shadowOf(app).getNextStartedActivity();
        UHelpQuestionActivity questions = Robolectric.buildActivity(UHelpQuestionActivity.class, questionsIntent).setup().get();
        // The first help type opens its question list, whose title is checked; the second question
        // then opens HelpActivity.
        assertEquals("拍摄与防伪", ((TextView) questions.findViewById(R.id.tv_common_question)).getText().toString());
        ListView list = questions.findViewById(R.id.lv_question_type);
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        Intent pageIntent = shadowOf(app).getNextStartedActivity();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, pageIntent).setup().get();
        // The URL the WebView last loaded is fetched directly; its HTML must contain the q102
        // element with a style attribute and must not contain the other text.
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_help)).getLastLoadedUrl();
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("id=\"q102\" style") && !html.contains("云相册"));

        help.findViewById(R.id.tv_feedback).performClick();
        UFeedBackActivity feedback = Robolectric.buildActivity(UFeedBackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.et_advice)).setText("希望增加夜间模式");
        // The counter shows characters typed against the 300 limit: the advice is 8 characters, so
        // it reads 8/300.
        assertEquals("8/300", ((TextView) feedback.findViewById(R.id.tv_remain)).getText().toString());
        feedback.findViewById(R.id.btn_submit).performClick();
        // The wait's result is not asserted; the line below checks the latest toast instead.
        AppTestSupport.idleUntil(() -> toastIs("提交成功"), 10000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedAndNotSent() {
        AppTestSupport.app();
        UFeedBackActivity feedback = Robolectric.buildActivity(UFeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_advice)).setText("  ");
        feedback.findViewById(R.id.btn_submit).performClick();
        assertTrue(toastIs("输入不能为空"));
        // The condition never holds, so this only lets 500 ms pass; a toast from a send in that
        // time would replace the refusal.
        AppTestSupport.idleUntil(() -> false, 500);
        assertTrue(toastIs("输入不能为空"));
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensItsPages() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        AboutAtimespaceActivity about = Robolectric.buildActivity(AboutAtimespaceActivity.class).setup().get();
        // The expected version comes from the package manager, so the check follows whatever
        // versionName the build has.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findViewById(R.id.nowVersion_tv)).getText().toString().contains(version));
        about.findViewById(R.id.ll_check_for_update).performClick();
        // With the current version, the check toasts that it is up to date and keeps
        // tipUpdate_line hidden.
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("已经是最新版本！"), 10000));
        assertEquals(android.view.View.GONE, about.findViewById(R.id.tipUpdate_line).getVisibility());
        about.findViewById(R.id.user_agreement_line).performClick();
        Intent agreement = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class, classOf(agreement));
        // The agreement row opens HelpActivity with a url extra ending in Agreement.html.
        assertTrue(agreement.getStringExtra("url").endsWith("Agreement.html"));
        assertEquals(HelpActivity.class, opened(app, about, R.id.ll_help));
        assertEquals(UWelcomePageActivity.class, opened(app, about, R.id.ll_welcome_page));
        assertNotNull(Robolectric.buildActivity(UWelcomePageActivity.class).setup().get());
    }

    @Test
    public void anUpdateThatCannotBeSavedClosesTheProgressAndSaysTheDownloadFailed() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        // A versionCode of 0 makes the check find a newer version, so the found-version dialog
        // appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // a file stands where the download folder goes, so the apk can't be written
        File folder = new File(app.getExternalCacheDir(), "download");
        folder.getParentFile().mkdirs();
        // createNewFile returning true shows the plain file now sits at the download folder's
        // path.
        assertTrue(folder.createNewFile());
        AboutAtimespaceActivity about = Robolectric.buildActivity(AboutAtimespaceActivity.class).setup().get();
        about.findViewById(R.id.ll_check_for_update).performClick();
        String found = app.getString(R.string.about_new_version_found);
        assertTrue(AppTestSupport.idleUntil(() -> at.obvenor.AccountJobsTest.dialogText().contains(found), 10000));
        // Confirming the found-version dialog starts the download; the newest dialog after that is
        // the progress one.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs(app.getString(R.string.download_failed)), 10000));
        // The failed write must toast download_failed and close the progress dialog.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aNicknamePastedToElevenCharactersKeepsItsFirstTen() {
        AppTestSupport.app();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        at.obvenor.LCustomClass.dialog.NickNameDialog dialog = new at.obvenor.LCustomClass.dialog.NickNameDialog(host, "", null);
        dialog.show();
        EditText edit = dialog.findViewById(R.id.nick_et);
        edit.getText().insert(0, "一二三四五六七八九");
        // 9 characters, then 2 inserted at the front, make 11; only the first 10 are kept, so the
        // trailing 九 is dropped.
        edit.getText().insert(0, "甲乙");
        assertEquals("甲乙一二三四五六七八", edit.getText().toString());
    }

    @Test
    public void anEmailBoundElsewhereStaysWhenTheNicknameIsChanged() throws Exception {
        AppTestSupport.app();
        String name = AppTestSupport.signIn("pw123456");
        String email = name + "@mail.example";
        // The email is set directly on the server, never through the profile; changing the
        // nickname must leave it in place.
        AppTestSupport.post(AppTestSupport.MAIN + "updateUserInfo", "", "userInfo",
                "{\"name\":\"" + name + "\",\"password\":\"pw123456\",\"email\":\"" + email + "\"}");
        UAccountSettingActivity profile = Robolectric.buildActivity(UAccountSettingActivity.class).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> "未设置".equals(((TextView) profile.findViewById(R.id.tv_area)).getText().toString()), 10000));
        profile.findViewById(R.id.ll_nickname).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.nick_et)).setText("小红");
        nick.findViewById(R.id.submit_bt).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs("昵称修改成功"), 10000));
        assertTrue(AppTestSupport.post(AppTestSupport.MAIN + "getUserInfo.do", "", "userName", name, "password", "pw123456")
                .contains("\"email\":\"" + email + "\""));
    }

    @Test
    public void utcPickedAfterAnotherZoneIsShownAndKept() {
        Application app = AppTestSupport.app();
        UniversalActivity general = Robolectric.buildActivity(UniversalActivity.class).setup().get();
        android.widget.Spinner zones = general.findViewById(R.id.sp_time_zone);
        TextView label = general.findViewById(R.id.tv_time_zone);
        // Position 3 shows UTC+3; going back to position 0 must show plain UTC, not keep the
        // offset.
        zones.setSelection(3);
        assertTrue(AppTestSupport.idleUntil(() -> "UTC+3".contentEquals(label.getText()), 2000));
        zones.setSelection(0);
        assertTrue(AppTestSupport.idleUntil(() -> "UTC".contentEquals(label.getText()), 2000));
        general.onBackPressed();
        // Leaving the screen stores the zone under timeZone in the at.obvenor preferences.
        assertEquals("UTC", app.getSharedPreferences("at.obvenor", 0).getString("timeZone", ""));
    }
}
