/*
 * Covers picture sharing from a signed-in account with a live chat service. A second XMPP account
 * plays the friend, and received collects the chat messages it gets, parsed by nextReceived.
 * signInWithFriendAndPicture sets up the shared fields that tearDown releases and that most tests
 * rely on, so it must run first in those tests. Shares go through ShareDialog, the friend picker,
 * the chat picture viewer and the chat's media picker. For outside apps, a media provider is
 * registered that behaves like a newer Android version.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.HeaderViewListAdapter;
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
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowToast;

/** Sharing pictures: to a friend in the app (into their chat), and to the outside apps, none installed here. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private ServiceController<UChatService> service;
    /**
     * The friend's own connection; it is disconnected in tearDown when it was opened.
     */
    private XMPPTCPConnection other;
    private Application app;
    private String me;
    private String friend;
    /**
     * Chat messages addressed to the friend, queued as they arrive and consumed one at a time by
     * nextReceived.
     */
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
        me = AppTestSupport.signIn("mine123");
        service = ChatJobsTest.chatService();
        friend = ChatJobsTest.newName();
        other = ChatJobsTest.otherAccount(friend);
        ChatJobsTest.befriend(app, other, friend);
        received = ChatJobsTest.chatsTo(other);
        byte[] jpeg = CloudSeed.jpeg(Color.RED);
        // Uploaded with no place and zero coordinates; the first element of the result is the
        // cloud name.
        String name = CloudSeed.upload(me, "20240501120000000", "jpg", jpeg, "红", null, 0, 0)[0];
        File local = new File(app.getCacheDir(), name);
        // Keeps a local copy under the same name, because the sharing screens take both a local
        // path and a cloud name.
        Files.write(local.toPath(), jpeg);
        return new String[]{name, local.getPath()};
    }

    private static <T extends Activity> T next(Application app, Class<T> type) {
        // Takes the application's next started activity, checks its class and builds it from that
        // very intent, so it gets the extras the caller set.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private LSelectFriendShareActivity pickFriend(LSelectFriendShareActivity picker) {
        ListView friends = picker.findViewById(R.id.lv_friends);
        // Clicks the first row using a view freshly made by the adapter; the tests that call this
        // have exactly one friend.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        picker.onCLickFinishSelectFriend(null);
        return picker;
    }

    private ChatMessage nextReceived() {
        assertTrue(AppTestSupport.idleUntil(() -> !received.isEmpty(), 10000));
        // Polls only after the queue is non-empty, then parses the body as a ChatMessage in JSON
        // form.
        return new com.google.gson.Gson().fromJson(received.poll().getBody(), ChatMessage.class);
    }

    private static <T> ArrayList<T> list(T item) {
        // Returns a mutable ArrayList because the intent extras and ShareDialog take ArrayList.
        return new ArrayList<>(List.of(item));
    }

    @Test
    public void twoPicturesSharedToAFriendInTheAppArriveOnceEachAndShowInTheSendersChat() throws Exception {
        String[] picture = signInWithFriendAndPicture();
        byte[] jpeg = CloudSeed.jpeg(Color.GREEN);
        String name = CloudSeed.upload(me, "20240501120500000", "jpg", jpeg, "绿", null, 0, 0)[0];
        File local = new File(app.getCacheDir(), name);
        Files.write(local.toPath(), jpeg);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Local paths and cloud names are given in the same order, so each pair describes one
        // picture.
        ShareDialog share = new ShareDialog(host, host, new ArrayList<>(List.of(picture[1], local.getPath())),
                new ArrayList<>(List.of(picture[0], name)), false, false);
        share.show();
        share.findViewById(R.id.share_atimespace_line).performClick();
        pickFriend(next(app, LSelectFriendShareActivity.class));
        UChatActivity chat = next(app, UChatActivity.class);
        assertEquals(friend, chat.getIntent().getStringExtra("selectedFriend"));
        List<String> sent = new ArrayList<>(List.of(nextReceived().getContent(), nextReceived().getContent()));
        // Sorting removes any dependence on arrival order; the expected list assumes picture[0]
        // sorts before the second name.
        sent.sort(null);
        assertEquals(List.of(picture[0], name), sent);
        // a picture sent twice would come now
        assertTrue(!AppTestSupport.idleUntil(() -> !received.isEmpty(), 1500));
        ListView rows = chat.findViewById(R.id.lv_chat);
        // The chat list wraps its adapter for header views; the inner adapter must hold one row
        // per picture.
        assertEquals(2, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount());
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
        // Type "1" is a picture message, and its content is the cloud name, not the local path.
        assertEquals("1", sent.getType());
        assertEquals(picture[0], sent.getContent());
    }

    /**
     * The device's media store: from Android 11 on it takes an insert that names the file by its path
     * (_data), as FileShareUtil's does; Robolectric's fake refuses that, as Android 10 did.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Every call is delegated to Robolectric's fake media provider; only insert is changed.
         */
        private final FakeMediaProvider store = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            // Attaches the fake to this provider's context, since it was created directly rather
            // than by the system.
            store.attachInfo(getContext(), null);
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues named = new ContentValues(values);
            // The path's last segment becomes the display name; for example, a DATA of
            // ".../cache/p.jpg" gives "p.jpg". If DATA is missing, new File(null) throws a
            // NullPointerException.
            named.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(named.getAsString(MediaStore.MediaColumns.DATA)).getName());
            // DATA is dropped before delegating because the fake refuses inserts that carry it.
            named.remove(MediaStore.MediaColumns.DATA);
            return store.insert(uri, named);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return store.query(uri, columns, where, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return store.getType(uri);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return store.delete(uri, where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return store.update(uri, values, where, args);
        }
    }

    @Test
    public void sharingToWeChatQqOrWeiboEndsInNotInstalled() throws Exception {
        app = AppTestSupport.app();
        // Registered under the MediaStore authority, so resolver calls made by the app reach this
        // provider instead of the default fake.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        AppTestSupport.signIn("mine123");
        File local = new File(app.getCacheDir(), "p.jpg");
        File second = new File(app.getCacheDir(), "q.jpg");
        Files.write(local.toPath(), CloudSeed.jpeg(Color.BLUE));
        Files.write(second.toPath(), CloudSeed.jpeg(Color.GREEN));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // For each of these three targets, a single file must end in a "not installed" toast,
        // while two files go through the system chooser.
        for (int line : new int[]{R.id.share_qq_line, R.id.share_qq_zone, R.id.share_weibo_line}) {
            ShareDialog one = new ShareDialog(host, host, list(local.getPath()), list("u_p.jpg"), false, false);
            one.show();
            one.findViewById(line).performClick();
            assertTrue(AppTestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("未安装"), 3000));
            // Cleared so that the next pass's toast check can't pass on an older toast.
            ShadowToast.reset();
            ShareDialog two = new ShareDialog(host, host, new ArrayList<>(List.of(local.getPath(), second.getPath())),
                    new ArrayList<>(List.of("u_p.jpg", "u_q.jpg")), false, false);
            two.show();
            two.findViewById(line).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(2, target.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            // No installed activity can handle the inner intent, which matches the missing target
            // apps.
            assertTrue(app.getPackageManager().queryIntentActivities(target, 0).isEmpty());
        }
        ShareDialog share = new ShareDialog(host, host, list(local.getPath()), list("u_p.jpg"), false, false);
        share.show();
        share.findViewById(R.id.share_wechat_friend_line).performClick();
        // The remaining target goes through WXEntryActivity, which shows the not-installed toast,
        // starts nothing further and finishes itself.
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
        // The more button opens the media picker for a result; the picker's result is handed back
        // to the chat by hand.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        LSelectMediaToSendActivity media = Robolectric.buildActivity(LSelectMediaToSendActivity.class, pick).setup().get();
        android.widget.GridView grid = media.findViewById(R.id.myGrid);
        // The grid fills asynchronously; its single item is the picture uploaded during setup.
        assertTrue(AppTestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000));
        ((android.widget.CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.picSelect_cb)).setChecked(true);
        media.findViewById(R.id.ok_button).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(media).getResultIntent());
        ChatMessage sent = nextReceived();
        assertEquals("1", sent.getType());
        assertEquals(picture[0], sent.getContent());

        // The "qrcode" type with a codeContent list makes the picker open the chat itself instead
        // of returning a result, so the next activity is the chat.
        Intent qr = new Intent(app, LSelectFriendShareActivity.class).putExtra("type", "qrcode")
                .putStringArrayListExtra("codeContent", list("https://www.photo-cloud.example/qr/1"));
        pickFriend(Robolectric.buildActivity(LSelectFriendShareActivity.class, qr).setup().get());
        next(app, UChatActivity.class);
        sent = nextReceived();
        // Type "3" carries the QR text unchanged as its content.
        assertEquals("3", sent.getType());
        assertEquals("https://www.photo-cloud.example/qr/1", sent.getContent());
    }

    @Test
    public void aUserWithNoFriendsCanTypeInTheFriendSearch() throws Exception {
        app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        LSelectFriendShareActivity picker = Robolectric.buildActivity(LSelectFriendShareActivity.class,
                new Intent(app, LSelectFriendShareActivity.class)).setup().get();
        ((android.widget.EditText) picker.findViewById(R.id.search_friend_et)).setText("a");
        // With no friends, typing must show the empty label and leave the picker open.
        assertEquals(android.view.View.VISIBLE, picker.findViewById(R.id.tv_haveno_friend).getVisibility());
        assertTrue(!picker.isFinishing());
    }
}
