/*
 * Lets the user edit a friend's remark in a dialog and submits it to the server. Only after the
 * server answers exactly "OK" is the new remark passed to the hosting activity, written to the
 * local friend table and signalled to UFriendsActivity; then the dialog closes.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import at.obvenor.R;
import at.obvenor.http.AuthHttpClient;

public class RemarkDialog extends Dialog {
    UFriendInfoActivity activity;
    private EditText nickEditText;
    String userName;
    String friendName;
    private Button submitButton;
    private String nickname;
    private String originalRemark;


    RemarkDialog(UFriendInfoActivity activity, String friendName, String nickName, String originalRemark) {
        super(activity);
        this.activity=activity;
        this.friendName=friendName;
        this.nickname=nickName;
        this.originalRemark=originalRemark;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_revise_nick);
        // The logged-in user's name is read here, so sendRemark depends on onCreate having run; a
        // missing entry sends an empty userName.
        SharedPreferences sharedPreferences=activity.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName=sharedPreferences.getString("userName","");
        nickEditText=(EditText)findViewById(R.id.nick_et);
        nickEditText.setText(originalRemark);
        // Places the cursor after the prefilled remark.
        nickEditText.setSelection(nickEditText.getText().length());
        submitButton=(Button)findViewById(R.id.submit_bt);

        submitButton.setOnClickListener(view -> onSubmitClicked(view));
    }

    private void onSubmitClicked(View view) {
        String nickStr = nickEditText.getText().toString();
        // Non-blank input is sent as typed, without trimming; blank input is trimmed to an empty
        // string, which sends an empty remark.
        if (!nickStr.trim().equals("")) {
            sendRemark(nickStr);
        }else{
            sendRemark(nickStr.trim());
        }
    }

    private void sendRemark(final String remark) {
        String remarkUrl= ApiUrls.addBeizhuUrl;
        RequestParams param = new RequestParams();
        param.put("userName", userName);
        param.put("friendName", friendName);
        param.put("beizhu", remark);
        AuthHttpClient client = new AuthHttpClient();
        client.request(remarkUrl, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                // Any other reply does nothing, leaving the dialog open with no message.
                if (s.equals("OK")) {
                    activity.updateRemarks(remark);
                    FriendDbHelper friendDbHelper = new FriendDbHelper(activity);//获取好友状态数据
                    // The nickname given to the constructor is stored again alongside the new
                    // remark.
                    friendDbHelper.updateFriend(friendName, nickname, remark, null, null, null, null);//添加一条备注信息
                    dismiss();
                    // Code 11 is sent to UFriendsActivity's handler only when that static handler
                    // exists.
                    if (UFriendsActivity.messageHandler != null) {
                        UFriendsActivity.messageHandler.sendEmptyMessage(11);
                    }
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                Toast.makeText(activity, "网络连接失败，请检查您的网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
