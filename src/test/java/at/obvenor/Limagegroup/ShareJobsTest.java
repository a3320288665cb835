package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.ChatJobsTest;
import at.obvenor.Ufrend.ChatMessage;
import at.obvenor.Ufrend.UChatActivity;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.wxapi.WXEntryActivity;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Sharing pictures: to a friend in the app (into their chat), and to the outside apps, none installed here. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private ServiceController<UChatService> service;
    private XMPPTCPConnection other;
    private Application app;
    private String friend;
    private BlockingQueue<Message> received;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /** Signs in with a friend and a picture in the cloud album (also on this device); its cloud name. */
    private String[] signInWithFriendAndPicture() throws Exception {
        app = AppTestSupport.app();
        String me = AppTestSupport.signIn("mine123");
        service = ChatJobsTest.chatService();
        friend = ChatJobsTest.newName();
        other = ChatJobsTest.otherAccount(friend);
        ChatJobsTest.befriend(app, other, friend);
        received = ChatJobsTest.chatsTo(other);
        byte[] jpeg = CloudSeed.jpeg(Color.RED);
        String name = CloudSeed.upload(me, "20240501120000000", "jpg", jpeg, "红", null, 0, 0)[0];
        File local = new File(app.getCacheDir(), name);
        Files.write(local.toPath(), jpeg);
        return new String[]{name, local.getPath()};
    }

    private static <T extends Activity> T next(Application app, Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private LSelectFriendShareActivity pickFriend(LSelectFriendShareActivity picker) {
        ListView friends = picker.findViewById(R.id.lv_friends);
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        picker.onCLickFinishSelectFriend(null);
        return picker;
    }

    private ChatMessage nextReceived() {
        assertTrue(AppTestSupport.idleUntil(() -> !received.isEmpty(), 10000));
        return new com.google.gson.Gson().fromJson(received.poll().getBody(), ChatMessage.class);
    }

    private static <T> ArrayList<T> list(T item) {
        return new ArrayList<>(List.of(item));
    }

    @Test
    public void aPictureSharedToAFriendInTheAppArrivesInTheirChat() throws Exception {
        String[] picture = signInWithFriendAndPicture();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog share = new ShareDialog(host, host, list(picture[1]), list(picture[0]), false, false);
        share.show();
        share.findViewById(R.id.share_atimespace_line).performClick();
        pickFriend(next(app, LSelectFriendShareActivity.class));
        assertEquals(friend, next(app, UChatActivity.class).getIntent().getStringExtra("selectedFriend"));
        ChatMessage sent = nextReceived();
        assertEquals("1", sent.getType());
        assertEquals(picture[0], sent.getContent());
    }

    @Test
    public void aChatPictureIsShownAndForwardedToTheFriendPicked() throws Exception {
        String[] picture = signInWithFriendAndPicture();
        LChatPicImageShowActivity viewer = Robolectric.buildActivity(LChatPicImageShowActivity.class,
                new Intent(app, LChatPicImageShowActivity.class).putStringArrayListExtra("dataList", list(picture[1]))
                        .putStringArrayListExtra("cloudFileUrl", list(picture[0])).putExtra("position", 0)).setup().get();
        assertNotNull(((android.widget.ImageView) viewer.findViewById(R.id.SubImageView)).getDrawable());
        viewer.findViewById(R.id.shareToFriend_tv).performClick();
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        LSelectFriendShareActivity picker = pickFriend(Robolectric.buildActivity(LSelectFriendShareActivity.class, pick).setup().get());
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ChatMessage sent = nextReceived();
        assertEquals("1", sent.getType());
        assertEquals(picture[0], sent.getContent());
    }

    @Test
    public void sharingToWeChatQqOrWeiboEndsInNotInstalled() throws Exception {
        app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        File local = new File(app.getCacheDir(), "p.jpg");
        Files.write(local.toPath(), CloudSeed.jpeg(Color.BLUE));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int line : new int[]{R.id.share_qq_line, R.id.share_weibo_line, R.id.share_wechat_friend_line}) {
            ShareDialog share = new ShareDialog(host, host, list(local.getPath()), list("u_p.jpg"), false, false);
            share.show();
            share.findViewById(line).performClick();
        }
        WXEntryActivity weChat = next(app, WXEntryActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.NotInstalledWeixin), ShadowToast.getTextOfLatestToast());
        assertTrue(weChat.isFinishing());
    }

    @Test
    public void aCloudPictureAndAQrCodeAreSentFromTheChat() throws Exception {
        String[] picture = signInWithFriendAndPicture();
        UChatActivity chat = ChatJobsTest.openChat(app, friend);
        chat.findViewById(R.id.iv_more).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        LSelectMediaToSendActivity media = Robolectric.buildActivity(LSelectMediaToSendActivity.class, pick).setup().get();
        android.widget.GridView grid = media.findViewById(R.id.myGrid);
        assertTrue(AppTestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000));
        ((android.widget.CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.picSelect_cb)).setChecked(true);
        media.findViewById(R.id.ok_button).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(media).getResultIntent());
        ChatMessage sent = nextReceived();
        assertEquals("1", sent.getType());
        assertEquals(picture[0], sent.getContent());

        Intent qr = new Intent(app, LSelectFriendShareActivity.class).putExtra("type", "qrcode")
                .putStringArrayListExtra("codeContent", list("https://www.photo-cloud.example/qr/1"));
        pickFriend(Robolectric.buildActivity(LSelectFriendShareActivity.class, qr).setup().get());
        next(app, UChatActivity.class);
        sent = nextReceived();
        assertEquals("3", sent.getType());
        assertEquals("https://www.photo-cloud.example/qr/1", sent.getContent());
    }
}
