/*
 * Entry screen for password recovery, offering recovery by email or by phone, or registration
 * instead. Each choice opens the next screen and closes this one. The isLogin flag from the
 * launching intent is passed unchanged to the email or phone screen.
 */
package at.obvenor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import at.obvenor.Ufrend.UBaseActivity;

public class ForgetpassActivity extends UBaseActivity {
    private boolean isLogin = false;

    public void onClickRegister(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    public void onClickExit(View v) {
        closeScreen();
    }

    public void closeScreen() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // Defaults to false when the caller did not set the extra.
        isLogin = getIntent().getBooleanExtra("isLogin", false);
    }

    public void onClickFindPswByEmail(View v) {
        Intent intent = new Intent(this, FindPswByEmailActivity.class);
        intent.putExtra("isLogin", isLogin);
        startActivity(intent);
        finish();
    }

    public void onClickFindPswByPhone(View v) {
        Intent intent = new Intent(this, FindPswByPhoneActivity.class);
        intent.putExtra("isLogin", isLogin);
        startActivity(intent);
        finish();
    }
}
