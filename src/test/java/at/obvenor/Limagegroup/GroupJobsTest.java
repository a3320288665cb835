package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Limagegroup.GroupTestSupport.User;
import at.obvenor.LFragment.cloudfragment.CloudGroupFragment;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Picture groups and joint publishing, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /** Picks every cloud picture in LCreateGroupActivity, started as the form starts it; returns the picker's reply. */
    static Intent pickAll(Activity form) {
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        LCreateGroupActivity picker = Robolectric.buildActivity(LCreateGroupActivity.class, GroupTestSupport.parcelled(pick.intent)).setup().get();
        GridView grid = picker.findViewById(R.id.myGrid);
        assertTrue(AppTestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() == grid.getAdapter().getCount(), 10000));
        grid.getChildAt(0).findViewById(R.id.gallery_image).performLongClick();
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).findViewById(R.id.picSelect_line).performClick();
        }
        picker.findViewById(R.id.ok_button).performClick();
        Intent reply = GroupTestSupport.parcelled(shadowOf(picker).getResultIntent());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, reply);
        return reply;
    }

    @Test
    public void createGroupWithPicturesThenPublish() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        String p1 = GroupTestSupport.upload(me, "20240101120000000");
        String p2 = GroupTestSupport.upload(me, "20240101120100000");

        LCreateGroupInfo2Activity form = Robolectric.buildActivity(LCreateGroupInfo2Activity.class,
                new Intent(app, LCreateGroupInfo2Activity.class)).setup().get();
        ((EditText) form.findViewById(R.id.title_et)).setText("周末爬山");
        ((EditText) form.findViewById(R.id.content_et)).setText("山顶的云");
        RecyclerView pics = form.findViewById(R.id.select_pic_rv);
        GroupTestSupport.laidOut(pics).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        assertEquals(2, pickAll(form).getStringArrayListExtra("selectedDataList").size());
        assertEquals(3, pics.getAdapter().getItemCount());

        ((Switch) form.findViewById(R.id.publish_timeline_switch)).setChecked(true);
        form.findViewById(R.id.finish_bt).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> form.isFinishing(), 10000));
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                List<Map> mine = GroupTestSupport.groups(me, false);
                return mine.size() == 1 && "Y".equals(mine.get(0).get("publishFlag"));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        Map group = GroupTestSupport.groups(me, false).get(0);
        assertEquals("周末爬山", group.get("groupName"));
        assertTrue(((List) group.get("pictureList")).containsAll(List.of(p1, p2)));
    }

    @Test
    public void viewMyGroupThenLikeAndComment() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        int id = GroupTestSupport.group(me, "看海", false, GroupTestSupport.upload(me, "20240102120000000"));

        // as CloudGroupFragment opens a row
        Intent show = new Intent(app, LGroupShowActivity.class).putExtra("lookGroupUserType", "lookGroupUserLocal")
                .putExtra("ImageShowModle", "Album").putExtra("position", 0).putExtra("groupId", id);
        LGroupShowActivity screen = Robolectric.buildActivity(LGroupShowActivity.class, show).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.inRows(list, R.id.zan_iv) != null, 10000));
        GroupTestSupport.inRows(list, R.id.zan_iv).performClick();
        String detail = "loganalysis/myPicGroups/searchCommentAndFavours";
        assertTrue(AppTestSupport.idleUntil(() -> fetch(me, detail, id).contains(me.name), 10000));

        GroupTestSupport.inRows(list, R.id.reply_iv).performClick();
        ((EditText) screen.findViewById(R.id.reply_et)).setText("好美");
        screen.findViewById(R.id.send_reply_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> fetch(me, detail, id).contains("%E5%A5%BD%E7%BE%8E"), 10000));
    }

    @Test
    public void myGroupsOpenPublishLogDelete() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        int id = GroupTestSupport.group(me, "我的印集", false, GroupTestSupport.upload(me, "20240105120000000"));

        // the third home tab opens it; the first tab lists the normal groups
        LRecordActivity tab = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        tab.findViewById(R.id.record_groups_line).performClick();
        LALLGroupActivity all = Robolectric.buildActivity(LALLGroupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CloudGroupFragment cloud = (CloudGroupFragment) all.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CloudGroupFragment).findFirst().get();
        android.view.ViewGroup list = cloud.getView().findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "我的印集"), 10000));
        rowOf(list).performClick();
        assertEquals(id, shadowOf(all).getNextStartedActivity().getIntExtra("groupId", 0));

        // long press selects the row; the more menu publishes it and opens its log
        rowOf(list).performLongClick();
        cloud.getView().findViewById(R.id.more_RL).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.publish_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "Y".equals(first(me).get("publishFlag")), 10000));
        AppTestSupport.idleUntil(() -> !cloud.isSelecting(), 10000);
        rowOf(list).performLongClick();
        cloud.getView().findViewById(R.id.more_RL).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.look_groupLog_tv).performClick();
        LGroupLogActivity log = Robolectric.buildActivity(LGroupLogActivity.class, shadowOf(all).getNextStartedActivity()).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(log.findViewById(R.id.listView)), "创建"), 10000));

        // delete asks first, then the server no longer holds it
        rowOf(list).performLongClick();
        cloud.getView().findViewById(R.id.delete_RL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> first(me) == null, 10000));
    }

    @Test
    public void jointGroupInviteThenFriendQuits() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.localFriends(me, friend);

        // the groups screen's add menu: a joint group, one friend invited through the picker
        LALLGroupActivity all = Robolectric.buildActivity(LALLGroupActivity.class, new Intent(app, LALLGroupActivity.class)).setup().get();
        all.findViewById(R.id.cloud_more_iv).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.create_joint_line).performClick();
        android.app.Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.lll_name_et)).setText("一起去旅行");
        create.findViewById(R.id.creategroup_info_line2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(all).getNextStartedActivityForResult();
        LAddFriendRightActivity picker = Robolectric.buildActivity(LAddFriendRightActivity.class, pick.intent).setup().get();
        android.widget.ListView friends = GroupTestSupport.laidOut(picker.findViewById(R.id.lv_friends));
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        GroupTestSupport.withText(picker.getWindow().getDecorView(), "完成").performClick();
        shadowOf(all).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        create.findViewById(R.id.lll_confirm_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "创建完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("一起去旅行", GroupTestSupport.groups(me, true).get(0).get("groupName"));

        // the friend sees the invitation from the joint tab, and quits it
        GroupTestSupport.actAs(friend);
        LALLGroupActivity theirs = Robolectric.buildActivity(LALLGroupActivity.class, new Intent(app, LALLGroupActivity.class)).setup().get();
        theirs.findViewById(R.id.invite_msg_rl).performClick();
        LJointMessageActivity invites = Robolectric.buildActivity(LJointMessageActivity.class, shadowOf(theirs).getNextStartedActivity()).setup().get();
        android.view.ViewGroup list = invites.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "一起去旅行"), 10000));
        GroupTestSupport.inRows(list, R.id.info_line).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.laidOut(list), "一起去旅行"), 10000));
        assertTrue(GroupTestSupport.post(friend, "loganalysis/myPicGroups/searchCommonGroupInviteFromFriend", "userName", friend.name).equals("[]"));
    }

    static View rowOf(android.view.ViewGroup list) {
        return GroupTestSupport.laidOut(list).getChildAt(((android.widget.ListView) list).getHeaderViewsCount());
    }

    static Map first(User me) {
        try {
            List<Map> mine = GroupTestSupport.groups(me, false);
            return mine.isEmpty() ? null : mine.get(0);
        } catch (Exception e) {
            return Map.of();
        }
    }

    static String fetch(User user, String path, int id) {
        try {
            return GroupTestSupport.post(user, path, "groupId", String.valueOf(id));
        } catch (Exception e) {
            return "";
        }
    }
}
