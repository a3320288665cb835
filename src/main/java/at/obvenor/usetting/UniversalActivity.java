package at.obvenor.usetting;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.LMyViewClass.CustomToast;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * General settings: auto-upload, time zone, location and keeping source videos, all stored in the
 * "at.obvenor" prefs.
 */
public class UniversalActivity extends UBaseActivity {

    private Switch autoUploadSwitch;  // 自动上传

    private TextView timeZoneText, saveSrcText; //时区&保存源视频说明
    private Spinner timeZoneSpinner; //时区选择

    private ArrayAdapter<String> spinnerAdapter; //适配器

    SharedPreferences prefs;

    private List<String> timeZones = new ArrayList<>(); //时区列表

    private Switch locationSwitch, saveSrcSwitch; // 位置信息,保存分段话的源视频,

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_activity);

        // Order matters here. findViews finds the views and opens prefs, and initSettingViews
        // sets the label to UTC+8. showSettings then overwrites that label with the
        // saved zone, so it ends up empty if no zone was ever saved.
        findViews();
        initSettingViews();
        //读取已保存的设置
        showSettings();

    }



    private void showSettings() {
        //获取值
        timeZoneText.setText(prefs.getString("timeZone", ""));
        locationSwitch.setChecked(prefs.getBoolean("isLocation", false));
        // When nothing has been saved yet, auto-upload and keep-source default to on and location
        // defaults to off.
        autoUploadSwitch.setChecked(prefs.getBoolean("isAutoUpload", true));
        saveSrcSwitch.setChecked(prefs.getBoolean("isSaveSrc",true));
        // Attached after setChecked, so restoring the saved value neither writes it back nor shows
        // a toast. The location listener is already attached, so a saved true runs the permission
        // check again on open.
        saveSrcSwitch.setOnCheckedChangeListener(this::onSaveSrcChanged);
    }

    /**
     * Saves immediately, unlike auto-upload and the time zone, which are saved when going back or
     * when the screen pauses.
     */
    private void onSaveSrcChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSaveSrc", isChecked);
        editor.apply();
        CustomToast customToast = new CustomToast(this);
        if(isChecked) {
            saveSrcText.setText(R.string.save_source_altogether);
            customToast.showTextCentered(R.string.save_source_altogether_detail, Toast.LENGTH_SHORT);
        }
        else {
            saveSrcText.setText(R.string.save_source);
            customToast.showTextCentered(R.string.save_source_detail, Toast.LENGTH_SHORT);
        }
    }

    private void findViews() {
        //初始化控件
        timeZoneText = findViewById(R.id.tv_time_zone);
        timeZoneSpinner = findViewById(R.id.sp_time_zone);
        locationSwitch = findViewById(R.id.st_location);
        autoUploadSwitch = findViewById(R.id.st_auto_upload);
        saveSrcText = findViewById(R.id.save_src_tv);
        saveSrcSwitch = findViewById(R.id.save_src_st);
        prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        //设置监听
        locationSwitch.setOnCheckedChangeListener(new LocationCheckListener());
    }



    private void initSettingViews() {
        timeZoneSpinner.setSelection(0, true);
        String timeZoneLabel = timeZoneSpinner.toString();
        //获取时区
        if (timeZoneLabel == "" || timeZoneLabel == null) {
            timeZoneLabel = "东八区";
        }
        //设置时区
        timeZoneText.setText(timeZoneLabel);
        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean laidOut;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its first item once it is laid out, and returning on that first
                // report keeps the restored label. A later pick of "UTC" updates the label.
                if (!laidOut) {
                    laidOut = true;
                    if (position == 0) return;
                }
                String selectedZone = (String) timeZoneSpinner.getSelectedItem();
                if (selectedZone == "" || selectedZone == null) {
                    selectedZone = "UTC+8";
                }
                timeZoneText.setText(selectedZone);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The list index is the spinner position. Index 8 is "UTC+8", the default label, and index
        // 12 is 东西十二区, which sits between UTC+11 and UTC-11.
        timeZones = new ArrayList<>();
        timeZones.add("UTC");
        timeZones.add("UTC+1");
        timeZones.add("UTC+2");
        timeZones.add("UTC+3");
        timeZones.add("UTC+4");
        timeZones.add("UTC+5");
        timeZones.add("UTC+6");
        timeZones.add("UTC+7");
        timeZones.add("UTC+8");
        timeZones.add("UTC+9");
        timeZones.add("UTC+10");
        timeZones.add("UTC+11");
        timeZones.add("东西十二区");
        timeZones.add("UTC-11");
        timeZones.add("UTC-10");
        timeZones.add("UTC-9");
        timeZones.add("UTC-8");
        timeZones.add("UTC-7");
        timeZones.add("UTC-6");
        timeZones.add("UTC-5");
        timeZones.add("UTC-4");
        timeZones.add("UTC-3");
        timeZones.add("UTC-2");
        timeZones.add("UTC-1");
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeZones);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(spinnerAdapter);
        timeZoneText.setText(timeZones.get(8));
    }


    /**
     * Saves only auto-upload and the label text, on a back action and when the screen pauses.
     */
    private void saveSettings() { //保存设置
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAutoUpload", autoUploadSwitch.isChecked());
        editor.putString("timeZone", timeZoneText.getText().toString());
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        saveSettings();
        super.onPause();
    }

    /**
     * Has the View-argument signature that Android's android:onClick attribute calls.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }


    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Asks for both location permissions together, with request code 100, as soon as either one is
     * missing.
     */
    private void requestLocationPermission() { //请求权限
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { //回调
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial turns the switch off, and LocationCheckListener then stores false. An empty
        // result array (the request was dismissed) turns it off too.
        boolean flag = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            }
        }
        this.locationSwitch.setChecked(flag);
    }

    /**
     * Stores the choice at once, and asks for permission only when the switch is turned on.
     * Turning it off only stores false.
     */
    class LocationCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isLocation", isChecked);
            editor.apply();
            if (isChecked) {
                requestLocationPermission();
            }
        }
    }
}
