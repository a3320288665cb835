/*
 * Shows the list of complaint or report reasons and acts on the one picked. On create it binds
 * views, reads the activity_type extra and loads reasons, first from a JSON cache in the
 * "complaint" preferences and then from the server, whose reply replaces the list and refreshes
 * the cache. Reasons with certain keywords go to a confirmation dialog and are submitted from
 * here; any other reason opens UComplainDetailActivity. In report mode nothing is sent from this
 * screen: the chosen ctId goes back to the caller through setResult.
 */
package at.obvenor.ucomplain;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class UComplainActivity extends UBaseActivity implements View.OnClickListener {
    private ImageView mBack;
    private ListView mComplainTypeList;
    private TextView mNotice;
    private TextView mHint;
    /**
     * Gson parses these JSON maps with numbers as Double, hence the double cast for ctId.
     * loadComplainTypes replaces this list before the adapter is built and afterwards only changes
     * it in place, so the adapter keeps the same list.
     */
    private List<Map> mListData = new ArrayList<>();
    private ComplainTypeAdapter adapter;
    private String respondent;
    private String type;
    /**
     * Id of the last tapped reason. The confirm path sends it or returns it.
     */
    private int ctId = 0;
    private SharedPreferences pre;
    private LoadingDialog2 loadingDialog;
    private String userName;
    private TextView tvHelpTitle, tvComplainReason;
    private String mType;
    private MessageDialog dialog;
    private String mGroupName;
    /**
     * Never null after applyViewType; the value "activity_report" puts the screen into report
     * mode.
     */
    private String actViewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ucomplain);
        // bindViews must run first because the next two calls use the views.
        // applyViewType sets actViewType, which every click path compares.
        bindViews();
        bindListeners();
        applyViewType();
        loadComplainTypes();

    }

    private void applyViewType() {
        actViewType = getIntent().getStringExtra("activity_type");
        // A missing extra becomes "", so the equals checks elsewhere need no null test.
        if (actViewType == null) actViewType = "";
        // Report mode hides the hint and the notice link and swaps in report texts.
        if (actViewType.equals("activity_report")) {
            mHint.setVisibility(View.GONE);
            mNotice.setVisibility(View.GONE);
            tvComplainReason.setText(R.string.string_report_reason);
            tvHelpTitle.setText(getString(R.string.string_report_notice));
        }
    }

    private void bindListeners() {
        mBack.setOnClickListener(this);
        mNotice.setOnClickListener(this);
        mComplainTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ctContent is the reason text and ctId is its numeric id; String.valueOf turns a
                // missing ctContent into "null".
                mType = String.valueOf(mListData.get(position).get("ctContent"));
                // Every entry needs a numeric ctId. The Double is truncated, e.g. 3.0 gives 3.
                ctId = (int) ((double) (mListData.get(position).get("ctId")));
                // Reasons containing 其他 or 垃圾, or 侵权 in report mode, skip the detail screen and go
                // straight to confirmation.
                if (null != mType && (mType.contains("其他")
                        || mType.contains("垃圾")
                        || (mType.contains("侵权") && actViewType.equals("activity_report")))) {
                    showConfirmDialog();
                } else {
                    // All other reasons forward their detail text along with the respondent, type
                    // and group name received from the caller.
                    Intent intent = new Intent(UComplainActivity.this, UComplainDetailActivity.class);
                    intent.putExtra("detail", String.valueOf(mListData.get(position).get("detail")));
                    intent.putExtra("MainType", mType);
                    intent.putExtra("ctId", ctId);
                    intent.putExtra("respondent", respondent);
                    intent.putExtra("type", type);
                    intent.putExtra("groupName", mGroupName);
                    // Only report mode waits for a result, which onActivityResult passes on;
                    // complaint mode opens the detail screen without one.
                    if (actViewType.equals("activity_report")) {
                        intent.putExtra("activity_type", "activity_report");
                        startActivityForResult(intent, 0);
                    } else
                        startActivity(intent);
                }

            }
        });
    }

    private void showConfirmDialog() {
        String msg = getString(R.string.string_complain_call);
        if (actViewType.equals("activity_report")) msg = getString(R.string.string_report_call);
        // Built once with the message chosen on that first call and reused afterwards. actViewType
        // is fixed after onCreate, so the message does not change.
        if (dialog == null)
            dialog = new MessageDialog(this, R.style.MessageDialogStyleWithTitle, msg,
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            // Confirm submits, and either button closes the dialog.
                            if (confirm)
                                submitComplain();
                            dialog.cancel();
                        }
                    }, R.layout.dialog_confirm_center).setConfirmText("确定");

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the report-mode detail screen. Its OK result and data go straight to
        // this screen's caller and this screen closes; any other result keeps the user here.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void submitComplain() {
        // Report mode returns the chosen ctId as a string with cdId "0" instead of calling the
        // server.
        if (actViewType.equals("activity_report")) {
            setResult(RESULT_OK,
                    new Intent().putExtra("ctId", String.valueOf(ctId))
                            .putExtra("cdId", "0"));
            finish();
        } else
            new AuthHttpClient().sendRequest(ApiUrls.addComplaintUrl,
                    ComplainRequests.buildComplainParams(userName, respondent, null,
                            type, "" + ctId, null, mGroupName),
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String res = new String(responseBody);
                            // Only a body of exactly "OK" shows the success toast; any other
                            // successful body shows nothing.
                            if (res.equals("OK"))
                                ToastUtil.showToast(getApplicationContext(), getString(R.string.string_complain_success), Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            // 400 and 500 are shown as a complaint that already exists; every
                            // other failure is shown as a network error.
                            if (statusCode == 400 || statusCode == 500) {
                                ToastUtil.showToast(getApplicationContext(), getString(R.string.string_complain_exist), Toast.LENGTH_SHORT);
                            } else {
                                ToastUtil.showToast(getApplicationContext(), getString(R.string.string_network), Toast.LENGTH_SHORT);
                            }
                        }
                    });
    }

    private void loadComplainTypes() {
        // pre holds the reasons cache. The "at.obvenor" file is the one TokenHelper uses for the
        // token, read here for userName.
        pre = getSharedPreferences("complaint", MODE_PRIVATE);
        SharedPreferences share = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = share.getString("userName", "");
        Intent intent = getIntent();
        respondent = intent.getStringExtra("respondent");
        // A missing "type" extra becomes "-1".
        type = intent.getIntExtra("type", -1) + "";
        mGroupName = intent.getStringExtra("groupName");
        // With no cache the default "[]" gives an empty list, so the loading dialog stays up until
        // the request succeeds or fails.
        String data = pre.getString("complaint_type", "[]");
        Gson gson = new Gson();
        mListData = gson.fromJson(data, new TypeToken<List<Map>>() {
        }.getType());
        if (mListData.size() == 0) {
            showLoading();
        }
        adapter = new ComplainTypeAdapter(this, mListData);
        mComplainTypeList.setAdapter(adapter);

        String url = ApiUrls.complaintTypeUrl;
        AuthHttpClient client = new AuthHttpClient();
        client.setRetryAndTimeout(3, 4000);
        client.sendRequest(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String data = new String(responseBody);
                // The raw body is cached before it is parsed, so the next launch shows these
                // reasons straight away.
                cacheComplainTypes(data);
                // clear and addAll keep the list object the adapter holds, so notifyDataSetChanged
                // shows the new entries.
                mListData.clear();
                Gson gson = new Gson();
                List list = gson.fromJson(data, new TypeToken<List<Map>>() {
                }.getType());
                mListData.addAll(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // The cached reasons, if any, stay on screen.
                ToastUtil.showToast(getApplicationContext(), getString(R.string.string_network),
                        Toast.LENGTH_SHORT);
                hideLoading();
            }
        });
    }

    /**
     * Creates the dialog on first use and reuses it after that.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // Does nothing when the dialog was never created, e.g. when the cache already had reasons.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    private void cacheComplainTypes(String data) {
        // Stored under "complaint_type", the key loadComplainTypes reads on the next launch.
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("complaint_type", data);
        editor.apply();
        // Closes the loading dialog on success, just as onFailure does on failure.
        hideLoading();
    }

    private void bindViews() {
        mBack = (ImageView) findViewById(R.id.iv_back);
        mComplainTypeList = (ListView) findViewById(R.id.lv_complain_type);
        mNotice = (TextView) findViewById(R.id.tv_complain_notice);
        mHint = (TextView) findViewById(R.id.tv_complain_hint);
        tvHelpTitle = (TextView) findViewById(R.id.tv_help_title);
        tvComplainReason = (TextView) findViewById(R.id.tv_complain_reason);
    }

    @Override
    public void onClick(View v) {
        // bindListeners registers only the back image and the notice text with this listener.
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_complain_notice) {
            Intent intent = new Intent(getApplicationContext(), UComplainNoticeActivity.class);
            intent.putExtra("complain_notice_type", 1);
            startActivity(intent);
        }
    }
}
