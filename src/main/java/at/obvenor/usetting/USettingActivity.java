/*
 * A settings menu that sends taps to the account, feedback, wallet, security, about, general and
 * notice screens. onCreate reads the saved user name and password first, because findViews puts
 * the user name into the account label. setListeners then attaches this activity to each row, and
 * the version code and name are read from the package manager. The account row opens
 * UAccountSettingActivity for a result only when a user name is saved. onActivityResult rereads
 * the name and closes this screen if it is now empty or "anyone".
 */
package at.obvenor.usetting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.AboutAtimespaceActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.lpay.LMyWalletActivity;

import java.util.Objects;

public class USettingActivity extends UBaseActivity implements View.OnClickListener {

    private ImageView backButton; //返回
    private LinearLayout walletLayout; //钱包
    private LinearLayout accountLayout; //账号设置
    private LinearLayout feedbackLayout; //意见反馈
    private LinearLayout commendLayout;//给我们好评
    private LinearLayout aboutLayout; //关于时空印

    private LinearLayout securityLayout; // 账户与安全
    private SharedPreferences prefs;
    public String userName = "";
    public String password = "";
    private TextView accountText,backText;

    private LinearLayout universalLayout, messageLayout;

    /**
     * Looks up this app's own package info and returns its versionCode, or 0 when the lookup
     * throws. Both values are printed to standard output.
     */
    public static int getVersionCode(Context ctx) { //获取版本号
        //包管理者对象
        PackageManager pm = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;//获取版本名称
            int versionCode = packageInfo.versionCode;//获取版本号；
            System.out.println(versionCode + " " + versionName);
            return versionCode;//返回版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //获取版本名称
    public static String getVersionName(Context ctx) { //获取版本名
        //包管理者对象
        PackageManager pm = ctx.getPackageManager();
        // The same lookup as getVersionCode, but it returns the version name; on failure it
        // returns "时空印V1.0", the same value the field below starts with.
        String packageName = ctx.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;//获取版本名称
            System.out.println(versionName + " " + versionName);
            return versionName;//返回版本名称
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "时空印V1.0";
    }

    /**
     * Overwritten in onCreate with the package manager's values; these initial values match the
     * fallbacks of the two lookups above.
     */
    int versionCode = 0; //version code
    String versionName = "时空印V1.0"; //version name
    String userId = "";
    String json = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usetting_activity);

        //读取账号信息
        readAccount();
        //初始化控件
        findViews();
        //设置监听
        setListeners();
        //获取版本号
        versionCode = getVersionCode(getApplicationContext());
        //获取版本名
        versionName = getVersionName(getApplicationContext());
    }


    /**
     * Must run before findViews, which shows userName. It also keeps prefs in the field for
     * onActivityResult.
     */
    private void readAccount() {
        prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        userName = prefs.getString("userName", "");
        password = prefs.getString("passWord", "");
    }



    private void setListeners() { //设置监听
        walletLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        commendLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        universalLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The quit row has no field, so it is looked up here and given the listener directly.
        findViewById(R.id.ll_quit).setOnClickListener(this);
    }



    private void findViews() {
        walletLayout = findViewById(R.id.my_wallet_line);
        accountLayout = findViewById(R.id.ll_account);
        feedbackLayout = findViewById(R.id.ll_feedback);
        commendLayout = findViewById(R.id.ll_give_us_commend);
        aboutLayout = findViewById(R.id.about_atimespace_line);
        universalLayout = findViewById(R.id.universal_line);
        messageLayout = findViewById(R.id.message_notice_line);
        securityLayout = findViewById(R.id.account_security_line);
        backButton = findViewById(R.id.iv_back);
        accountText = findViewById(R.id.userAccount);
        backText = findViewById(R.id.tv_back);

        // Set once here; a name changed on the account screen is not shown again in this label.
        accountText.setText(userName);
    }




    @Override
    public void onClick(View view) { //设置监听
        // A switch needs the R.id values to be compile-time constants for its case labels.
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back: //退出
                finish();
                break;
            case R.id.ll_account: {

                // An empty name means no saved account, so a login_register_first toast appears
                // instead of the account screen.
                if (!Objects.equals(userName, "")) {
                    Intent intent = new Intent(USettingActivity.this, UAccountSettingActivity.class);
                    // Request code 9 is the one onActivityResult checks.
                    startActivityForResult(intent,9);

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.login_register_first), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.ll_feedback: { //意见反馈
                Intent intent = new Intent(USettingActivity.this, UFeedBackActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.ll_give_us_commend:
                // Shows only a toast; no screen opens.
                Toast.makeText(getApplicationContext(), getString(R.string.your_commend_matter_to_us), Toast.LENGTH_SHORT).show();
                break;

            case R.id.account_security_line:
                startActivity(new Intent(USettingActivity.this,AccountSecurityActivity.class));
                break;
            case R.id.my_wallet_line:
                startActivity(new Intent(USettingActivity.this,LMyWalletActivity.class));
                break;
            case R.id.about_atimespace_line:
                startActivity(new Intent(USettingActivity.this,AboutAtimespaceActivity.class));
                break;

            case R.id.universal_line:
                startActivity(new Intent(USettingActivity.this,UniversalActivity.class));
                break;

            case R.id.message_notice_line:
                startActivity(new Intent(USettingActivity.this,MessageNoticeActivity.class));
                break;
            case R.id.ll_quit: //退出

                // ACTION_MAIN with CATEGORY_HOME opens the device home screen. finish() comes
                // first, but startActivity still works because the activity is only finishing, not
                // destroyed yet.
                Intent home = new Intent();
                home.setAction(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                finish();
                startActivity(home);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored, so every return from request 9 rereads prefs. For example, if the
        // account screen left userName as "", this screen finishes too.
        if(requestCode ==9){
            userName = prefs.getString("userName", "");
            if(userName.equals("") || userName.equals("anyone"))
             finish();
        }

    }


}
