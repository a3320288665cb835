/*
 * Screen where the user picks one reason under a complaint category and submits it. onCreate finds
 * views and sets listeners before readIntentExtras. That method fills the views from the intent
 * extras (title, ctId, and the reasons as JSON under "detail") and builds the adapter over the
 * shared checkState map. Tapping a row stores its position there and redraws. Submitting maps the
 * row to cdId. In report mode the ids go back to the caller; otherwise the complaint is posted,
 * and an "OK" reply marks the button done.
 */
package at.obvenor.ucomplain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * UComplainDetailActivity 投诉类型详情页
 */

public class UComplainDetailActivity extends UBaseActivity implements View.OnClickListener{

    private String type;
    private RelativeLayout rl_tort_complaint;
    private RelativeLayout rl_normal_complaint;
    private ImageView iv_back;
    private String userName;
    /**
     * The same list instance is handed to the adapter, so it is filled in place and never
     * replaced.
     */
    private List<Map> detail = new ArrayList<>();
    private TextView tv_complain_notice;
    private Button btn_complain;
    private Button btn_have_known;
    private ListView lv_complain_type;
    private ComplainDetailAdapter adapter;
    private String respondent;
    private Button btn_continue_complain;
    /**
     * Uses the single key "checkIndex"; -1 means no row is chosen.
     */
    private Map<String, Integer> checkState = new HashMap<>();
    private TextView tv_help_title;
    private int ctId = 0;
    /**
     * Set from the chosen row just before submitting; stays 0 until a row is submitted.
     */
    private int cdId = 0;
    private RelativeLayout rl_root;
    private TextView tv_complain_reason;
    /**
     * "activity_report" switches the screen to report mode; normalized to "" so the equals checks
     * never see null.
     */
    private String activityType;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_u_activity_complain_detail);
        findViews();
        setListeners();
        readIntentExtras();
    }

    private void readIntentExtras() {
        // 获取账号
        SharedPreferences read = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        // The stored account name, or "" if none was saved.
        userName = read.getString("userName", "");

        type = getIntent().getStringExtra("type");
        respondent = getIntent().getStringExtra("respondent");
        // -1 when the caller passed no category id.
        ctId = getIntent().getIntExtra("ctId", -1);
        String title = getIntent().getStringExtra("MainType");
        groupName = getIntent().getStringExtra("groupName");
        activityType = getIntent().getStringExtra("activity_type");
        activityType = activityType == null ? "" : activityType;

        // Report mode hides the notice link and relabels the prompt and button.
        if (activityType.equals("activity_report")) {
            tv_complain_notice.setVisibility(View.GONE);
            tv_complain_reason.setText(R.string.select_report_reason);
            btn_complain.setText(R.string.report);
        }


        // A missing title shows the literal text "null".
        tv_help_title.setText(title == null ? "null" : title);

        // 设置布局背景
        if (title != null && title.contains("侵权")) {
            // A title containing 侵权 gets the tort panel on a red background; any other title gets
            // the normal panel.
            rl_tort_complaint.setVisibility(View.VISIBLE);
            rl_normal_complaint.setVisibility(View.GONE);
            rl_root.setBackgroundColor(getResources().getColor(R.color.red_bg));
        } else {
            rl_root.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            rl_tort_complaint.setVisibility(View.GONE);
            rl_normal_complaint.setVisibility(View.VISIBLE);
        }

        // Starts with no selection; this must be set before the adapter first draws.
        checkState.put("checkIndex", -1);
        String detailString = getIntent().getStringExtra("detail");
        // Gson reads JSON numbers in these maps as Double, which is why onClick casts cdId to
        // Double.
        List<Map> details = new Gson().fromJson(detailString, new TypeToken<List<Map>>() {
        }.getType());
        detail.addAll(details);
        adapter = new ComplainDetailAdapter(UComplainDetailActivity.this, detail, checkState);
        lv_complain_type.setAdapter(adapter);
    }

    private void setListeners() {
        iv_back.setOnClickListener(this);
        btn_complain.setOnClickListener(this);
        btn_have_known.setOnClickListener(this);
        btn_continue_complain.setOnClickListener(this);
        tv_complain_notice.setOnClickListener(this);
        // The null check is needed because this listener is attached before readIntentExtras
        // creates the adapter.
        lv_complain_type.setOnItemClickListener((adapterView, view, position, l) -> {
            checkState.put("checkIndex", position);
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    private void findViews() {
        iv_back = findViewById(R.id.iv_back);
        lv_complain_type = findViewById(R.id.lv_complain_type);
        tv_complain_notice = findViewById(R.id.tv_complain_notice);
        btn_complain = findViewById(R.id.btn_complain);
        btn_have_known = findViewById(R.id.btn_have_known);
        btn_continue_complain = findViewById(R.id.btn_continue_complain);
        tv_help_title = findViewById(R.id.tv_help_title);
        rl_tort_complaint = findViewById(R.id.rl_tort_complaint);
        rl_normal_complaint = findViewById(R.id.rl_normal_complaint);
        tv_complain_reason = findViewById(R.id.tv_complain_reason);
        rl_root = findViewById(R.id.rl_root);
    }

    private void submitComplain() {
        // Report mode only returns the chosen ids as strings in the result intent; the calling
        // activity does the reporting.
        if (activityType.equals("activity_report")) {
            if (activityType.equals("activity_report")) {
                Intent intent = new Intent();
                intent.putExtra("ctId", String.valueOf(ctId));
                intent.putExtra("cdId", String.valueOf(cdId));
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            AuthHttpClient client = new AuthHttpClient();
            // Content is sent as null; the ids become strings, e.g. ctId 3 becomes "3".
            RequestParams params = ComplainRequests.buildComplainParams(userName, respondent, null, type, ctId + "", cdId + "", groupName);
            client.post(ApiUrls.addComplaintUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    String result = new String(responseBody);
                    // Only a body of exactly "OK" counts as success; any other body leaves the
                    // screen unchanged.
                    if (result.equals("OK")) {
                        showComplainSuccess();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // A 400 or 500 asks the user to complain again; any other failure code is
                    // shown as a network fault.
                    if (statusCode == 400 || statusCode == 500) {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.complaint_again), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.network_fault), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    private void showComplainSuccess() {
        ToastUtil.showToast(UComplainDetailActivity.this, getString(R.string.complain_success), Toast.LENGTH_SHORT);
        btn_complain.setText(getString(R.string.complain_ok));
        btn_complain.setBackground(getDrawable(R.drawable.u_button_background_pressed_true));
        btn_complain.setTextColor(getResources().getColor(R.color.white));
        // Disabling the button keeps the same complaint from being sent twice from this screen.
        btn_complain.setClickable(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_have_known:
                finish();
                break;
            case R.id.tv_complain_notice:
                Intent intent = new Intent(getApplicationContext(), UComplainNoticeActivity.class);
                // Type 1 makes the notice screen open the complaints notice page.
                intent.putExtra(UComplainNoticeActivity.COMPLAIN_NOTICE_TYPE, 1);
                startActivity(intent);
                break;
            case R.id.btn_complain:
                // The index is compared in its string form against "-1", the no-selection value.
                if (checkState.get("checkIndex").toString().equals("-1")) {
                    if (activityType.equals("activity_report")) {
                        ToastUtil.showToast(UComplainDetailActivity.this, getString(R.string.select_report_reason), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(UComplainDetailActivity.this, getString(R.string.select_complain_reason), Toast.LENGTH_SHORT);
                    }
                    break;
                }
                // Example: with checkIndex 2 and detail[2] holding cdId 15.0, cdId becomes 15.
                cdId = ((Double) detail.get(checkState.get("checkIndex")).get("cdId")).intValue();
                submitComplain();
                break;
            case R.id.btn_continue_complain:
                // Submits without reading the selection, so cdId keeps its last value, 0 if no row
                // was submitted before.
                submitComplain();
                break;
        }
    }

}
