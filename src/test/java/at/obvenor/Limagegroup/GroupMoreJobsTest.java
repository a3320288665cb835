/*
 * Robolectric tests that drive the app's group screens against the server: each test signs in a
 * user through GroupTestSupport.user(), creates its groups on the server, then opens a screen,
 * clicks icons and popup-menu items and checks the dialog, toast, started intent, saved QR file or
 * stored server group that follows. The helpers here are shared by the tests. mine opens a user's
 * own group screen; jointTab and joint open the all-groups screen at its joint-group fragment.
 * popup reads views of the latest popup, next waits for a started activity, and showsLog follows
 * an intent into the group log. Most checks wait with AppTestSupport.idleUntil for up to 10
 * seconds, because the screens fill from server replies.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LFragment.cloudfragment.CloudGroupFragment;
import at.obvenor.LFragment.jointfragment.CreatorFragment;
import at.obvenor.Limagegroup.GroupTestSupport.User;
import at.obvenor.Limagegroup.groupshow.NewGroupShowActivity;
import at.obvenor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zxing.android.ScanJobsTest;

/** A group's screen (share, QR, bindings, log), the group tabs' QR and joint actions, the creator editing a joint group. */
@RunWith(RobolectricTestRunner.class)
public class GroupMoreJobsTest {
    /** The camera folder a device has, where the QR pictures are saved. */
    @Before
    public void cameraFolder() {
        // Both folders are made before every test because the QR saves are checked in two places:
        // the group screen's save under external storage DCIM/Camera, and the tabs' saves under
        // MediaFiles.cameraDir. mkdirs returning false for an existing folder is ignored, so
        // repeated runs work.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        new File(MediaFiles.cameraDir).mkdirs();
    }

    /**
     * The folder must end with a separator, since nothing is inserted after it; for example
     * qrFile("/x/DCIM/Camera/", "u1", "存码") gives /x/DCIM/Camera/GQR_u1_存码.JPG. File.length() is 0
     * for a missing file, so a "> 0" check fails both when the file is absent and when it is
     * empty.
     */
    static File qrFile(String folder, String user, String title) {
        return new File(folder + "GQR_" + user + "_" + title + ".JPG");
    }

    /**
     * A click may return before the activity is started, so this idles until the shadow's peek
     * sees an intent, failing the test after 10 seconds. getNextStartedActivity then removes that
     * intent from the queue, so a second call waits for a later start.
     */
    static Intent next(Activity from) {
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Reads the most recent popup window Robolectric recorded for the application. The popup's
     * opening click must therefore come right before this call, or the view is looked up in an
     * earlier popup. An id the popup lacks gives null, and the following performClick throws.
     */
    static View popup(int id) {
        return shadowOf(AppTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * The log screen gets groupId as a string extra, unlike LGroupShowActivity, which takes an
     * int. The intent is then really launched, and the test waits until the laid-out listView
     * shows a row containing "创建".
     */
    static void showsLog(Intent intent, String groupId) {
        assertEquals(LGroupLogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(groupId, intent.getStringExtra("groupId"));
        LGroupLogActivity log = Robolectric.buildActivity(LGroupLogActivity.class, intent).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(log.findViewById(R.id.listView)), "创建"), 10000));
    }

    @Test
    public void aGroupsScreenSharesSavesItsQrShowsItsBindingsAndLog() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        // replaceFirst is greedy, so it drops everything up to the last "GroupId=" and leaves the
        // id; for example "x&GroupId=42" becomes "42".
        String qr = ScanJobsTest.group(me.name, "分享我");
        String id = qr.replaceFirst(".*GroupId=", "");
        // One binding is made before the screen opens, which is why the bindings list later waits
        // for exactly one child.
        BindingJobsTest.bind(me.name, qr, "分享我", "B-" + me.name);
        LGroupShowActivity screen = mine("分享我", id);

        screen.findViewById(R.id.share_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        // The share dialog is dismissed so that the next clicks act on the screen rather than
        // under an open dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // The more icon is clicked again before each menu item, because popup() only searches the
        // latest popup window.
        screen.findViewById(R.id.groupMore_iv).performClick();
        popup(R.id.save_qrcode_pop).performClick();
        assertEquals("印集二维码已保存至本地!", ShadowToast.getTextOfLatestToast());
        // The group screen's save writes under external storage DCIM/Camera, one of the folders
        // made in cameraFolder.
        assertTrue(qrFile(Environment.getExternalStorageDirectory() + "/DCIM/Camera/", me.name, "分享我").length() > 0);

        screen.findViewById(R.id.groupMore_iv).performClick();
        popup(R.id.connect_code_tv).performClick();
        // For a group that is already bound, the connect item starts an activity for result with
        // the group's QR content as codeContent. The bindings screen is then built from that QR by
        // BindingJobsTest.bindings, not from this intent.
        Intent look = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(qr, look.getStringExtra("codeContent"));
        LLookMyConnectActivity bindings = BindingJobsTest.bindings(qr);
        assertTrue(AppTestSupport.idleUntil(() -> BindingJobsTest.list(bindings).getChildCount() == 1, 10000));

        screen.findViewById(R.id.groupMore_iv).performClick();
        popup(R.id.look_groupLog_pop).performClick();
        showsLog(next(screen), id);
    }

    /**
     * The intent carries the extras of a local user viewing an own group in album mode at position
     * 0. groupId goes in as an int, so Integer.parseInt throws when the extracted id is not
     * digits, for example when the QR had no "GroupId=". The screen is returned only once its
     * laid-out recyclerView shows the title.
     */
    static LGroupShowActivity mine(String title, String id) {
        Intent show = new Intent(AppTestSupport.app(), LGroupShowActivity.class).putExtra("lookGroupUserType", "lookGroupUserLocal")
                .putExtra("ImageShowModle", "Album").putExtra("position", 0).putExtra("groupId", Integer.parseInt(id));
        LGroupShowActivity screen = Robolectric.buildActivity(LGroupShowActivity.class, show).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(screen.findViewById(R.id.recyclerView)), title), 10000));
        return screen;
    }

    @Test
    public void anUnboundGroupConnectsByScanningAndEditOpensTheFormOfItsKind() throws Exception {
        User me = GroupTestSupport.user();
        LGroupShowActivity screen = mine("未关联", ScanJobsTest.group(me.name, "未关联").replaceFirst(".*GroupId=", ""));
        screen.findViewById(R.id.groupMore_iv).performClick();
        popup(R.id.connect_code_tv).performClick();
        // For a group with no binding, the same connect item opens the QR scanner with scanType
        // "typeConnect" instead of the bindings list.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(zxing.android.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("typeConnect", scan.getStringExtra("scanType"));
        screen.findViewById(R.id.editGroup_iv).performClick();
        // The edit icon opens the form that matches the group's kind: LCreateGroupInfo2Activity
        // for a normal group, and LEditComPublishActivity, with the title as groupName, for a
        // joint one.
        assertEquals(at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The newJointPublish reply is used as QR content, and its id is taken after "GroupId=" as
        // for normal groups.
        String qr = GroupTestSupport.post(me, "newJointPublish", "createUser", me.name, "title", "合编", "description", "", "inviteFriends", "[]");
        LGroupShowActivity joint = mine("合编", qr.replaceFirst(".*GroupId=", ""));
        joint.findViewById(R.id.editGroup_iv).performClick();
        Intent edit = shadowOf(joint).getNextStartedActivityForResult().intent;
        assertEquals(LEditComPublishActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("合编", edit.getStringExtra("groupName"));
    }

    @Test
    public void theTestAndPagedGroupScreensShowWhatTheirCodeSets() throws Exception {
        Application app = AppTestSupport.app();
        // Started with no intent and no server data, so the texts checked are the fixed ones its
        // code sets.
        LTestGroupShowActivity test = Robolectric.buildActivity(LTestGroupShowActivity.class).setup().get();
        View header = GroupTestSupport.laidOut((RecyclerView) test.findViewById(R.id.recycler_view));
        assertTrue(GroupTestSupport.shows(header, "《周五吃火锅》"));
        assertTrue(GroupTestSupport.shows(header, "测试用户"));
        assertTrue(GroupTestSupport.shows(header, "共5个文件"));

        User me = GroupTestSupport.user();
        String a = ScanJobsTest.group(me.name, "页一").replaceFirst(".*GroupId=", "");
        String b = ScanJobsTest.group(me.name, "页二").replaceFirst(".*GroupId=", "");
        Intent intent = new Intent(app, NewGroupShowActivity.class).putExtra("lookGroupUserType", "lookGroupUserLocal")
                .putStringArrayListExtra("groupIDList", new ArrayList<>(List.of(a, b)));
        NewGroupShowActivity paged = Robolectric.buildActivity(NewGroupShowActivity.class, intent).setup().get();
        ViewPager pager = paged.findViewById(R.id.group_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // ViewPager's default offscreen page limit of 1 keeps both pages of a two-page adapter
        // attached, so the child count reaches 2.
        assertTrue(AppTestSupport.idleUntil(() -> pager.getChildCount() == 2, 10000));
        // The condition is never true, so this only runs the looper for about 1.5 seconds, and its
        // false result is ignored.
        AppTestSupport.idleUntil(() -> false, 1500);
    }

    @Test
    public void myGroupsTabSharesAndSavesTheQr() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        ScanJobsTest.group(me.name, "存码");
        LALLGroupActivity all = Robolectric.buildActivity(LALLGroupActivity.class, new Intent(app, LALLGroupActivity.class)).setup().get();
        // findFirst().get() throws NoSuchElementException if no CloudGroupFragment has been added
        // to the activity.
        View cloud = all.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CloudGroupFragment).findFirst().get().getView();
        ListView list = cloud.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "存码"), 10000));
        GroupJobsTest.rowOf(list).performLongClick();
        cloud.findViewById(R.id.share_RL).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        ShadowDialog.getLatestDialog().dismiss();
        cloud.findViewById(R.id.more_RL).performClick();
        popup(R.id.save_qrcode_tv).performClick();
        // This tab's toast comes from R.string.save_successful, while the group screen's toast is
        // a literal, and the file lands in MediaFiles.cameraDir.
        assertEquals(app.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(qrFile(MediaFiles.cameraDir, me.name, "存码").length() > 0);
    }

    /**
     * The joint group is created on the server before the activity is built, so its first load
     * already lists the group. actAs stores the user's credentials and token on the device again
     * before the tab loads.
     */
    static LALLGroupActivity jointTab(User me, String title) throws Exception {
        GroupTestSupport.post(me, "newJointPublish", "createUser", me.name, "title", title, "description", "", "inviteFriends", "[]");
        GroupTestSupport.actAs(me);
        return Robolectric.buildActivity(LALLGroupActivity.class, new Intent(AppTestSupport.app(), LALLGroupActivity.class)).setup().get();
    }

    static View joint(LALLGroupActivity all) {
        return all.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CreatorFragment).findFirst().get().getView();
    }

    @Test
    public void jointTabOpensPublishesSavesTheQrSharesAndShowsTheLog() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        LALLGroupActivity all = jointTab(me, "共享集");
        View joint = joint(all);
        ListView list = joint.findViewById(R.id.common_group_lv);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "共享集"), 10000));
        // Gson parses JSON numbers as Double, so the id is cast to Number; for example 42.0
        // becomes 42 and then "42". get(0) is taken as this test's group, because the user has
        // only this joint group.
        String id = String.valueOf(((Number) GroupTestSupport.groups(me, true).get(0).get("id")).intValue());
        GroupJobsTest.rowOf(list).performClick();
        Intent open = shadowOf(all).getNextStartedActivityForResult().intent;
        assertEquals(LGroupShowActivity.class.getName(), open.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing groupId fails the comparison rather than
        // throwing.
        assertEquals(id, String.valueOf(open.getIntExtra("groupId", 0)));

        GroupJobsTest.rowOf(list).performLongClick();
        joint.findViewById(R.id.more_RL).performClick();
        popup(R.id.publish_tv).performClick();
        // The toast comes after a server round trip, so it is awaited; the server's publishFlag is
        // then checked as "Y".
        assertTrue(AppTestSupport.idleUntil(() -> app.getString(R.string.publish_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Y", GroupTestSupport.groups(me, true).get(0).get("publishFlag"));

        GroupJobsTest.rowOf(list).performLongClick();
        joint.findViewById(R.id.more_RL).performClick();
        popup(R.id.save_qrcode_tv).performClick();
        assertTrue(qrFile(MediaFiles.cameraDir, me.name, "共享集").length() > 0);
        // The log item is reached through the more button again, with no new long-click.
        joint.findViewById(R.id.more_RL).performClick();
        popup(R.id.look_groupLog_tv).performClick();
        showsLog(next(all), id);

        // On the joint tab, share starts LSelectFriendShareActivity rather than showing the
        // ShareDialog the cloud tab uses. Its codeContent list starts with the group's qrContent
        // as the server stores it.
        joint.findViewById(R.id.share_RL).performClick();
        Intent share = next(all);
        assertEquals(LSelectFriendShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(GroupTestSupport.groups(me, true).get(0).get("qrContent"), share.getStringArrayListExtra("codeContent").get(0));
    }

    @Test
    public void theCreatorAddsTheirPicturesToAJointGroup() throws Exception {
        User me = GroupTestSupport.user();
        // The picture is uploaded before the tab opens; element 0 of the returned array is its
        // cloud name, the value the group's pictureList must equal at the end.
        String pic = CloudSeed.upload(me.name, "20240108120000000", "jpg", CloudSeed.jpeg(java.awt.Color.MAGENTA), "", null, 0, 0)[0];
        LALLGroupActivity all = jointTab(me, "我来编");
        View joint = joint(all);
        ListView list = joint.findViewById(R.id.common_group_lv);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "我来编"), 10000));
        GroupJobsTest.rowOf(list).performLongClick();
        joint.findViewById(R.id.edit_RL).performClick();
        Intent intent = shadowOf(all).getNextStartedActivityForResult().intent;
        LEditComPublishActivity edit = Robolectric.buildActivity(LEditComPublishActivity.class, intent).setup().get();
        // The result is ignored: if loading is still visible after 10 seconds, the test goes on.
        AppTestSupport.idleUntil(() -> edit.findViewById(R.id.loadingLayout).getVisibility() != View.VISIBLE, 10000);
        edit.findViewById(R.id.addPic_iv).performClick();
        GroupJobsTest.pickAll(edit);
        // withText returns null when no view's text is exactly "完成", and the click then throws.
        GroupTestSupport.withText(edit.getWindow().getDecorView(), "完成").performClick();
        assertTrue(AppTestSupport.idleUntil(edit::isFinishing, 10000));
        // Exactly [pic] is expected, so the joint group must have held no pictures before, and
        // this one upload must be the only picture added.
        assertEquals(List.of(pic), GroupTestSupport.groups(me, true).get(0).get("pictureList"));
    }

    @Test
    public void aGroupsScreenTakesTimelineUpdatesFromThisAppOnly() throws Exception {
        User me = GroupTestSupport.user();
        LGroupShowActivity screen = mine("本机消息", ScanJobsTest.group(me.name, "本机消息").replaceFirst(".*GroupId=", ""));
        // The flags are checked bitwise: RECEIVER_NOT_EXPORTED on the registration means the
        // screen's timelineReceiver does not get broadcasts sent by other apps.
        assertTrue(shadowOf(AppTestSupport.app()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == screen.timelineReceiver
                && (r.flags & android.content.Context.RECEIVER_NOT_EXPORTED) != 0));
    }
}
