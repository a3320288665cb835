/*
 * Tests more of the chat against the live server under Robolectric: emoji input, drafts, chat
 * settings, clearing and refetching history, reporting a friend, and a friend's QR card. Accounts
 * and the chat service come from ChatJobsTest's static helpers, and the results are kept in this
 * class's fields. Tests that only sign in leave service and other null, so tearDown checks each
 * before releasing it. The chat screen is built through a controller, so a test can drive its
 * lifecycle and see what it saves on the way out.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.R;
import at.obvenor.ucomplain.UComplainActivity;
import at.obvenor.usetting.MessageNoticeActivity;
import at.obvenor.usetting.UserQRActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** More of the chat: emoji, drafts, history after clearing, chat settings, a friend's QR card. */
@RunWith(RobolectricTestRunner.class)
public class ChatMoreJobsTest {
    private ServiceController<UChatService> service;
    private XMPPTCPConnection other;
    private Application app;
    private String me;
    private String friend;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /**
     * Same order as ChatJobsTest.twoAccounts: sign in, connect the service, then create the
     * friend's account.
     */
    private void twoAccounts() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        service = ChatJobsTest.chatService();
        friend = ChatJobsTest.newName();
        other = ChatJobsTest.otherAccount(friend);
    }

    /**
     * Returns the controller rather than the activity, so a test can pause, stop and destroy the
     * screen itself.
     */
    private ActivityController<UChatActivity> chat() {
        ActivityController<UChatActivity> c = Robolectric.buildActivity(UChatActivity.class,
                new Intent(app, UChatActivity.class).putExtra("userName", friend)).setup();
        assertTrue(AppTestSupport.idleUntil(() -> c.get().chatAdapter != null, 10000));
        return c;
    }

    private static boolean hasImage(CharSequence text) {
        // True only for a Spanned holding exactly one ImageSpan; a plain String is not Spanned and
        // gives false.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1;
    }

    @Test
    public void aPickedEmojiIsSentAsItsCodeShownAsAnImageAndAnUnsentDraftIsKept() throws Exception {
        twoAccounts();
        BlockingQueue<Message> received = ChatJobsTest.chatsTo(other);
        ActivityController<UChatActivity> c = chat();
        UChatActivity chat = c.get();
        GridView emojis = chat.findViewById(R.id.gv_emotion);
        // Clicks the first emoji in the grid, which puts it into the input as an image span.
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        EditText input = chat.findViewById(R.id.et_chat);
        assertTrue(hasImage(input.getText()));
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !received.isEmpty(), 10000));
        // The emoji travels as its text code "[微笑]", URL-encoded like any content; poll() without
        // a wait is fine because the queue is already non-empty.
        assertEquals("[微笑]", MessageCodec.urlDecode(MessageCodec.fromJson(received.poll().getBody()).getContent()));
        ListView list = chat.findViewById(R.id.lv_chat);
        // The chat row turns the code back into a single image.
        assertTrue(hasImage(((TextView) chat.chatAdapter.getView(0, null, list).findViewById(R.id.tv_chat)).getText()));

        input.setText("还没写完");
        // The half-typed text is left in the input while the screen is destroyed, so the draft
        // must be saved on the way out.
        c.pause().stop().destroy();
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        ListView rows = conversations.findViewById(R.id.lv_conversation);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // The conversation row marks the draft and shows its text in place of the last message.
        assertEquals("[草稿]", ((TextView) row.findViewById(R.id.tv_draft)).getText().toString());
        assertEquals("还没写完", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        // A new chat screen restores the draft into its input, asynchronously.
        EditText again = chat().get().findViewById(R.id.et_chat);
        assertTrue(AppTestSupport.idleUntil(() -> "还没写完".equals(again.getText().toString()), 5000));
    }

    @Test
    public void chatSettingsShowTheAlertSwitchesUsedByNoticesClearLocalHistoryRefetchedFromTheServerAndReport() throws Exception {
        twoAccounts();
        MessageNoticeActivity notice = Robolectric.buildActivity(MessageNoticeActivity.class).setup().get();
        ((Switch) notice.findViewById(R.id.st_chat_sound)).setChecked(false);
        ((Switch) notice.findViewById(R.id.st_chat_shake)).setChecked(false);
        // Leaving the screen keeps both switches off for the notification that the next message
        // raises.
        notice.onBackPressed();
        ChatJobsTest.send(other, me, "0", "记得带伞");
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
        // With both switches off, the notification goes out on channel "00".
        assertEquals("00", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals(1, new ChatDatabase(app).getChatList(friend, me, 0).size());

        UChatSettingActivity settings = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent(app, UChatSettingActivity.class).putExtra("friendAccount", friend)).setup().get();
        // The per-friend settings screen shows the same two switches off.
        assertFalse(((Switch) settings.findViewById(R.id.st_chat_sound)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.st_chat_shake)).isChecked());
        settings.findViewById(R.id.ll_delete_history).performClick();
        // Confirms in the dialog opened by the delete row.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertEquals("该好友的聊天记录已经清空", ShadowToast.getTextOfLatestToast());
        // Only the local copy is cleared; the next chat screen fetches the message back from the
        // server.
        assertEquals(0, new ChatDatabase(app).getChatList(friend, me, 0).size());

        UChatActivity chat = chat().get();
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 1, 10000));
        assertEquals("记得带伞", ((ChatMessage2) chat.chatAdapter.getItem(0)).getMessage());

        settings.findViewById(R.id.rl_complain).performClick();
        Intent report = shadowOf(app).getNextStartedActivity();
        // Skips other recorded starts until the complaint screen; if none is found, report ends
        // null and the next line fails.
        while (report != null && !UComplainActivity.class.getName().equals(report.getComponent().getClassName())) {
            report = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(friend, report.getStringExtra("respondent"));
        // The -1 default makes a missing type extra fail rather than read as 0.
        assertEquals(0, report.getIntExtra("type", -1));
    }

    @Test
    public void aFriendsQrCardDecodesToTheAddUserCodeTheScannerRoutes() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        String friend = ChatJobsTest.newName();
        // Registers the friend only on the account server, with no XMPP login.
        AppTestSupport.post(AppTestSupport.MAIN + "registerAuthentification", "", "type", "0", "username", friend,
                "password", "other123", "uniqueID", "other-device");
        UFriendInfoActivity profile = Robolectric.buildActivity(UFriendInfoActivity.class,
                new Intent(app, UFriendInfoActivity.class).putExtra("userName", friend)).setup().get();
        // The album row turning INVISIBLE is taken as the sign the profile has finished loading.
        assertTrue(AppTestSupport.idleUntil(() -> profile.findViewById(R.id.ll_album).getVisibility() == android.view.View.INVISIBLE, 10000));
        profile.findViewById(R.id.ll_qrcode).performClick();
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(UserQRActivity.class.getName(), card.getComponent().getClassName());
        UserQRActivity qr = Robolectric.buildActivity(UserQRActivity.class, card).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageViewUserQR)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the QR bitmap as ARGB ints, the form RGBLuminanceSource takes, then ZXing decodes
        // it.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must be an add-user code, and the user id extracted from it must be the
        // friend.
        assertTrue(code, UrlFilter.isAddUserMessage(code));
        assertEquals(friend, CommandParser.extractUserId(code));
        assertEquals(friend, ((TextView) qr.findViewById(R.id.editTextName1)).getText().toString());
    }

    @Test
    public void clearingAnEmptyHistoryIsReportedAsFailed() throws Exception {
        app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        UChatSettingActivity settings = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent(app, UChatSettingActivity.class).putExtra("friendAccount", ChatJobsTest.newName())).setup().get();
        settings.findViewById(R.id.ll_delete_history).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // A friend with no history makes the clear fail with this toast.
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundAndVibrationTurnedOffInChatSettingsStayOff() throws Exception {
        app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        ActivityController<UChatSettingActivity> c = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent(app, UChatSettingActivity.class).putExtra("friendAccount", ChatJobsTest.newName())).setup();
        ((Switch) c.get().findViewById(R.id.st_chat_sound)).setChecked(false);
        ((Switch) c.get().findViewById(R.id.st_chat_shake)).setChecked(false);
        // The second screen is opened for a different new friend name, yet both switches must
        // still read off.
        c.pause().stop().destroy();
        UChatSettingActivity again = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent(app, UChatSettingActivity.class).putExtra("friendAccount", ChatJobsTest.newName())).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.st_chat_sound)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.st_chat_shake)).isChecked());
    }
}
