/*
 * Shows a profile for an account that is not yet a friend and lets the user send a friend request.
 * onCreate binds views and reads the account, VIP level, refusal flag and request source from the
 * Intent. showStrangerInfo then labels where the request came from, starts the profile request and
 * the avatar load, and wires the click handlers. The profile reply fills the VIP badge, nickname,
 * address and account views. Tapping add checks locally that the target is neither the user nor a
 * friend already, then broadcasts the request and closes the screen.
 */
package at.obvenor.Ufrend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class UStrangerInfoActivity extends UBaseActivity implements View.OnClickListener {

    private TextView backText;
    private TextView addressText;
    private String account;
    private TextView remarksText;
    private TextView accountText;
    EditText remarksInput;
    private TextView sourceText;
    private ImageView backIcon;
    private Button   addButton;
    private String nickname;
    private CircleImageView headImage;
    private String vipLevel;
    private ImageView vipIcon;
    private boolean fromRefuse;
    String requestFrom;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_tranger_info);
        remarksText = (TextView) findViewById(R.id.tv_friend_remarks);
        accountText = (TextView) findViewById(R.id.tv_account);
        remarksInput = (EditText) findViewById(R.id.et_remarks);
        addressText = (TextView) findViewById(R.id.tv_address);
        backIcon =  (ImageView) findViewById(R.id.iv_back);
        addButton = (Button)findViewById(R.id.btn_add);
        vipIcon = findViewById(R.id.iv_vip);
        headImage = (CircleImageView)findViewById(R.id.iv_head);
        backText = findViewById(R.id.tv_back);
        account = getIntent().getStringExtra("account");
        // The Intent's vipLevel is replaced by the server's value once the profile request
        // succeeds.
        vipLevel = getIntent().getStringExtra("vipLevel");
        fromRefuse = getIntent().getBooleanExtra("isFromRefuse", false);
        // requestFrom picks the source label and is forwarded in the friend request, unless
        // fromRefuse is set.
        requestFrom = getIntent().getStringExtra("request_from");
        sourceText = findViewById(R.id.tv_source);
        showStrangerInfo();
    }

    private void showStrangerInfo() {
        // Unknown values fall back to the same other-ways label as request_from_other. With no
        // extra at all, the source view keeps its layout text.
        if(requestFrom != null) {
            switch (requestFrom) {
                case "request_from_code":
                    sourceText.setText(getString(R.string.str_source_from_code));
                    break;
                case "request_from_search":
                    sourceText.setText(getString(R.string.str_source_from_search));
                    break;
                case "request_from_timeline":
                    sourceText.setText(getString(R.string.str_source_from_timeline));
                    break;
                case "request_from_other":
                    sourceText.setText(getString(R.string.str_source_from_other_ways));
                    break;
                default:
                    sourceText.setText(getString(R.string.str_source_from_other_ways));
                    break;
            }
        }
        // The profile request is asynchronous; the listeners and the avatar load below are set up
        // without waiting for it.
        fetchUserInfo();
        backIcon.setOnClickListener(this);
        addButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        FriendAvatarLoader userAvatarLoader = new FriendAvatarLoader(this, headImage, account);
        userAvatarLoader.load();
    }

    private void fetchUserInfo(){
        String url = ApiUrls.friendsInfoUrl;
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(2, 4000);
        RequestParams params = new RequestParams();
        params.put("userName", account);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String result = new String(responseBody);
                Gson gson = new Gson();
                Map info = gson.fromJson(result, Map.class);
                // This view only shows the account once this success callback has run.
                accountText.setText(account);
                // MapUtil.getInt falls back to 0, so a missing level passes "0" to the badge
                // helper.
                vipLevel = String.valueOf(MapUtil.getInt(info, "vipLevel",0));
                VipBadgeUtils.setLargeVipIcon(vipIcon, vipLevel);
                nickname = MapUtil.getString(info,"nickname", "");
                // An empty or missing nickname shows the account instead; otherwise the raw map
                // value is shown.
                if(!nickname.equals("")){
                    nickname = info.get("nickname").toString();
                    remarksText.setText(nickname);
                }else{
                    remarksText.setText(account);
                }
                // With no address key the view keeps its layout text, while an empty address shows
                // the placeholder 未填写.
                if(info.get("address") != null){
                    String address = info.get("address").toString();
                    if(address.equals("")){
                        addressText.setText("未填写");
                    }else{
                        addressText.setText(address);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(getApplicationContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                this.finish();
                break;
            case R.id.btn_add:{
                // The stored userName is the current user's own account, used here to block adding
                // oneself.
                SharedPreferences sharedPreference = getSharedPreferences("at.obvenor", MODE_PRIVATE);
                String userName = sharedPreference.getString("userName", "");
                String addAccount = account;
                FriendDbHelper friendDbHelper = new FriendDbHelper(UStrangerInfoActivity.this);
                // A non-zero count from the local FriendDbHelper means the account is already a
                // friend.
                int count = friendDbHelper.getFriendCount(addAccount);
                //如果是自己
                if (addAccount.equals(userName)) {
                    Toast.makeText(getApplicationContext(), "你不能加自己为好友", Toast.LENGTH_SHORT).show();
                    return;
                }
                //如果已经是好友了
                if (count != 0) {
                    Toast.makeText(getApplicationContext(), "你们已经是好友了", Toast.LENGTH_SHORT).show();
                    return;
                }
                //添加好友需要广播通知xmpp服务来发送添加消息
                Intent addFriendBroadcast = new Intent();
                addFriendBroadcast.setAction("com.xmpp.smack.addfriends");
                addFriendBroadcast.putExtra("f_name", addAccount);
                Map<String, String> request = new HashMap<>();
                // A request reached from a refusal is always labeled request_from_other; otherwise
                // requestFrom from the Intent is sent as it is.
                request.put("request_from", fromRefuse ? "request_from_other" : requestFrom);
                request.put("request_remarks", remarksInput.getText().toString());
                String friendRequest = new Gson().toJson(request);
                // The receiver gets the account as f_name and, as request_detail, a JSON object
                // holding request_from and request_remarks, such as request_from_search with the
                // remark text typed into remarksInput.
                addFriendBroadcast.putExtra("request_detail", friendRequest);
                sendBroadcast(addFriendBroadcast);
                // The screen closes right after the broadcast; the toast uses the application
                // context so it still shows.
                finish();
                Toast.makeText(getApplicationContext(), "好友请求已经发出", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }



}
