/*
 * Lets the signed-in user type feedback and posts it to the feedback endpoint. onCreate finds the
 * back button, submit button, text field and counter. setupViews then attaches the click
 * listeners, reads the saved user name from the "at.obvenor" prefs, and keeps the counter showing
 * the typed length over 300. onClick either finishes, or calls submitFeedback when both the
 * trimmed text and the user name are non-empty. submitFeedback posts the text asynchronously and
 * shows a toast on an "OK" reply or on failure.
 */
package at.obvenor.usetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;

import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class UFeedBackActivity extends UBaseActivity implements View.OnClickListener {


    private EditText adviceEdit;
    private TextView remainText;
    private ImageView backButton;
    private Button submitButton; //发送

    /**
     * Starting counter text, in the same format afterTextChanged builds, so an empty field reads
     * "0/300".
     */
    String initialRemainText = "0/300";
    /**
     * Filled from prefs in setupViews, with "" when no user name is saved; onClick refuses to
     * submit while it is empty.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ufeedback_setting_activity);

        //初始化控件
        findViews();

        //设置界面
        setupViews();
    }

    private void findViews() {

        //界面效果
        backButton = findViewById(R.id.iv_back);
        submitButton = findViewById(R.id.btn_submit);
        adviceEdit = findViewById(R.id.et_advice);
        remainText = findViewById(R.id.tv_remain);
    }


    /**
     * Runs after findViews, because it sets listeners on the views found there.
     */
    private void setupViews() { //设置界面和监听
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        //设置字数
        remainText.setText(initialRemainText);
        SharedPreferences prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "");

        //添字事项
        adviceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The count is the length of the field's whole current text, so 12 typed
                // characters show "12/300".
                int remainNum = adviceEdit.getText().toString().length();
                String remain = remainNum + "/300";
                remainText.setText(remain);
            }
        });
    }


    private void submitFeedback(String userName, String content) { //发送反馈

        String url = ApiUrls.feedbackUrl;
        RequestParams params = new RequestParams();
        params.put("userName",userName);
        // The content goes through MessageCodec.urlEncode before it is added, while userName is
        // added as it is.
        params.put("content",MessageCodec.urlEncode(content));
        // A new client is built for each submission, so the 4000 timeout below applies to this
        // request only.
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(4000);
        client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // Only a body of exactly "OK" gives the success toast; any other body with a
                // success status shows nothing.
                if (new String(responseBody).equals("OK")) {
                    Toast.makeText(UFeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // Every failure shows the same net_error text, whatever the status code.
                Toast.makeText(UFeedBackActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View view) { //监听设置
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_submit) {
            String content = adviceEdit.getText().toString();
            // Trimming makes whitespace-only text count as empty, but the untrimmed text is what
            // gets sent.
            if (content.trim().equals("") || userName.equals("")) {
                Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
            } else {
                submitFeedback(userName, content);
            }
        }
    }
}
