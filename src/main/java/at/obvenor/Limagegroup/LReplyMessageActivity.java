/*
 * Two reply pages in a ViewPager, with one clickable text tab for each, kept in step by colour. A
 * tab click moves the pager, and the pager's page-selected callback recolours the tabs, so both
 * paths end in markTab. The "isUnreadMsg" extra affects only which title is shown.
 */
package at.obvenor.Limagegroup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LFragment.replyfragment.LCommentFragment;
import at.obvenor.LFragment.replyfragment.LZanFragment;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

/**
 * Replies to my posts: the comments tab (LCommentFragment) and the likes tab (LZanFragment). The
 * feeds open it with "isUnreadMsg" true when their new-message bar was tapped.
 */
public class LReplyMessageActivity extends UBaseActivity {

    private ViewPager pager;
    private TextView commentTab;
    private TextView zanTab;
    /**
     * Read once from the launching intent. In this class it only chooses the title.
     */
    private boolean unreadOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_message);
        unreadOnly = getIntent().getBooleanExtra("isUnreadMsg", false);
        TextView titleText = findViewById(R.id.replymsg_title_tv);
        titleText.setText(unreadOnly ? R.string.replymsg_title_unread : R.string.replymsg_title);
        commentTab = findViewById(R.id.replymsg_comment_tab_tv);
        zanTab = findViewById(R.id.replymsg_zan_tab_tv);
        pager = findViewById(R.id.replymsg_pager);

        // Index 0 is the comments page and index 1 the likes page. The tab clicks and markTab use
        // the same numbering.
        final Fragment[] pages = {new LCommentFragment(), new LZanFragment()};
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        commentTab.setOnClickListener(v -> pager.setCurrentItem(0));
        zanTab.setOnClickListener(v -> pager.setCurrentItem(1));
        findViewById(R.id.replymsg_back_iv).setOnClickListener(v -> finish());
        // onPageSelected does not fire for the starting page, so the first tab is coloured by
        // hand.
        markTab(0);
    }

    private void markTab(int position) {
        // The active tab is orange (#FA7426) and the other dark grey. Position 1 marks zanTab.
        commentTab.setTextColor(position == 0 ? Color.parseColor("#FA7426") : Color.parseColor("#222222"));
        zanTab.setTextColor(position == 1 ? Color.parseColor("#FA7426") : Color.parseColor("#222222"));
    }
}
