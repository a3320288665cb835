/*
 * Lets the user toggle two timeline settings for one friend, ignore and screen, and open a
 * complaint about that friend. onCreate reads the user's own account from preferences, and the
 * friend's name and both initial states from the Intent. The switches are set before their
 * listeners are attached, so the initial state sends no request. Each toggle posts to the add or
 * remove endpoint with a type code behind a loading dialog. On an OK reply, the new value is
 * copied into static flags on two friend info screens.
 */
package at.obvenor.Ufrend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.R;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.ucomplain.UComplainActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class UTimeLineSettingActivity extends UBaseActivity implements View.OnClickListener{
    private ImageView backIcon;
    private Switch screenSwitch;
    private Switch ignoreSwitch;
    private String myName;
    private String userName;
    private RelativeLayout complainLayout;
    private boolean isIgnore;
    private boolean isScreen;
    private LoadingDialog2 loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_time_line);
        SharedPreferences sharedPreferences = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        myName = sharedPreferences.getString("userName", "");
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        isIgnore = intent.getBooleanExtra("isIgnore", false);
        isScreen = intent.getBooleanExtra("isScreen", false);

        findViews();
        initSwitches();
    }



    private void initSwitches() {
        backIcon.setOnClickListener(this);
        screenSwitch.setChecked(isScreen);
        ignoreSwitch.setChecked(isIgnore);
        complainLayout.setOnClickListener(this);
        ignoreSwitch.setOnCheckedChangeListener(this::onIgnoreChanged);
        screenSwitch.setOnCheckedChangeListener(this::onScreenChanged);
    }

    private void onIgnoreChanged(CompoundButton compoundButton, boolean isChecked){
        // No request is sent when either account is missing or empty; the switch still stays
        // flipped on screen.
        if(userName != null && !userName.equals("") && !myName.equals("")){
            updateSetting(myName, userName,0, isChecked);
        }
    }

    private void onScreenChanged(CompoundButton compoundButton, boolean isChecked){
        if(userName != null && !userName.equals("") && !myName.equals("")){
           updateSetting(myName, userName,1 , isChecked);
        }
    }

    /**
     * type selects the setting (0 ignore, 1 screen) and isChecked selects the endpoint: checked
     * adds, unchecked removes. For example, turning screen off posts type 1 to the remove URL.
     */
    private void updateSetting(String userName, String friendName, int type, boolean isChecked){
        // The dialog is shown before the request and hidden on success or failure alike.
        this.showLoadingDialog();
        AuthHttpClient httpClient = new AuthHttpClient();
        String url;
        if(isChecked){
            url = ApiUrls.addScreenUrl;
        }else{
            url = ApiUrls.delScreenUrl;
        }
        RequestParams param = new RequestParams();

        httpClient.setTimeout(2, 4000);
        param.put("userName", userName);
        param.put("friendName", friendName);
        param.put("type", type + "");

        httpClient.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // Only a body that is exactly OK counts as applied; any other body just hides the
                // dialog, leaving the switch in its new position.
                if(new String(responseBody).equals("OK")){
                    if(type == 0){
                        // These static fields carry the new value back to the two friend info
                        // screens.
                        UFriendInfoActivity.isIgnore = isChecked;
                        UNewFriendsInfoActivity.isIgnore = isChecked;
                    }else{
                        UFriendInfoActivity.isScreen = isChecked;
                        UNewFriendsInfoActivity.isScreen = isChecked;
                    }
                    UTimeLineSettingActivity.this.hideLoadingDialog();
                }else{
                    UTimeLineSettingActivity.this.hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                UTimeLineSettingActivity.this.hideLoadingDialog();
                // A failure leaves the switch as toggled and shows a no-connection toast.
                ToastUtil.showToast(getApplicationContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT);
            }
        });
    }

    private void hideLoadingDialog() {
        if(loadingDialog != null){
            loadingDialog.cancel(); // 将dialog取消
        }
    }

    private void showLoadingDialog(){
        // One dialog is created lazily and reused; touches outside it cannot dismiss it while a
        // request is running.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog2(this, "正在修改");
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }


    private void findViews() {
        backIcon = (ImageView)findViewById(R.id.iv_back);
        screenSwitch = (Switch)findViewById(R.id.st_screen);
        ignoreSwitch = (Switch)findViewById(R.id.st_ignore);
        complainLayout = (RelativeLayout) findViewById(R.id.rl_complain);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.rl_complain:
                Intent intent = new Intent(this, UComplainActivity.class);
                // The complaint screen receives type 0 and the friend's name as respondent.
                intent.putExtra("type", 0);
                intent.putExtra("respondent", userName);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
