/*
 * Shows a list of `count` rows for the "top double" option and returns through setResult whether
 * the user chose to use it. onCreate reads the intent extras and calls initViews, which loads the
 * VIP level, user name, executor and handler. Only when the VIP level is non-zero does a
 * background request fetch the user's refresh time and derive a validity window into
 * startDate/endDate. It then posts SEARCH_VIP_TIME to the handler, which binds the adapter on the
 * handler's thread. Row clicks move selectedPosition and confirm through a dialog before
 * returnResult finishes the activity.
 */
package at.obvenor.lpay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.ActivityHelper;
import at.obvenor.Ufrend.UWebActivity;
import at.obvenor.Ufrend.UXListView;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class LTopDoubleCountActivity extends AppCompatActivity {

    /**
     * Created in initViews on the UI thread, so messages sent from the network callback are
     * handled on that thread.
     */
    ActivityHandler handler;
    /**
     * Single-thread executor that issues the VIP-time request; shut down in onDestroy.
     */
    ExecutorService executor;

    LoadingDialog2 progressDialog;
    UXListView listView;

    //是否可以被点击(设置)
    private boolean clickable = false;

    //Top数量
    private int count = 0;

    //被选中的位置
    private int selectedPosition = -1;

    //tip
    private TextView tipView;

    //用户名
    private String userName = "";

    //VIP等级
    private int vipLevel = 0;

    //有效期
    private String startDate = "";
    private String endDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_top_double_count);

        ActivityHelper.init(this);

        // Number of rows the adapter reports; a missing extra gives zero rows.
        count = getIntent().getIntExtra("topCount", 0);
        clickable = getIntent().getBooleanExtra("isClickable", false);
        // A caller already using the double feature starts with row 0 marked as selected.
        if (getIntent().getBooleanExtra("isUseDouble", false))
            selectedPosition = 0;

        // Must run before the VIP check below, because initViews sets vipLevel, userName, executor
        // and handler that the request code uses.
        initViews();

        // With VIP level zero nothing is fetched and bindAdapter is never called, so the list gets
        // no adapter.
        if (vipLevel != 0) {
            progressDialog = new LoadingDialog2(this, getString(R.string.wait_generate_pic_tip));
            progressDialog.show();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/userProperty/getVipTimeByName");
                    //提交参数
                    RequestParams params = new RequestParams();
                    params.put("userName", userName);
                    new AuthHttpClient().request(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            super.onSuccess(statusCode, headers, response);
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // The response is expected to be a JSON array whose first element
                            // holds a refreshTime object with a numeric time in milliseconds.
                            String jsonStr = new String(response);
                            Gson gson = new Gson();
                            List jsonArray = JsonParser.parseList(jsonStr, gson);
                            Map<String, Object> map = (Map<String, Object>) jsonArray.get(0);
                            Object time = map.get("refreshTime");
                            //更新时间
                            long updateTime = (long) (double) ((Map<String, Object>) time).get("time");
                            // A zero time leaves startDate and endDate empty, and the rows then
                            // show no validity text.
                            if (updateTime != 0) {
                                Date updateData = new Date(updateTime);
                                Date xdTime = new Date(updateTime);
                                //得到日历
                                Calendar calendar = Calendar.getInstance();
                                //把更新时间赋给日历
                                calendar.setTime(xdTime);
                                // The window is the 31 days ending at the refresh time, so a
                                // refresh on day 10 of a month gives a start date in the previous
                                // month, since the calendar rolls month boundaries.
                                calendar.add(Calendar.DAY_OF_MONTH, -31); //减31天
                                Date dt = calendar.getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                startDate = sdf.format(dt);
                                endDate = sdf.format(updateData);
                            }
                            // startDate and endDate are set before this message is sent, so the
                            // adapter bound by the handler can read them.
                            handler.sendMessage(Message.obtain(handler, ActivityHandler.SEARCH_VIP_TIME, jsonStr));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable e) {
                            super.onFailure(statusCode, headers, responseString, e);
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // arg1 carries the HTTP status code and obj the exception, for
                            // showNetworkError.
                            handler.sendMessage(Message.obtain(handler, ActivityHandler.ERROR, statusCode, 0, e));
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the pending request task so it does not run after the activity is
        // gone.
        if (executor != null)
            executor.shutdownNow();
        // Clearing the weak reference makes any late message a no-op in handleMessage.
        if (handler != null)
            handler.clearReference();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        listView = (UXListView) findViewById(R.id.list_view);
        tipView = (TextView) findViewById(R.id.tip_tv);
        // Decides both the tip text here and whether onCreate starts the VIP-time request.
        vipLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        if (vipLevel == 0) {
            String tip = getString(R.string.user_no_vip) + getString(R.string.user_have_no) + getString(R.string.key_city)
                    + getString(R.string.key_double_feature);
            tipView.setGravity(Gravity.START);
            tipView.setText(tip);
        } else {
            int topCount = AppPrefs.getUserIntProperty(this, "userTopCount");
            String tip = getString(R.string.user_top_count) + topCount;
            tipView.setGravity(Gravity.CENTER);
            tipView.setText(tip);
        }

        // The name sent with the VIP-time request; it defaults to an empty string when none is
        // stored.
        userName = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");

        executor = Executors.newSingleThreadExecutor();
        handler = new ActivityHandler(this);
    }

    /**
     * 设置Adapter
     */
    private void bindAdapter() {
        TopCountAdapter adapter = new TopCountAdapter();
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    /**
     * ListView的数据适配器
     */
    class TopCountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every row is identical apart from its selection mark, so getItem and getItemId
            // return placeholders.
            return count;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so the listener and the visibility below are reset on
            // each call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.l_camera_detail_list_item, null);
            }
            ImageView imageSelect = (ImageView) convertView.findViewById(R.id.imageView6);
            TextView validText = (TextView) convertView.findViewById(R.id.textView137);
            // When not clickable, no listener is attached and the rows are display only.
            if (clickable) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected row clears the mark at once and asks whether to
                        // take the double off.
                        if (selectedPosition == position) {
                            // Keeps the old position so that Cancel can restore it.
                            final int i = selectedPosition;
                            selectedPosition = -1;
                            notifyDataSetChanged();
                            MessageDialog dialog = new MessageDialog(LTopDoubleCountActivity.this, R.style.myDialog, getString(R.string.l_take_off_top_double),
                                    new MessageDialog.OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean isConfirm) {
                                            // On confirm, selectedPosition is already -1, so
                                            // returnResult reports isUseDouble false.
                                            if (isConfirm) {
                                                returnResult();
                                            } else {
                                                selectedPosition = i;
                                                notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    }, R.layout.dialog_ok_cancel);
                            dialog.setConfirmText(getString(R.string.key_hint));
                            dialog.show();
                        } else {
                            // Tapping any other row moves the single mark there before asking
                            // whether to use the double.
                            selectedPosition = position;
                            notifyDataSetChanged();
                            MessageDialog dialog = new MessageDialog(LTopDoubleCountActivity.this, R.style.myDialog,
                                    getString(R.string.l_use_top_double),
                                    new MessageDialog.OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean isConfirm) {
                                            if (isConfirm) {
                                                returnResult();
                                            } else {
                                                // Cancel undoes the tentative selection, leaving no
                                                // row marked.
                                                selectedPosition = -1;
                                                notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    }, R.layout.dialog_ok_cancel);
                            dialog.setConfirmText(getString(R.string.key_hint));
                            dialog.show();
                        }
                    }
                });
            }
            // The validity text is written only when both dates were derived, for example
            // "2-1~3-4" style ranges built as start~end.
            if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate))
                validText.setText(getString(R.string.l_valid_period) + startDate + "~" + endDate);
            // Only one row at a time can show the mark, because selectedPosition holds a single
            // index and -1 means none.
            if (selectedPosition == position) {
                imageSelect.setVisibility(View.VISIBLE);
            } else {
                imageSelect.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    public void onClickHelp(View v) {
        startActivity(new Intent(this, UWebActivity.class).putExtra("webCode", 3));
    }

    /**
     * The result depends only on whether any row is selected, not on which one, so the row index
     * is not returned.
     */
    private void returnResult() {
        Intent in = new Intent();
        if (selectedPosition != -1) {
            in.putExtra("isUseDouble", true);
        } else {
            in.putExtra("isUseDouble", false);
        }
        setResult(RESULT_OK, in);
        finish();
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep a destroyed activity
     * alive.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<LTopDoubleCountActivity> activityRef;

        private static final int ERROR = 0;
        private static final int SEARCH_VIP_TIME = 1;

        ActivityHandler(LTopDoubleCountActivity host) {
            activityRef = new WeakReference<>(host);
        }

        private void clearReference() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LTopDoubleCountActivity host = activityRef.get();
            // Returns early once the activity has been collected or onDestroy cleared the
            // reference.
            if (host == null) {
                return;
            }
            switch (msg.what) {
                case ERROR:
                    ApiUrls.showNetworkError(host, msg.arg1, (Throwable) msg.obj);
                    break;
                // The JSON string in obj is not read here, because the dates were already stored
                // by the network callback.
                case SEARCH_VIP_TIME:
                    host.bindAdapter();
                    break;
            }
        }
    }
}
