/*
 * Album tab with five rows, each opening its own screen, plus two count badges and a publish
 * notice. The counts and the account live in static fields, so they can be set whether or not an
 * instance exists. refreshBadges pushes them to the live instance on its UI thread, and onCreate
 * applies whatever was stored before the instance existed. current points at the newest created
 * instance and is cleared only by that same instance when it is destroyed.
 */
package at.obvenor.Limagegroup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.Ufrend.UMainActivity;

/**
 * The third home tab (ALBUMS_ACTIVITY in UHomeActivity). It opens the cloud album, the local
 * album, the groups, the timeline and the bindings. UHomeActivity sets the badges through the
 * static methods; they keep the counts, so a badge set before this tab exists shows once it does.
 */
public class LRecordActivity extends UMainActivity implements View.OnClickListener {

    /**
     * The newest created instance, or null. The static setters reach the badge views only through
     * this field.
     */
    private static LRecordActivity current;
    private static int jointInviteCount = 0;
    private static int timelineCount = 0;
    private static String publishAccount = null;

    private TextView jointBadgeText;
    private TextView timelineBadgeText;
    private TextView publishNoticeText;

    public static void showJointInviteBadge(int count) {
        jointInviteCount = count;
        refreshBadges();
    }

    public static void hideJointInviteBadge() {
        jointInviteCount = 0;
        refreshBadges();
    }

    public static void showTimelineBadge(int count) {
        timelineCount = count;
        refreshBadges();
    }

    public static void hideTimelineBadge() {
        timelineCount = 0;
        refreshBadges();
    }

    /**
     * Shows who published last; it stays until the timeline is opened from this tab.
     */
    public static void showPublishNotice(String account) {
        publishAccount = account;
        refreshBadges();
    }

    private static void refreshBadges() {
        // Reading the field once into a local means an onDestroy that nulls current between the
        // check and the call cannot cause a NullPointerException.
        final LRecordActivity activity = current;
        if (activity != null) {
            // Callers may be on any thread, and updateBadges touches views, so the update is sent
            // to this activity's UI thread.
            activity.runOnUiThread(activity::updateBadges);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        jointBadgeText = findViewById(R.id.record_joint_badge_tv);
        timelineBadgeText = findViewById(R.id.record_timeline_badge_tv);
        publishNoticeText = findViewById(R.id.record_publish_notice_tv);
        findViewById(R.id.record_cloud_line).setOnClickListener(this);
        findViewById(R.id.record_local_line).setOnClickListener(this);
        findViewById(R.id.record_groups_line).setOnClickListener(this);
        findViewById(R.id.record_timeline_line).setOnClickListener(this);
        findViewById(R.id.record_connection_line).setOnClickListener(this);
        // current is set only after the badge views are found, so refreshBadges never reaches null
        // TextViews. updateBadges then shows any values set before this instance existed.
        current = this;
        updateBadges();
    }

    @Override
    protected void onDestroy() {
        // Only this instance clears the field. An older instance destroyed after a newer one was
        // created leaves the newer one reachable.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void updateBadges() {
        showCount(jointBadgeText, jointInviteCount);
        showCount(timelineBadgeText, timelineCount);
        // A null or empty account hides the notice.
        if (publishAccount != null && !publishAccount.isEmpty()) {
            publishNoticeText.setText(getString(R.string.record_publish_notice, publishAccount));
            publishNoticeText.setVisibility(View.VISIBLE);
        } else {
            publishNoticeText.setVisibility(View.GONE);
        }
    }

    private void showCount(TextView badge, int count) {
        if (count > 0) {
            // For example, 5 shows "5" and 150 shows "99+". Zero or a negative count hides the
            // badge.
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.record_cloud_line) {
            startActivity(new Intent(this, LCloudActivity.class));
        } else if (id == R.id.record_local_line) {
            startActivity(new Intent(this, LLocalActivity.class));
        } else if (id == R.id.record_groups_line) {
            startActivity(new Intent(this, LALLGroupActivity.class));
        } else if (id == R.id.record_timeline_line) {
            // The static account is cleared before the timeline opens, so the notice stays hidden
            // until showPublishNotice is called again.
            publishAccount = null;
            updateBadges();
            startActivity(new Intent(this, LTimeLineActivity.class));
        } else if (id == R.id.record_connection_line) {
            startActivity(new Intent(this, LMyConnectionActivity.class));
        }
    }
}
