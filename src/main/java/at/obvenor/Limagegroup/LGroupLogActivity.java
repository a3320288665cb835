/*
 * Shows the operation log of one group. The group id comes from the intent, the log is requested
 * from getGroupOperations, and the JSON reply is bound to the list through OperationLogAdapter.
 */
package at.obvenor.Limagegroup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.adapter.OperationLogAdapter;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群组操作日志界面
 */
public class LGroupLogActivity extends UBaseActivity {
    ListView logListView;
    private OperationLogAdapter logAdapter;
    private ArrayList<Map> logItems = new ArrayList<>();
    String groupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_group_log);
        readIntentExtras();
        findViews();
        loadOperations();
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    /**
     * 初始化日志列表控件
     */
    private void findViews() {
        logListView = (ListView) findViewById(R.id.listView);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing extra leaves groupId null, replacing the empty default.
        groupId = intent.getStringExtra("groupId");
    }

    /**
     * The request is asynchronous, so the list stays empty until the reply arrives; a failure
     * shows a toast with empty text.
     */
    private void loadOperations() {
        // 请求获取群组操作日志信息
        String url = ApiUrls.getMainUrl("getGroupOperations");
        RequestParams params = new RequestParams();
        params.put("groupId", groupId);

        AuthHttpClient client = new AuthHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String json) {
                // 得到群组日志信息
                Gson gson = new Gson();
                // Gson parses into a raw List, so each JSON object becomes a Map and numbers
                // become Double; the cast relies on Gson building an ArrayList by default.
                List<Map> logs = gson.fromJson(json, List.class);
                logItems = (ArrayList<Map>) logs;
                // 绑定日志信息列表
                logAdapter = new OperationLogAdapter(LGroupLogActivity.this, logItems);
                // Each successful reply builds a new adapter and replaces any earlier one.
                logListView.setAdapter(logAdapter);
            }

            @Override
            public void onFailure(Throwable error) {
                Toast.makeText(LGroupLogActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
