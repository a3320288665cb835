/*
 * Renders one VIP tier's page. After inflation, applyLevel picks tier-specific artwork and titles
 * and shows usage limits cached in a per-tier preferences file. It then asks the server for fresh
 * limits and, on success, rewrites both the cache and the texts. For tier 3 it also wires two tabs
 * that switch between the privilege and capability panels and report the choice to the hosting
 * activity, and it requests storage products to fill three title/description pairs. vipLevel is
 * read only when applyLevel runs, so setVipLevel has to be called before the view is created, or
 * applyLevel called again afterwards.
 */
package at.obvenor.lpay.vipfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.lpay.LVIPCenterActivity;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class LPrimaryFragment extends Fragment {

    View rootView;
    SharedPreferences preferences;
    private ImageView avatar;
    private LinearLayout vip3TitleLine;
    private TextView levelTitle;
    private RelativeLayout privilegeContent;
    private ConstraintLayout capabilityContent;
    private TextView privilegeIndexTab;
    private TextView capabilityIndexTab;
    private TextView capTimes1Title;
    private TextView capTimes1Content;
    private TextView capTimes2Title;
    private TextView capTimes2Content;
    private TextView capTimes5Title;
    private TextView capTimes5Content;
    /**
     * Preferences file name for the cached limits, overwritten by applyLevel for levels 0 to 3.
     * Any other level leaves it at its previous value, which at first is the level 1 file.
     */
    private String spName = "vip1InfoSpName";
    private TextView vipFlag;
    /**
     * Stays 0, the trial tier, unless setVipLevel runs before applyLevel.
     */
    private int vipLevel = 0;


    /**
     * In-memory limits that updateLimitTexts renders. They are loaded from the tier's preferences
     * with defaults, then replaced by the server values when a non-empty response arrives.
     */
    int maxRecordCount = 0;
    int maxRecordTime = 0;
    int maxVideoCount = 0;
    int maxVideoTime = 0;
    int maxPictureCount = 0;
    int maxConnectCount = 0;
    int maxTopCount = 0;


    /**
     * These are looked up inside applyLevel rather than onCreateView, so updateLimitTexts must not
     * run before applyLevel has assigned them.
     */
    private TextView maxConnectCountView;
    private TextView maxTopCountView;
    private TextView maxRecordView;
    private TextView maxVideoView;
    private TextView maxPictureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_fragment_vip_content, container, false);
        avatar = rootView.findViewById(R.id.c1_civ);
        vip3TitleLine = rootView.findViewById(R.id.vip3_title_line);
        levelTitle = rootView.findViewById(R.id.level_tv);
        privilegeContent = rootView.findViewById(R.id.privilege_content_rl);
        capabilityContent = rootView.findViewById(R.id.cap_extend_cl);
        privilegeIndexTab = rootView.findViewById(R.id.title_privilege_index_tv);
        capabilityIndexTab = rootView.findViewById(R.id.title_capability_index_tv);

        capTimes1Title = rootView.findViewById(R.id.cap_times1_title_tv);
        capTimes2Title = rootView.findViewById(R.id.cap_times2_title_tv);
        capTimes5Title = rootView.findViewById(R.id.cap_times5_title_tv);
        capTimes1Content = rootView.findViewById(R.id.cap_times1_content_tv);
        capTimes2Content = rootView.findViewById(R.id.cap_times2_content_tv);
        capTimes5Content = rootView.findViewById(R.id.cap_times5_content_tv);
        vipFlag = rootView.findViewById(R.id.vip_flag_tv);
        // Must come after every findViewById above, because applyLevel writes to avatar, vipFlag,
        // levelTitle and the tab views.
        applyLevel();
        return rootView;
    }

    public void applyLevel() {
        // A level outside 0 to 3 matches no case, which leaves the layout's default artwork and
        // texts and the previous spName. Only level 0 sets vipFlag, and only level 3 wires the
        // tabs and hides levelTitle.
        switch (vipLevel) {
            case 0:
                spName = "vip0InfoSpName";
                avatar.setImageResource(R.drawable.pic_centre_vip_vip0);
                vipFlag.setText(R.string.opened_soon);
                levelTitle.setText(R.string.trial_vip_str);
                vip3TitleLine.setVisibility(View.GONE);
                break;
            case 1:
                spName = "vip1InfoSpName";
                avatar.setImageResource(R.drawable.pic_centre_vip_vip1);
                levelTitle.setText(R.string.advanced_vip_str);
                vip3TitleLine.setVisibility(View.GONE);
                break;
            case 2:
                spName = "vip2InfoSpName";
                avatar.setImageResource(R.drawable.pic_centre_vip_vip2);
                levelTitle.setText(R.string.advanced_vip_str);
                vip3TitleLine.setVisibility(View.GONE);
                break;
            case 3:
                spName = "vip3InfoSpName";
                avatar.setImageResource(R.drawable.pic_centre_vip_vip3);
                levelTitle.setText(R.string.advanced_vip_str);
                vip3TitleLine.setVisibility(View.VISIBLE);
                privilegeIndexTab.setOnClickListener(new PrivilegeTabListener());
                capabilityIndexTab.setOnClickListener(new CapabilityTabListener());
                levelTitle.setVisibility(View.GONE);
                break;
        }

        maxConnectCountView = rootView.findViewById(R.id.max_connect_count_tv);
        maxTopCountView = rootView.findViewById(R.id.max_top_count_tv);
        maxRecordView = rootView.findViewById(R.id.max_record_tv);
        maxVideoView = rootView.findViewById(R.id.max_video_tv);
        maxPictureView = rootView.findViewById(R.id.max_picture_tv);

        // One preferences file per tier keeps one tier's cached limits from showing on another
        // tier's page. getContext is non-null here because this runs during onCreateView.
        preferences = getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
        // These defaults apply until the first successful response. For example, a fresh install
        // shows 5 records of 30 s, 3 videos of 10 s, 20 pictures and 5 connections, and
        // maxTopCount 0 renders as not limited.
        maxRecordCount = preferences.getInt("maxRecordCount",5);
        maxRecordTime = preferences.getInt("maxRecordTime",30);
        maxVideoCount = preferences.getInt("maxVideoCount",3);
        maxVideoTime = preferences.getInt("maxVideoTime",10);
        maxPictureCount = preferences.getInt("maxPictureCount",20);
        maxConnectCount = preferences.getInt("maxConnectCount",5);
        maxTopCount = preferences.getInt("maxTopCount",0);
        // Renders the cached values at once so the page has numbers while the request is in
        // flight.
        updateLimitTexts();

        // 查询数量限制接口
        String url = ApiUrls.getFallbackUrl("loganalysis/getVipRight");
        RequestParams params = new RequestParams();
        params.put("vipLevel", String.valueOf(vipLevel));

        new AuthHttpClient().sendAnalysisRequest(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int setupDate, Header[] headers, byte[] auser) {
                super.onSuccess(setupDate, headers, auser);
                // The response can arrive after the fragment is detached. Returning early avoids
                // getString on a detached fragment inside updateLimitTexts.
                if (getContext() == null) {
                    return;
                }
                String responseString = new String(auser);
                // The body is parsed as a JSON list and only its first element is used. An empty
                // list changes nothing, so the cached values stay on screen. A key missing from
                // the first element becomes 0, and for maxTopCount that displays as not limited.
                List recoverFiles = JsonParser.parseList(responseString, new Gson());
                if (recoverFiles.size() != 0) {
                    maxRecordCount = MapUtil.getInt((Map) recoverFiles.get(0), "maxRecordCount", 0);
                    maxRecordTime = MapUtil.getInt((Map) recoverFiles.get(0), "maxRecordTime", 0);
                    maxVideoCount = MapUtil.getInt((Map) recoverFiles.get(0), "maxVideoCount", 0);
                    maxVideoTime = MapUtil.getInt((Map) recoverFiles.get(0), "maxVideoTime", 0);
                    maxPictureCount = MapUtil.getInt((Map) recoverFiles.get(0), "maxPictureCount", 0);
                    maxConnectCount = MapUtil.getInt((Map) recoverFiles.get(0), "maxConnectCount", 0);
                    maxTopCount = MapUtil.getInt((Map) recoverFiles.get(0), "maxTopCount", 0);
                    // Persisting to the tier's file makes the next visit show these values before
                    // the network answers. apply writes asynchronously without blocking the UI
                    // thread.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("maxRecordCount", maxRecordCount);
                    editor.putInt("maxRecordTime", maxRecordTime);
                    editor.putInt("maxVideoCount", maxVideoCount);
                    editor.putInt("maxVideoTime", maxVideoTime);
                    editor.putInt("maxPictureCount", maxPictureCount);
                    editor.putInt("maxConnectCount", maxConnectCount);
                    editor.putInt("maxTopCount", maxTopCount);
                    editor.apply();
                    updateLimitTexts();
                }
            }

            @Override
            public void onFailure(int setupDate, Header[] headers, byte[] auser, Throwable ttf) {
                super.onFailure(setupDate, headers, auser, ttf);
                // On failure the cached or default limits stay visible and only a toast is shown.
                ToastUtil.showToast(getContext(), R.string.query_vip_info_failed, Toast.LENGTH_SHORT);
            }
        });
        // Fires right after the limits request is sent without waiting for it, so for tier 3 both
        // requests run at the same time.
        loadExtendedStorageRights();
    }

    private void loadExtendedStorageRights() {
        // Only tier 3 has the capability panel these products fill.
        if (vipLevel != 3) {
            return;
        }

        // 查询拓展存储容量接口
        String url = ApiUrls.getFallbackUrl("loganalysis/getExtendedStorageRight");
        RequestParams params = new RequestParams();
        params.put("vipLevel", "3");

        new AuthHttpClient().sendAnalysisRequest(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int setupDate, Header[] headers, byte[] auser) {
                super.onSuccess(setupDate, headers, auser);
                String responseString = new String(auser);
                List recoverFiles = JsonParser.parseList(responseString, new Gson());
                // List element 0 fills the capTimes1 views, element 1 the capTimes2 views and
                // element 2 the capTimes5 views. Further elements are ignored. A shorter list
                // leaves the remaining views with their layout text, and a missing productName or
                // productDescription becomes an empty string.
                if (recoverFiles.size() != 0) {
                    capTimes1Title.setText(MapUtil.getString((Map) recoverFiles.get(0), "productName", ""));
                    capTimes1Content.setText(MapUtil.getString((Map) recoverFiles.get(0), "productDescription", ""));
                    if (recoverFiles.size() > 1) {
                        capTimes2Title.setText(MapUtil.getString((Map) recoverFiles.get(1), "productName", ""));
                        capTimes2Content.setText(MapUtil.getString((Map) recoverFiles.get(1), "productDescription", ""));
                    }
                    if (recoverFiles.size() > 2) {
                        capTimes5Title.setText(MapUtil.getString((Map) recoverFiles.get(2), "productName", ""));
                        capTimes5Content.setText(MapUtil.getString((Map) recoverFiles.get(2), "productDescription", ""));
                    }
                }
            }

            @Override
            public void onFailure(int setupDate, Header[] headers, byte[] auser, Throwable ttf) {
                super.onFailure(setupDate, headers, auser, ttf);
                ToastUtil.showToast(getContext(), R.string.query_vip_info_failed, Toast.LENGTH_SHORT);
            }
        });
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * Wired only for tier 3. It acts only while the privilege panel is hidden, so clicking the
     * already selected tab does nothing. It restyles the outline and both tabs, swaps which panel
     * is visible and tells LVIPCenterActivity the privilege tab is selected.
     */
    class PrivilegeTabListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (privilegeContent.getVisibility() == View.GONE) {
                vip3TitleLine.setBackgroundResource(R.drawable.l_f3413e_stroke1_radius15_bg);
                capabilityIndexTab.setBackgroundColor(Color.TRANSPARENT);
                capabilityIndexTab.setTextColor(getResources().getColor(R.color.l_fa7426));
                privilegeIndexTab.setBackgroundResource(R.drawable.l_f3413e_radius15_bg);
                privilegeIndexTab.setTextColor(Color.WHITE);
                privilegeContent.setVisibility(View.VISIBLE);
                capabilityContent.setVisibility(View.GONE);
                // The instanceof check lets the fragment sit in another activity without a
                // ClassCastException.
                if (getActivity() instanceof LVIPCenterActivity) ((LVIPCenterActivity)getActivity()).setPrivilegeTabSelected(true);
            }

        }
    }

    /**
     * Mirror of PrivilegeTabListener: it acts only while the capability panel is hidden, uses the
     * other colour set, shows the capability panel and reports false to LVIPCenterActivity.
     */
    class CapabilityTabListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (capabilityContent.getVisibility() == View.GONE) {
                vip3TitleLine.setBackgroundResource(R.drawable.l_fa7426_stroke1_radius15_bg);
                privilegeIndexTab.setBackgroundColor(Color.TRANSPARENT);
                privilegeIndexTab.setTextColor(getResources().getColor(R.color.l_f3413e));
                capabilityIndexTab.setBackgroundResource(R.drawable.l_fa7426_radius15);
                capabilityIndexTab.setTextColor(Color.WHITE);
                capabilityContent.setVisibility(View.VISIBLE);
                privilegeContent.setVisibility(View.GONE);
                if (getActivity() instanceof LVIPCenterActivity) ((LVIPCenterActivity)getActivity()).setPrivilegeTabSelected(false);
            }

        }
    }

    /**
     * Builds each line by concatenating localized fragments around the numbers. For example,
     * maxRecordTime 30 and maxRecordCount 5 give integrated_str, 30, sec_str, "、", at_most_str, 5,
     * times_str. maxTopCount 0 is treated as no limit instead of being printed.
     */
    private void updateLimitTexts() {
        maxConnectCountView.setText(getString(R.string.up_to_str) + maxConnectCount + getString(R.string.way_str));
        if (maxTopCount == 0) {
            maxTopCountView.setText(getString(R.string.not_limited));
        } else {
            maxTopCountView.setText(getString(R.string.up_to_str) + maxTopCount + getString(R.string.ways_str));
        }
        maxRecordView.setText(getString(R.string.integrated_str) + maxRecordTime + getString(R.string.sec_str) + "、" + getString(R.string.at_most_str) + maxRecordCount + getString(R.string.times_str));
        maxVideoView.setText(getString(R.string.wide_angle_str) + maxVideoTime + getString(R.string.sec_str) + "、" + getString(R.string.at_most_str) + maxVideoCount + getString(R.string.times_str));
        maxPictureView.setText(getString(R.string.wide_angle_picture_str) + maxPictureCount + getString(R.string.froll_str));
    }
}
