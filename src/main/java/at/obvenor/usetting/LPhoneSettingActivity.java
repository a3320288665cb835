/*
 * Shows the current phone number masked and opens BandPhoneActivity in change mode to replace it.
 * The number first comes from the "phone" extra. After a successful change it is reread from the
 * at.obvenor preferences, not from the result intent.
 */
package at.obvenor.usetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import at.obvenor.BandPhoneActivity;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

public class LPhoneSettingActivity extends UBaseActivity {
    /**
     * Matched in onActivityResult to recognise the return from the change screen.
     */
    private final int requestCode = 0;
    String phone = "";
    private TextView phoneNumberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_settings);


        phone = getIntent().getStringExtra("phone");

        phoneNumberView = findViewById(R.id.phone_number_tv);
        phoneNumberView.setText(ShareUrlParser.maskPhone(phone));
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickChangePhone(View view) {
        Intent intent = new Intent(this, BandPhoneActivity.class);
        intent.putExtra("type","typeChange");
        intent.putExtra("phone",phone);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for this request refreshes the number; a cancelled change keeps the old
        // one shown. A missing preference key passes an empty string to maskPhone.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            SharedPreferences preferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
            phone = preferences.getString("phone", "");
            phoneNumberView.setText(ShareUrlParser.maskPhone(phone));
        }
    }
}
