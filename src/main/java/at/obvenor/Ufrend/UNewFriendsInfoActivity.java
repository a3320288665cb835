/*
 * Shows one incoming friend request and lets the user accept it, refuse it, or set a remark for
 * the requester. The account comes from the launching intent. onCreate fills the source and
 * request message from the locally stored request detail, loads the avatar, and fetches the
 * profile from the server to set the name, address, VIP badge and nickname. Accepting sends a
 * broadcast and keeps a loading dialog up until a matching result broadcast arrives, while
 * refusing broadcasts and closes at once. The remark dialog posts to the server and, on an "OK"
 * reply, calls updateRemark, which shares nickname and lastRemark with the profile callback.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class UNewFriendsInfoActivity extends UBaseActivity implements View.OnClickListener
{
    private ImageView backIcon,headImage,vipIcon;
    private TextView backText,nameText,addressText,sourceText,remarksText,remarkText,nicknameText;
    private Button refuseButton,addButton;
    /**
     * nickname starts empty and is replaced only when the profile response carries one. account is
     * the requester, taken from the launching intent's "account" extra.
     */
    private String nickname="",account;
    private LinearLayout addRemarkLayout,settingLayout;
    private LinearLayout nicknameLayout;
    private LoadingDialog2 progressDialog;
    private BroadcastReceiver receiver;
    /**
     * Static, so every instance shares them; both are forwarded as extras when the timeline
     * settings screen is opened.
     */
    public static boolean isScreen;
    public static boolean isIgnore;
    /**
     * The remark most recently applied by updateRemark. New values are compared against it so that
     * a change broadcast goes out only when the value differs; it starts empty.
     */
    private String lastRemark="";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unew_friends_info);

        remarkText=(TextView)findViewById(R.id.tv_friend_remarks);
        nameText=(TextView)findViewById(R.id.tv_account);
        backIcon=(ImageView)findViewById(R.id.iv_back);
        refuseButton=(Button)findViewById(R.id.btn_refuse);
        addButton=(Button)findViewById(R.id.btn_add);
        backText=(TextView)findViewById(R.id.tv_back);
        headImage=(ImageView)findViewById(R.id.iv_head);
        addressText=(TextView)findViewById(R.id.tv_address);
        sourceText=(TextView)findViewById(R.id.tv_source);
        remarksText=(TextView)findViewById(R.id.tv_remarks);
        addRemarkLayout=(LinearLayout)findViewById(R.id.ll_add_remark);
        settingLayout=(LinearLayout)findViewById(R.id.ll_setting);
        vipIcon=(ImageView)findViewById(R.id.iv_vip);
        nicknameLayout=(LinearLayout)findViewById(R.id.ll_nickname);
        nicknameText=(TextView)findViewById(R.id.tv_nickname);

        // showRequestInfo must run before the receiver is registered, because it assigns account
        // and progressDialog and the receiver reads both.
        showRequestInfo();

        registerActionReceiver();


    }

    /* 注册广播接收器 */
    private void registerActionReceiver()
    {
        // Only a result whose "b_to" equals this screen's account and whose "result" is exactly
        // "OK" dismisses the loading dialog and finishes; any other result leaves the dialog
        // showing.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action;
                action=intent.getAction();
                if(action==null)
                    return;
                switch (action)
                {
                    case "com.xmpp.smack.accepttobefriendsresult":
                    {
                        String b_to=intent.getStringExtra("b_to");
                        String stRsult=intent.getStringExtra("result");
                        if(account.equals(b_to)&&stRsult.equals("OK"))
                        {
                            progressDialog.cancel();
                            finish();
                        }
                    }
                }
            }
        };

        IntentFilter filters = new IntentFilter();

        filters.addAction("com.xmpp.smack.accepttobefriendsresult");

        // The registration lasts until onDestroy unregisters it, so results keep arriving while
        // the screen is in the background.
        this.registerReceiver(receiver, filters);

    }

    private void showRequestInfo()
    {

        backIcon.setOnClickListener(this);
        addButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        addRemarkLayout.setOnClickListener(this);

        progressDialog=new LoadingDialog2(this);

        account=getIntent().getStringExtra("account");

        FriendRequestDb db=new FriendRequestDb(UNewFriendsInfoActivity.this);

        // Only the first stored request from this account is used. With no stored request, the
        // source and message rows keep their layout defaults.
        List<Map> list=db.getRequestsFrom(account);

        if(list.size()!=0)
        {
            String detailStr=list.get(0).get("detail").toString();

            if(!detailStr.equals(""))
            {
                // The detail is a JSON object that Gson maps to String keys and plain Object
                // values, so each field is turned into text with toString.
                Map<String ,Object> infoMap=new Gson().fromJson(detailStr,  new TypeToken<Map<String,Object>>(){}.getType() );

                String source=infoMap.get("request_from")==null?null:infoMap.get("request_from").toString();

                String remarks=infoMap.get("request_remarks")==null?null:infoMap.get("request_remarks").toString();

                if(source != null)
                {
                    // Maps the stored request origin to a label; any unknown value gets the same
                    // label as "request_from_other".
                    switch (source)
                    {
                        case "request_from_other":
                        {
                            sourceText.setText(R.string.source_request_other);
                            break;
                        }
                        case "request_from_code":
                        {
                            sourceText.setText(R.string.source_request_from_code);
                            break;
                        }
                        case "request_from_search":
                        {
                            sourceText.setText(R.string.source_request_from_search);
                            break;
                        }
                        case "request_from_timeline":
                        {
                            sourceText.setText(R.string.source_request_from_timeline);
                            break;
                        }
                        default:
                        {
                            sourceText.setText(R.string.source_request_other);
                            break;
                        }
                    }

                    // The request message is shown only when a source is also present. An empty
                    // message is replaced by a fixed placeholder text, and a missing one leaves
                    // the view untouched.
                    if(remarks != null)
                    {
                        if(remarks .equals(""))
                            remarksText.setText("无");
                        else
                            remarksText.setText(remarks);
                    }
                }
            }
        }

        FriendAvatarLoader loader=new FriendAvatarLoader(UNewFriendsInfoActivity.this,headImage,account);
        loader.load();

        loadUserInfo(account);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears pending notifications each time the screen comes back to the foreground.
        UiTool.cancelNotifications(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters before super.onDestroy so the receiver cannot fire into a destroyed
        // activity. The field is nulled so a second call skips the unregister.
        if (receiver!=null)
        {
            unregisterReceiver(receiver);
            receiver=null;
        }
        super.onDestroy();
    }

    private void loadUserInfo(String s_account)
    {

        String url= ApiUrls.friendsInfoUrl;

        AuthHttpClient client=new AuthHttpClient();

        // The profile lookup allows up to two retries with a 4000 ms timeout.
        client.setMaxRetriesAndTimeout(2, 4000);

        RequestParams params=new RequestParams();

        params.put("userName",s_account);

        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                super.onSuccess(statusCode, headers, responseBody);

                String str=new String(responseBody);

                // The server answers a missing user with this exact plain-text message, trailing
                // space included, instead of JSON. Returning here leaves every profile view as it
                // was.
                if(str.equals("此用户不存在 "))
                    return;



                // Parsing into a raw Map turns numbers into Double, so vipLevel is read through
                // MapUtil with 0 as the default.
                Map map=new Gson().fromJson(str,Map.class);

                int  vipLevel=MapUtil.getInt(map,"vipLevel",0);

                VipBadgeUtils.setLargeVipIcon(vipIcon,String.valueOf(vipLevel));

                if(map.get("nickname")!=null)
                       UNewFriendsInfoActivity.this.nickname=map.get("nickname").toString();

                if(map.get("address")!=null)
                {
                    String address=map.get("address").toString();
                    if(address.equals(""))
                        addressText.setText("未填写");
                    else
                        addressText.setText(address);
                }

                if(map.get("name")!=null)
                {
                    String name=map.get("name").toString();
                    nameText.setText(name);
                }

                // The title shows the nickname when there is one and the account otherwise; for
                // example, nickname "" with account "bob" shows "bob".
                nicknameText.setText(nickname);
                if(nickname.equals(""))
                    remarkText.setText(account);
                else
                    remarkText.setText(nickname);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_back:
            case R.id.tv_back:
            {
                UNewFriendsInfoActivity.this.finish();
                break;
            }
            // Sends the requester's displayed name and current title with the accept request. The
            // loading dialog stays up until the receiver sees an "OK" result for this account.
            case R.id.btn_add:
            {
                Intent intent=new Intent();
                intent.putExtra("f_name",nameText.getText().toString());
                intent.putExtra("f_remarks",remarkText.getText().toString());   // 注意，此处不是用nickname
                intent.setAction("com.xmpp.smack.accepttobefriends");
                UNewFriendsInfoActivity.this.sendBroadcast(intent);
                progressDialog.show();
                break;
            }
            // Refusing waits for no result: the broadcast is sent and the screen closes
            // immediately.
            case R.id.btn_refuse:
            {
                Intent intent=new Intent();
                intent.putExtra("f_name",nameText.getText().toString());
                intent.setAction("com.xmpp.smack.refusetobefriends");
                UNewFriendsInfoActivity.this.sendBroadcast(intent);
                UNewFriendsInfoActivity.this.finish();
                break;
            }
            case R.id.ll_add_remark:
            {
                // The dialog receives the displayed name as the friend account and the current
                // title as the starting remark text.
                RemarkDialog dialog=new RemarkDialog(UNewFriendsInfoActivity.this,nameText.getText().toString(),
                        remarkText.getText().toString());
                dialog.show();
                if(dialog.getWindow()!=null)
                {
                    WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
                    // Widens the dialog's window to the full screen width.
                    params.width= UiTool.screenWidth(UNewFriendsInfoActivity.this);
                    dialog.getWindow().setAttributes(params);
                }
                break;
            }
            case R.id.ll_setting:
            {
                Intent intent=new Intent(UNewFriendsInfoActivity.this,UTimeLineSettingActivity.class)
                        .putExtra("userName",account).putExtra("isIgnore",isIgnore)
                        .putExtra("isScreen",isScreen);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Dialog for editing the remark. It posts the new remark to the server under the logged-in
     * user from shared preferences and, on success, passes it back to the owning activity through
     * updateRemark.
     */
    class RemarkDialog extends Dialog
    {
        private UNewFriendsInfoActivity owner;
        private EditText remarkEdit;
        private Button submitButton;
        private String friendAccount;
        private String userName,initialRemark;

        RemarkDialog(UNewFriendsInfoActivity owner,String account,String remark)
        {
            super(owner);
            this.owner=owner;
            friendAccount=account;
            initialRemark=remark;
        }
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_new_friend_remark);

            // The logged-in user name comes from the app's private preferences and is empty if no
            // "userName" was ever stored.
            SharedPreferences lastAccountSp= owner.getSharedPreferences("at.obvenor",Context.MODE_PRIVATE);
            userName = lastAccountSp.getString("userName", "");

            remarkEdit=(EditText)findViewById(R.id.nick_et);

            remarkEdit.setText(initialRemark);

            // Places the cursor after the prefilled remark.
            remarkEdit.setSelection(remarkEdit.getText().length());

            submitButton=(Button)findViewById(R.id.submit_bt);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Only blank input is trimmed: "   " is sent as "", while " Ann " keeps its
                    // spaces. An empty remark makes updateRemark fall back to the nickname or the
                    // account.
                    String temp=remarkEdit.getText().toString();
                    if(!temp.trim().equals(""))
                        submitRemark(temp);
                    else
                        submitRemark(temp.trim());
                    // The dialog closes right after the request starts, so the response callbacks
                    // run after dismissal and reach the screen through owner.
                    RemarkDialog.this.cancel();
                }
            });

        }

        private void submitRemark(String remark)
        {
            String url= ApiUrls.addBeizhuUrl;

            RequestParams params=new RequestParams();

            params.put("userName",userName);

            params.put("friendName",friendAccount);

            params.put("beizhu",remark);

            AuthHttpClient client=new AuthHttpClient();
            client.post(url, params, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    super.onSuccess(statusCode, headers, responseBody);
                    String str=new String(responseBody);
                    // Only an exact "OK" body updates the screen; any other reply is ignored
                    // without a message.
                    if(str.equals("OK"))
                    {
                        owner.updateRemark(remark);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);
                    Toast.makeText(owner, UNewFriendsInfoActivity.this.getString(R.string.network_error_retry), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Applies a remark the server has accepted. An empty remark hides the nickname row and shows
     * the nickname, or the account if there is none. A non-empty remark becomes the title, and the
     * nickname row appears only when a nickname exists and differs from it. A change broadcast
     * goes out only when the shown value differs from lastRemark.
     */
    private void updateRemark(String remark)
    {
        if (remark.equals(""))
        {
            nicknameLayout.setVisibility(View.INVISIBLE);

            if(!nickname.equals(""))
            {
                remarkText.setText(nickname);
                if(!nickname.equals(lastRemark))
                    sendBroadcast(IntentFactory.friendRemarksChangeIntent(account,nickname));
            }
            else
            {
                remarkText.setText(account);
                if(!account.equals(lastRemark))
                    sendBroadcast(IntentFactory.friendRemarksChangeIntent(account,account));
            }

        }
        else
        {
            remarkText.setText(remark);

            if(!nickname.equals(""))
            {
                if(!nickname.equals(remark))
                    nicknameLayout.setVisibility(View.VISIBLE);
                else
                    nicknameLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                nicknameLayout.setVisibility(View.INVISIBLE);
            }

            if(!remark.equals(lastRemark))
                sendBroadcast(IntentFactory.friendRemarksChangeIntent(account,remark));
        }
        // lastRemark keeps the raw remark, so after clearing it holds "" rather than the fallback.
        // For example, clearing twice with nickname "Ann" compares "Ann" with "" both times and
        // broadcasts twice, while setting "Bob" twice broadcasts once.
        lastRemark=remark;
    }
}
