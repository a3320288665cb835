/*
 * Shows the help categories fetched from the server and sends a tap either to a question list or
 * straight to a manual page. onCreate finds the views and attaches the click listeners.
 * loadHelpTypes then posts an empty request, parses the reply with Gson into a list of maps, and
 * only then builds the HelpTypeAdapter, with this activity as its item listener. onItemClick reads
 * the tapped entry's "detail" list. More than one question opens UHelpQuestionActivity with that
 * list as JSON; otherwise a manual URL is built from the entry's ids and opened in HelpActivity.
 */
package at.obvenor.usetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;

public class UHelpCenterActivity extends UBaseActivity implements View.OnClickListener , HelpTypeAdapter.OnItemClickListener {
    private ListView helpTypeList;
    private TextView feedbackText;
    private HelpTypeAdapter helpTypeAdapter;
    private ImageView backButton;
    /**
     * Starts empty and is replaced by the parsed list in onSuccess. onItemClick indexes into it,
     * so its positions match the adapter built from the same list.
     */
    private List<Map> helpTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ushelp_center_activity);
        //设置界面
        findViews();
        // Must follow findViews, because the listeners go on views found there.
        setListeners();
        //加载帮助类型
        loadHelpTypes();
    }

    private void loadHelpTypes() {
        String url = ApiUrls.helpQuestionUrl;
        RequestParams params = new RequestParams();

        AuthHttpClient client = new AuthHttpClient();
        client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String helpResult = new String(responseBody);

                // Gson reads JSON numbers in raw Maps as Double, which is why ids later print as
                // "5.0". Reassigning the field keeps onItemClick and the adapter on the same list.
                helpTypes = new Gson().fromJson(helpResult, new TypeToken<List<Map>>() {}.getType());
                helpTypeAdapter = new HelpTypeAdapter(UHelpCenterActivity.this,helpTypes);
                helpTypeAdapter.setListener(UHelpCenterActivity.this);

                helpTypeList.setAdapter(helpTypeAdapter);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure no adapter is set, so the list stays empty and no message is shown.
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private void findViews() {
        //初始化控件
        helpTypeList =  findViewById(R.id.lv_help_type);
        backButton =  findViewById(R.id.iv_back);
        feedbackText = findViewById(R.id.tv_feedback);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
    }

    @Override
    public void onItemClick(int position) { //点击项
        // Each category entry must carry a "detail" list holding its questions; the cast is
        // unchecked.
        List<Map> questions = (List) helpTypes.get(position).get("detail");
        // For example, 3 questions open the question list, while 1 or 0 questions go straight to
        // the manual page.
        if(questions.size() > 1){
            // JSONArray wraps each Map as a JSON object, so the extra is JSON text that
            // UHelpQuestionActivity parses back with Gson.
            JSONArray questionArray =new JSONArray(questions);
            Intent intent = new Intent(UHelpCenterActivity.this,UHelpQuestionActivity.class);
            intent.putExtra("question",questionArray.toString());
            startActivity(intent);
        }else{
            // Both ids come from the top-level category entry here, not from its "detail" list.
            String helpTypeId = String.valueOf(helpTypes.get(position).get("helpTypeId"));
            // A missing or null id turns into the text "null", which leaves questionId out of the
            // URL. For example, helpTypeId 5, read as 5.0, with no question gives
            // "...?helpTypeId=5.0".
            String helpQuestionId = String.valueOf(helpTypes.get(position).get("helpQuestionId"));

            Intent intent = new Intent(getSelf(),HelpActivity.class);
            intent.putExtra("type",getString(R.string.help_help_center));
            intent.putExtra("url","https://www.manual-site.example/productManual/productManual.html?helpTypeId="+helpTypeId +
                    (helpQuestionId.equals("null") ? "" : ("&questionId="+helpQuestionId)));

            startActivity(intent);
        }

    }

    /**
     * The weak reference is created and read at once, so get() returns this live activity.
     */
    private UHelpCenterActivity getSelf(){
        WeakReference<UHelpCenterActivity> activityWeakReference = new WeakReference<>(UHelpCenterActivity.this);
        UHelpCenterActivity activity = activityWeakReference.get();
        return activity;
    }




    @Override
    public void onClick(View view) { //监听设置
        int id = view.getId();
        if (id == R.id.iv_back) { //返回
            finish();
        } else if (id == R.id.tv_feedback) { //反馈
            Intent intent = new Intent(UHelpCenterActivity.this, UFeedBackActivity.class);
            startActivity(intent);
        }

    }
}
