/*
 * Robolectric tests that drive the group screens against the running servers: each builds an
 * activity, clicks its views, waits with AppTestSupport.idleUntil, and then checks what the server
 * stored through held or GroupTestSupport. A screen started for a result is opened with child,
 * which only peeks at the pending start. Its reply is later handed back with back, which consumes
 * that start, so child must come before back for the same caller. The device's user is whoever was
 * signed in last through GroupTestSupport.user or actAs, and open switches it to the viewer it is
 * given.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.Limagegroup.GroupTestSupport.User;
import at.obvenor.Limagegroup.group.GroupWhoCanSeeActivity;
import at.obvenor.Limagegroup.group.LCreateGroupImageShowActivity;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.Lwheel.WheelView;
import at.obvenor.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Making a group: its title, who may see it and when, each picture's text and place, editing it again. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesJobsTest {

    /**
     * setup() runs the activity through create, start and resume, so its views exist before the
     * title is typed; an empty title is allowed because some tests never save.
     */
    static LCreateGroupInfo2Activity form(String title) {
        LCreateGroupInfo2Activity form = Robolectric.buildActivity(LCreateGroupInfo2Activity.class,
                new Intent(AppTestSupport.app(), LCreateGroupInfo2Activity.class)).setup().get();
        ((EditText) form.findViewById(R.id.title_et)).setText(title);
        return form;
    }

    /** Starts the screen the caller just asked a result of. */
    static <T extends Activity> T child(Activity caller, Class<T> type) {
        // Peeking leaves the pending start in place so that back can take it later; the class
        // check makes a wrong screen fail here rather than deeper in the test.
        ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // The child receives a copy made through a Parcel, so lists it changes are not the
        // caller's own objects.
        return Robolectric.buildActivity(type, GroupTestSupport.parcelled(next.intent)).setup().get();
    }

    /** Hands the child's reply back to the caller, as the system does when it finishes. */
    static void back(Activity caller, Activity child) {
        // getNext removes the start that child only peeked at, and receiveResult matches the reply
        // to that start's intent.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        Intent reply = shadowOf(child).getResultIntent();
        // A child that set no result intent replies with null, which is passed on as it is instead
        // of being parcelled.
        shadowOf(caller).receiveResult(next.intent, shadowOf(child).getResultCode(), reply == null ? null : GroupTestSupport.parcelled(reply));
    }

    /** A group as a friend opens one shared in chat, signed in as viewer; waits for the screen's reply. */
    static LGroupShowActivity open(User viewer, String creator, String title, int id) throws Exception {
        // Saves the viewer's credentials and token first, so the screen loads the group as that
        // user.
        GroupTestSupport.actAs(viewer);
        // The id is sent as a string; scanUser is the viewer and createUser the owner, as a card
        // shared in chat would carry them.
        JSONObject info = new JSONObject().put("groupName", title).put("createUser", creator).put("scanUser", viewer.name).put("id", String.valueOf(id));
        Intent intent = new Intent(AppTestSupport.app(), LGroupShowActivity.class).putExtra("lookGroupUserType", "lookGroupUserScan")
                .putExtra("scanInfo", info.toString()).putExtra("codeContent", "Cmd=group,Id=" + creator + ",Gname=" + title + ",GroupId=" + id);
        // Built with the scan mode extra, the screen takes the group from scanInfo and codeContent
        // rather than from the user's own list.
        LGroupShowActivity screen = Robolectric.buildActivity(LGroupShowActivity.class, intent).setup().get();
        TextView tip = screen.findViewById(R.id.tip_scanResult);
        // Returns once either outcome appears: the refusal tip has text or the list shows the
        // title. Callers then assert which of the two it was.
        assertTrue(AppTestSupport.idleUntil(() -> tip.getText().length() > 0 || GroupTestSupport.shows(GroupTestSupport.laidOut(screen.findViewById(R.id.recyclerView)), title), 10000));
        return screen;
    }

    /**
     * Scans the user's normal groups for an exact groupName match; the first match wins, and null
     * comes back when no title matches.
     */
    static Map held(User me, String title) throws Exception {
        for (Map g : GroupTestSupport.groups(me, false)) {
            if (title.equals(g.get("groupName"))) {
                return g;
            }
        }
        return null;
    }

    /**
     * Clicks save and waits up to ten seconds for the form to finish, which happens only when the
     * save goes through.
     */
    static void save(Activity form) {
        form.findViewById(R.id.finish_bt).performClick();
        assertTrue(AppTestSupport.idleUntil(form::isFinishing, 10000));
    }

    @Test
    public void aGroupSeenByOneFriendUntilNextYear() throws Exception {
        AppTestSupport.app();
        // me is made last, so the device's user is me while the form runs.
        User stranger = GroupTestSupport.user();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        // Puts friend into the device's friend table, so the picker lists that friend as its only
        // row, row 0.
        GroupTestSupport.localFriends(me, friend);
        LCreateGroupInfo2Activity form = form("只给你看");

        form.findViewById(R.id.people_rl).performClick();
        GroupWhoCanSeeActivity who = child(form, GroupWhoCanSeeActivity.class);
        // part_cl chooses partly public, which opens the friend picker as a child of the
        // who-can-see screen.
        who.findViewById(R.id.part_cl).performClick();
        LAddFriendRightActivity picker = child(who, LAddFriendRightActivity.class);
        ListView friends = GroupTestSupport.laidOut(picker.findViewById(R.id.lv_friends));
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        // The done button is found by its label text because the test has no id for it.
        GroupTestSupport.withText(picker.getWindow().getDecorView(), "完成").performClick();
        // The innermost reply goes first: the picker answers the who-can-see screen, which then
        // finishes and answers the form.
        back(who, picker);
        who.findViewById(R.id.finish_bt).performClick();
        back(form, who);
        assertEquals(form.getString(R.string.partly_public_group), ((TextView) form.findViewById(R.id.people_tv)).getText().toString());

        // The time screen opens a wheel dialog for the end time; moving the year wheel one item
        // forward gives next, e.g. a clock year of Y makes next Y+1.
        form.findViewById(R.id.right_time_rl).performClick();
        LSelectTimeActivity time = child(form, LSelectTimeActivity.class);
        time.findViewById(R.id.creategroup_endTime_select_line).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        WheelView year = wheels.findViewById(R.id.yearwheel);
        year.setCurrentItem(year.getCurrentItem() + 1);
        wheels.findViewById(R.id.confirm_tv).performClick();
        TextView end = time.findViewById(R.id.endTime_tx);
        // The end text is filled after the dialog closes, so the test waits for it to start with
        // next and a dash.
        assertTrue(AppTestSupport.idleUntil(() -> end.getText().toString().startsWith(next + "-"), 2000));
        GroupTestSupport.withText(time.getWindow().getDecorView(), "完成").performClick();
        back(form, time);
        // The form's time summary shows the end on its own line, after a newline.
        assertTrue(((TextView) form.findViewById(R.id.right_time_tv)).getText().toString().contains("\n" + next + "-"));

        save(form);
        Map group = held(me, "只给你看");
        // A partly public group is stored with publicFlag N.
        assertEquals("N", group.get("publicFlag"));
        assertTrue(((List) group.get("pictureGroupSlots")).toString().contains("endTimeStr=" + next + "-"));
        // Gson reads JSON numbers into a Map as Double, so the id goes through Number.intValue.
        int id = ((Number) group.get("id")).intValue();
        // The chosen friend sees the group. Each open call also switches the device's user, so
        // after the stranger's check the device belongs to the stranger.
        assertTrue(GroupTestSupport.shows(open(friend, me.name, "只给你看", id).findViewById(R.id.recyclerView), "只给你看"));
        assertEquals("您没有权限查看该组照片", ((TextView) open(stranger, me.name, "只给你看", id).findViewById(R.id.tip_scanResult)).getText().toString());
    }

    @Test
    public void eachPictureGetsItsTextAndPlaceBeforeTheGroupIsSaved() throws Exception {
        User me = GroupTestSupport.user();
        // Two pictures with distinct stamps give the form two cells to pick from.
        CloudSeed.upload(me.name, "20240103120000000", "jpg", CloudSeed.jpeg(java.awt.Color.RED), "", null, 0, 0);
        CloudSeed.upload(me.name, "20240103120100000", "jpg", CloudSeed.jpeg(java.awt.Color.BLUE), "", null, 0, 0);
        LCreateGroupInfo2Activity form = form("两张");
        RecyclerView pics = form.findViewById(R.id.select_pic_rv);
        // The first cell of a new form opens the picture picker; pickAll returns the picker's
        // reply, whose selectedDataList holds the chosen cloud names in order.
        GroupTestSupport.laidOut(pics).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        List<String> picked = GroupJobsTest.pickAll(form).getStringArrayListExtra("selectedDataList");

        // With pictures chosen, the first cell now opens the preview of the first picture instead
        // of the picker.
        GroupTestSupport.laidOut(pics).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        LCreateGroupImageShowActivity preview = child(form, LCreateGroupImageShowActivity.class);
        ((EditText) preview.findViewById(R.id.picInfo_content_et)).setText("山脚");
        // The first finish click commits the typed text before the place is changed.
        preview.findViewById(R.id.edit_finish_tv).performClick();
        ((EditText) preview.findViewById(R.id.picLocation_et)).setText("2");
        // The second click moves the picture to place 2, and its text must move with it.
        preview.findViewById(R.id.edit_finish_tv).performClick();
        assertEquals("山脚", ((EditText) preview.findViewById(R.id.picInfo_content_et)).getText().toString());
        // Going back sets the preview's result, which back then delivers to the form.
        preview.onBackPressed();
        back(form, preview);
        save(form);
        Map group = held(me, "两张");
        // The first picked picture now sits second, so the stored order is picked[1], then
        // picked[0].
        assertEquals(List.of(picked.get(1), picked.get(0)), group.get("pictureList"));
        // The description is stored URL-encoded at index 1, beside the picture that moved there.
        assertEquals(at.obvenor.Ufrend.MessageCodec.urlEncode("山脚"), ((Map) ((List) group.get("pictureJsonList")).get(1)).get("description"));
    }

    @Test
    public void aTitleAlreadyUsedIsRefused() throws Exception {
        User me = GroupTestSupport.user();
        // A group with the same title is made on the server first.
        GroupTestSupport.group(me, "重名", false);
        LCreateGroupInfo2Activity form = form("重名");
        // Clicks save directly instead of calling save, because the form must stay open here.
        form.findViewById(R.id.finish_bt).performClick();
        String taken = form.getString(R.string.group_duplicate);
        // The refusal comes back from the server, so the test waits for a dialog showing the
        // group_duplicate text.
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), taken), 10000));
        assertFalse(form.isFinishing());
        // Only the first group exists; the refused save added none.
        assertEquals(1, GroupTestSupport.groups(me, false).size());
    }

    @Test
    public void aGroupIsEditedFromMyGroupsAndInTheOlderForm() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        // upload returns an array whose first element is the picture's cloud name.
        String pic = CloudSeed.upload(me.name, "20240104120000000", "jpg", CloudSeed.jpeg(java.awt.Color.GREEN), "", null, 0, 0)[0];
        GroupTestSupport.group(me, "改一改", false, pic);
        LALLGroupActivity all = Robolectric.buildActivity(LALLGroupActivity.class, new Intent(app, LALLGroupActivity.class)).setup().get();
        // The cloud groups fragment is found by its type among the activity's fragments; get()
        // throws if it is absent.
        android.view.View cloud = all.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof at.obvenor.LFragment.cloudfragment.CloudGroupFragment).findFirst().get().getView();
        ListView list = cloud.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "改一改"), 10000));
        // A long click on the group's row shows the action bar that holds edit_RL.
        GroupJobsTest.rowOf(list).performLongClick();
        cloud.findViewById(R.id.edit_RL).performClick();
        // The edit screen is started after an asynchronous step, so the test waits for the pending
        // start.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(all).peekNextStartedActivityForResult() != null, 10000));

        // The edit intent is copied before child, so it can be reused at the end to open the older
        // form with the same extras.
        Intent edit = GroupTestSupport.parcelled(shadowOf(all).peekNextStartedActivityForResult().intent);
        LCreateGroupInfo2Activity form = child(all, LCreateGroupInfo2Activity.class);
        // wait_rl is hidden once the group has loaded into the form, and only then is the title
        // filled.
        assertTrue(AppTestSupport.idleUntil(() -> form.findViewById(R.id.wait_rl).getVisibility() == android.view.View.GONE, 10000));
        assertEquals("改一改", ((EditText) form.findViewById(R.id.title_et)).getText().toString());
        ((EditText) form.findViewById(R.id.content_et)).setText("改过了");
        save(form);
        // Saving an existing group shows the update toast rather than a create message.
        assertEquals(form.getString(R.string.update_group_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(at.obvenor.Ufrend.MessageCodec.urlEncode("改过了"), held(me, "改一改").get("groupContext"));

        // Opens the picture-draft database by name at version 1; deleting the picture's draft lets
        // the later wait prove that the older form writes one.
        at.obvenor.cleanup.DraftDbHelper drafts = new at.obvenor.cleanup.DraftDbHelper(app, "atimespace_picInfo_draft", null, 1);
        drafts.deleteDraft(pic);
        // setClass reuses the same edit extras for the older form.
        LCreateGroupInfoActivity older = Robolectric.buildActivity(LCreateGroupInfoActivity.class, edit.setClass(app, LCreateGroupInfoActivity.class)).setup().get();
        assertEquals("改一改", ((EditText) older.findViewById(R.id.EditTitle)).getText().toString());
        assertTrue(AppTestSupport.idleUntil(() -> !drafts.getDrafts(pic).isEmpty(), 10000));
        ((EditText) older.findViewById(R.id.EidtContext)).setText("又改了");
        GroupTestSupport.withText(older.getWindow().getDecorView(), "完成").performClick();
        assertTrue(AppTestSupport.idleUntil(older::isFinishing, 10000));
        Map group = held(me, "改一改");
        assertEquals(at.obvenor.Ufrend.MessageCodec.urlEncode("又改了"), group.get("groupContext"));
        // Editing only the text keeps the picture list as it was.
        assertEquals(List.of(pic), group.get("pictureList"));
    }

    @Test
    public void theOlderFormMakesAGroupForOneFriendAndPublishesIt() throws Exception {
        AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.localFriends(me, friend);
        CloudSeed.upload(me.name, "20240105120000000", "jpg", CloudSeed.jpeg(java.awt.Color.YELLOW), "", null, 0, 0);
        LCreateGroupInfoActivity form = Robolectric.buildActivity(LCreateGroupInfoActivity.class,
                new Intent(AppTestSupport.app(), LCreateGroupInfoActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.EditTitle)).setText("老表单");
        // The add-picture button opens the picker, and pickAll chooses every picture shown, here
        // the single upload.
        form.findViewById(R.id.addPic_iv).performClick();
        GroupJobsTest.pickAll(form);
        // Selecting private shows the line that opens the friend picker.
        form.findViewById(R.id.creategroup_right_private_rl).performClick();
        form.findViewById(R.id.creategroup_info_line2).performClick();
        LAddFriendRightActivity picker = child(form, LAddFriendRightActivity.class);
        ListView friends = GroupTestSupport.laidOut(picker.findViewById(R.id.lv_friends));
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        GroupTestSupport.withText(picker.getWindow().getDecorView(), "完成").performClick();
        back(form, picker);
        ((android.widget.Switch) form.findViewById(R.id.publish_switch)).setChecked(true);
        GroupTestSupport.withText(form.getWindow().getDecorView(), "完成").performClick();

        // Polls the server until the group exists and is published; exceptions count as not done
        // yet, and the whole wait is limited to ten seconds.
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                Map g = held(me, "老表单");
                return g != null && "Y".equals(g.get("publishFlag"));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertTrue(AppTestSupport.idleUntil(form::isFinishing, 10000));
        Map group = held(me, "老表单");
        assertEquals("N", group.get("publicFlag"));
        // The group's users are exactly the one chosen friend.
        assertEquals(List.of(Map.of("userName", friend.name)), group.get("groupUserList"));
        assertEquals(1, ((List) group.get("pictureList")).size());
    }

    @Test
    public void aTimeWindowEndingBeforeItStartsIsRefused() {
        // The title stays empty because this form is never saved.
        LCreateGroupInfo2Activity form = form("");
        form.findViewById(R.id.right_time_rl).performClick();
        LSelectTimeActivity time = child(form, LSelectTimeActivity.class);
        time.findViewById(R.id.creategroup_endTime_select_line).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.yearwheel)).setCurrentItem(0);
        wheels.findViewById(R.id.confirm_tv).performClick();
        TextView end = time.findViewById(R.id.endTime_tx);
        assertTrue(AppTestSupport.idleUntil(() -> end.getText().toString().startsWith("2016-"), 2000));
        GroupTestSupport.withText(time.getWindow().getDecorView(), "完成").performClick();
        // The time screen refuses with the error_lessthan_starttime toast and stays open instead
        // of replying.
        assertEquals(time.getString(R.string.error_lessthan_starttime), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
    }

    @Test
    public void aPublicGroupIsHiddenBeforeItsWindowOpensExceptToItsCreator() throws Exception {
        User other = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        // The window opens on January 1 of next year, so at any run time it has not started yet;
        // the end is far in the future.
        JSONObject info = new JSONObject().put("userName", me.name).put("groupTitle", "明年见").put("isPublic", "Y").put("createOrUpdate", "create")
                .put("rightStartTime", (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-01-01 00:00:00").put("rightEndTime", "3000-01-01 00:00:00");
        // Posting to the server directly sets the window without driving the time screen.
        GroupTestSupport.post(me, "savePictureGroup", "groupInfo", info.toString());
        int id = ((Number) held(me, "明年见").get("id")).intValue();
        assertEquals("您没有权限查看该组照片", ((TextView) open(other, me.name, "明年见", id).findViewById(R.id.tip_scanResult)).getText().toString());
        // The creator sees the group despite the window; open also switches the device's user back
        // to me.
        assertTrue(GroupTestSupport.shows(open(me, me.name, "明年见", id).findViewById(R.id.recyclerView), "明年见"));
    }

    @Test
    public void aFriendLikesAndUnlikesCommentsAndDeletesItThenReportsTheGroup() throws Exception {
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        String pic = CloudSeed.upload(me.name, "20240106120000000", "jpg", CloudSeed.jpeg(java.awt.Color.CYAN), "", null, 0, 0)[0];
        // The group is published so that the friend's screen lists it with like and reply buttons.
        int id = GroupTestSupport.group(me, "一起看", true, pic);
        LGroupShowActivity screen = open(friend, me.name, "一起看", id);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        String detail = "loganalysis/myPicGroups/searchCommentAndFavours";

        GroupTestSupport.inRows(list, R.id.zan_iv).performClick();
        // The like reaches the server asynchronously, so the test polls the comment and favour
        // detail until it names the friend.
        assertTrue(AppTestSupport.idleUntil(() -> GroupJobsTest.fetch(me, detail, id).contains(friend.name), 10000));
        // Clicks again until the unlike confirmation dialog appears; an earlier click may land
        // before the row shows the like.
        assertTrue(AppTestSupport.idleUntil(() -> {
            GroupTestSupport.inRows(list, R.id.zan_iv).performClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !GroupJobsTest.fetch(me, detail, id).contains(friend.name), 10000));

        GroupTestSupport.inRows(list, R.id.reply_iv).performClick();
        ((EditText) screen.findViewById(R.id.reply_et)).setText("路过");
        screen.findViewById(R.id.send_reply_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.withText(GroupTestSupport.laidOut(list), "路过") != null, 10000));
        // Climbs from the comment's text view through its parents until one handles the long
        // click, which is the view that opens the popup; the loop body is empty on purpose.
        for (android.view.View v = GroupTestSupport.withText(list, "路过"); !v.performLongClick(); v = (android.view.View) v.getParent()) {
        }
        // The long click's popup offers delete, and delete then asks for confirmation in a dialog.
        shadowOf(AppTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.withText(GroupTestSupport.laidOut(list), "路过") == null, 10000));
        // With both the like and the comment removed, the detail no longer names the friend.
        assertFalse(GroupJobsTest.fetch(me, detail, id).contains(friend.name));

        screen.findViewById(R.id.iv_report).performClick();
        // The report icon opens a popup, and its report item starts the complaint screen for a
        // result.
        shadowOf(AppTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_report).performClick();
        at.obvenor.ucomplain.UComplainActivity report = child(screen, at.obvenor.ucomplain.UComplainActivity.class);
        ListView types = report.findViewById(R.id.lv_complain_type);
        // Complaint types load asynchronously; five rows are expected before one is picked.
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() == 5, 10000));
        // Picks the fourth type (position 3); the confirmation dialog then sends the report.
        shadowOf(types).performItemClick(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        back(screen, report);
        String thanks = screen.getString(R.string.l_thank_submit_report);
        // The thanks toast appears after the complaint screen's reply reaches the group screen.
        assertTrue(AppTestSupport.idleUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void anInvitedFriendAddsTheirPicturesThenTheCreatorDeletesTheJointGroup() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        User friend = GroupTestSupport.user();
        // friend is made last, so the device's user is the invited friend.
        String pic = CloudSeed.upload(friend.name, "20240107120000000", "jpg", CloudSeed.jpeg(java.awt.Color.PINK), "", null, 0, 0)[0];
        // inviteFriends is a JSON array of user names sent as one string.
        GroupTestSupport.post(me, "newJointPublish", "createUser", me.name, "title", "合集", "description", "", "inviteFriends", "[\"" + friend.name + "\"]");

        LJointMessageActivity invites = Robolectric.buildActivity(LJointMessageActivity.class, new Intent(app, LJointMessageActivity.class)).setup().get();
        ListView rows = invites.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(rows), "合集"), 10000));
        GroupTestSupport.inRows(rows, R.id.info_line).performClick();
        // The invite row's start is taken and built directly, without child's class check and
        // without handing a result back.
        LEditComPublishActivity edit = Robolectric.buildActivity(LEditComPublishActivity.class, shadowOf(invites).getNextStartedActivityForResult().intent).setup().get();
        // The wait's outcome is not asserted; the test goes on even if loading takes longer.
        AppTestSupport.idleUntil(() -> edit.findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE, 10000);
        edit.findViewById(R.id.addPic_iv).performClick();
        GroupJobsTest.pickAll(edit);
        GroupTestSupport.withText(edit.getWindow().getDecorView(), "完成").performClick();
        assertTrue(AppTestSupport.idleUntil(edit::isFinishing, 10000));
        // The friend's picture appears in the creator's joint group.
        assertEquals(List.of(pic), GroupTestSupport.groups(me, true).get(0).get("pictureList"));

        // Switches the device to the creator, who alone can delete the joint group.
        GroupTestSupport.actAs(me);
        LALLGroupActivity all = Robolectric.buildActivity(LALLGroupActivity.class, new Intent(app, LALLGroupActivity.class)).setup().get();
        android.view.View joint = all.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof at.obvenor.LFragment.jointfragment.CreatorFragment).findFirst().get().getView();
        ListView list = joint.findViewById(R.id.common_group_lv);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "合集"), 10000));
        GroupJobsTest.rowOf(list).performLongClick();
        // Delete is in the bar shown by the long click, and it is confirmed in a dialog.
        joint.findViewById(R.id.delete_RL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.laidOut(list), "合集"), 10000));
        // The server keeps no joint group for the creator afterwards.
        assertTrue(GroupTestSupport.groups(me, true).isEmpty());
    }

    @Test
    public void aUserWithNoFriendsTicksSelectAllInTheFriendPicker() throws Exception {
        Application app = AppTestSupport.app();
        // A fresh user with no friends; nothing fills the local friend table.
        GroupTestSupport.user();
        // The picker gets an empty selection list and the removedMode select mode, so it starts
        // with no rows and nothing ticked.
        LAddFriendRightActivity picker = Robolectric.buildActivity(LAddFriendRightActivity.class, new Intent(app, LAddFriendRightActivity.class)
                .putStringArrayListExtra("selectFriend", new java.util.ArrayList<>()).putExtra("selectMode", "removedMode")).setup().get();
        // Select-all on an empty list still ticks the box and leaves the picker open.
        picker.findViewById(R.id.picSelectAll_cb).performClick();
        assertTrue(((android.widget.CheckBox) picker.findViewById(R.id.picSelectAll_cb)).isChecked());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void theInviteListEmptiesWhenItsLastJointGroupIsDeleted() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        User friend = GroupTestSupport.user();
        // friend is made last, so the invite list is loaded for the invited friend.
        GroupTestSupport.post(me, "newJointPublish", "createUser", me.name, "title", "散伙", "description", "", "inviteFriends", "[\"" + friend.name + "\"]");
        LJointMessageActivity invites = Robolectric.buildActivity(LJointMessageActivity.class, new Intent(app, LJointMessageActivity.class)).setup().get();
        ListView rows = invites.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(rows), "散伙"), 10000));
        // The deletion is done on the server with the creator's token, out of the screen's sight.
        assertEquals("OK", GroupTestSupport.post(me, "deleteJointPublish", "createUser", me.name, "title", "散伙"));
        // Sends the broadcast the invite list reloads on, standing in for the chat's notice.
        app.sendBroadcast(new Intent("com.xmpp.smack.invite.joint"));
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.laidOut(rows), "散伙"), 10000));
        // After the reload, the count text shows the zero-invite wording.
        assertEquals("共0个邀请", ((TextView) invites.findViewById(R.id.countText)).getText().toString());
    }

    /** Opens the preview of the first of two pictures of a new group. */
    static LCreateGroupImageShowActivity previewOfTwo(String title, String time) throws Exception {
        // Each call makes a new user, so titles and pictures never meet another test's.
        User me = GroupTestSupport.user();
        // The time prefix is joined with two different suffixes to give two distinct stamps.
        CloudSeed.upload(me.name, time + "0000000", "jpg", CloudSeed.jpeg(java.awt.Color.RED), "", null, 0, 0);
        CloudSeed.upload(me.name, time + "0100000", "jpg", CloudSeed.jpeg(java.awt.Color.BLUE), "", null, 0, 0);
        LCreateGroupInfo2Activity form = form(title);
        RecyclerView pics = form.findViewById(R.id.select_pic_rv);
        GroupTestSupport.laidOut(pics).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        GroupJobsTest.pickAll(form);
        GroupTestSupport.laidOut(pics).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        // Returns the preview of the first picture, with the form still waiting for its reply.
        return child(form, LCreateGroupImageShowActivity.class);
    }

    @Test
    public void aTextTypedWithANewPlaceIsKept() throws Exception {
        LCreateGroupImageShowActivity preview = previewOfTwo("同时改", "2024010512");
        ((EditText) preview.findViewById(R.id.picInfo_content_et)).setText("河边");
        ((EditText) preview.findViewById(R.id.picLocation_et)).setText("2");
        // Text and place are committed by one click; the text must not be lost while the picture
        // moves.
        preview.findViewById(R.id.edit_finish_tv).performClick();
        assertEquals("河边", ((EditText) preview.findViewById(R.id.picInfo_content_et)).getText().toString());
    }

    @Test
    public void anEmptyPlaceKeepsThePictureWhereItIs() throws Exception {
        LCreateGroupImageShowActivity preview = previewOfTwo("空位置", "2024010612");
        ((EditText) preview.findViewById(R.id.picLocation_et)).setText("");
        ((EditText) preview.findViewById(R.id.picInfo_content_et)).setText("山顶");
        preview.findViewById(R.id.edit_finish_tv).performClick();
        // An empty place falls back to 1, the picture's current place, and the typed text is kept.
        assertEquals("1", ((EditText) preview.findViewById(R.id.picLocation_et)).getText().toString());
        assertEquals("山顶", ((EditText) preview.findViewById(R.id.picInfo_content_et)).getText().toString());
    }

    @Test
    public void anInvitedFriendSavesTheJointGroupAgainAndKeepsTheirPicturesText() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        User friend = GroupTestSupport.user();
        String pic = CloudSeed.upload(friend.name, "20240109120000000", "jpg", CloudSeed.jpeg(java.awt.Color.GREEN), "", null, 0, 0)[0];
        // The text is URL-encoded as the server stores descriptions.
        String text = at.obvenor.Ufrend.MessageCodec.urlEncode("湖边");
        GroupTestSupport.post(me, "newJointPublish", "createUser", me.name, "title", "再存", "description", "", "inviteFriends", "[\"" + friend.name + "\"]");
        // The invited friend's picture and text are stored on the server before the screen opens.
        GroupTestSupport.post(friend, "invitedUserEditJointPublish", "userName", friend.name, "createUser", me.name, "title", "再存",
                "picturesJson", "[\"" + pic + "\"]", "descriptionsJson", "[\"" + text + "\"]");

        // Opened as the friend, the device's user, with the creator and group name telling the
        // screen which joint group to load.
        LEditComPublishActivity edit = Robolectric.buildActivity(LEditComPublishActivity.class,
                new Intent(app, LEditComPublishActivity.class).putExtra("creator", me.name).putExtra("groupName", "再存")).setup().get();
        AppTestSupport.idleUntil(() -> edit.findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE, 10000);
        // Saves again without changing anything.
        GroupTestSupport.withText(edit.getWindow().getDecorView(), "完成").performClick();
        assertTrue(AppTestSupport.idleUntil(edit::isFinishing, 10000));
        // The creator's view of the joint group still holds the friend's encoded text after the
        // second save.
        assertTrue(GroupTestSupport.post(me, "loganalysis/comment/searchCommonPicGroupInfo", "userName", me.name, "groupName", "再存").contains(text));
    }
}
