/*
 * Shows camera settings and writes each change straight to shared preferences. onCreate binds the
 * views, then initSettings loads the stored values into the switches and the two ratio check boxes
 * before attaching listeners, so loading the values fires no listener. The two ratio boxes act as
 * a radio pair kept in step by ratioType: checking one sets ratioType, reports it and clears the
 * other box, and unchecking the selected box is undone. Location changes are also reported to an
 * optional listener.
 */
package at.obvenor.LCustomClass.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import at.obvenor.R;
import at.obvenor.util.ImageUtils;

/**
 * Settings backed by the "at.obvenor" preferences: auto upload (default on), location (default
 * off) and photo ratio ("16:9" or "1:1", default "16:9").
 */
public class SettingsDialog extends Dialog {
    Switch autoUploadSwitch;
    Switch locationSwitch;
    LinearLayout ratioLine;
    LinearLayout ratio169Line;
    CheckBox ratio169Check;
    LinearLayout ratio11Line;
    CheckBox ratio11Check;
    View ratioDivider;

    private int ratioType = 0;      // 0:16:9  1:1:1
    private LocationToggleListener locationListener;
    private RatioListener ratioListener;
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    SharedPreferences prefs;


    public SettingsDialog(Context context, int ratioType)
    {
        // The constructor's ratioType matters for the -1 check in bindViews. initSettings
        // overwrites it whenever the stored ratio is "16:9" or "1:1".
        super(context, R.style.settings_dialog);

        this.ratioType = ratioType;

        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_camera_settings);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the width is stretched to the screen; the height stays as the theme and layout set
        // it.
        params.width = ImageUtils.getScreenWidth(getContext());
        getWindow().setAttributes(params);

        bindViews();

        initSettings();
    }

    private void initSettings()
    {
        prefs = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);

        boolean autoUpload = prefs.getBoolean("isAutoUpload", true);
        autoUploadSwitch.setChecked(autoUpload);
        autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isAutoUpload", b);
                editor.apply();
            }
        });

        boolean isLocationChecked = prefs.getBoolean("isLocation", false);
        locationSwitch.setChecked(isLocationChecked);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isLocation", b);
                editor.apply();
                // The preference is written before the listener runs, so the listener can read the
                // new value from preferences.
                if (locationListener != null)
                    locationListener.onLocationToggled(b);
            }
        });

        String ratio = prefs.getString("photoRatio", "16:9");
        // A stored value other than the two known ratios checks neither box and leaves ratioType
        // as the constructor set it.
        if (ratio.equals("16:9"))
        {
            ratio169Check.setChecked(true);
            ratioType = 0;
        }
        else if (ratio.equals("1:1"))
        {
            ratio11Check.setChecked(true);
            ratioType = 1;
        }

        ratio169Line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the box as a direct tap would, so a tap anywhere on the row
                // goes through the same listener.
                ratio169Check.performClick();
            }
        });
        ratio169Check.setOnCheckedChangeListener(new Ratio169Listener());

        ratio11Line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratio11Check.performClick();
            }
        });
        ratio11Check.setOnCheckedChangeListener(new RatioOneToOneListener());
    }

    private void bindViews()
    {
        autoUploadSwitch = (Switch) this.findViewById(R.id.st_auto_upload);
        locationSwitch = (Switch) this.findViewById(R.id.st_location);
        ratioLine = (LinearLayout) this.findViewById(R.id.ratio_line);
        ratioDivider = this.findViewById(R.id.view_divider);
        ratio169Line = (LinearLayout) this.findViewById(R.id.ratio169_line);
        ratio169Check = (CheckBox) this.findViewById(R.id.ratio169_cb);
        ratio11Line = (LinearLayout) this.findViewById(R.id.ratio11_line);
        ratio11Check = (CheckBox) this.findViewById(R.id.ratio11_cb);

        // ratioType still holds the constructor value here because bindViews runs before
        // initSettings. A value of -1 hides the ratio row and its divider.
        if (ratioType == -1) {
            ratioLine.setVisibility(View.GONE);
            ratioDivider.setVisibility(View.GONE);
        }
    }

    public void setLocationListener(LocationToggleListener listener)
    {
        this.locationListener = listener;
    }

    public void setRatioListener(RatioListener listener)
    {
        this.ratioListener = listener;
    }

    class RatioOneToOneListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * Tapping the box that is already selected unchecks it, and the ratioType check ticks it
         * again. That setChecked call re-enters with b true, takes the same branch and changes
         * nothing further.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // 不允许选择已选项
            if (ratioType == 1)
                compoundButton.setChecked(true);
            else
            {
                // When 1:1 becomes selected, ratioListener gets the new type before the preference
                // is saved, and the preference is saved only when a listener is set. Clearing the
                // 16:9 box afterwards re-enters Ratio169Listener with ratioType already 1 and b
                // false, so it does nothing.
                if (b) {
                    ratioType = 1;
                    if (ratioListener != null) {
                        ratioListener.onRatioChanged(SettingsDialog.this, ratioType);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("photoRatio", "1:1");
                        editor.apply();
                    }
                    ratio169Check.setChecked(false);
                }
            }
        }
    }

    class Ratio169Listener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // 不允许选择已选项
            if (ratioType == 0)
                compoundButton.setChecked(true);
            else {
                // This mirrors the 1:1 case. Clearing the 1:1 box afterwards re-enters
                // RatioOneToOneListener with ratioType already 0 and b false, so nothing more
                // happens.
                if (b) {
                    ratioType = 0;
                    if (ratioListener != null) {
                        ratioListener.onRatioChanged(SettingsDialog.this, ratioType);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("photoRatio", "16:9");
                        editor.apply();
                    }

                    ratio11Check.setChecked(false);
                }
            }
        }
    }

    public interface LocationToggleListener
    {
        void onLocationToggled(boolean isLocation);
    }

    public interface RatioListener
    {
        /**
         * dlg is this dialog; ratioType is 0 for 16:9 and 1 for 1:1.
         */
        void onRatioChanged(Dialog dlg, int ratioType);
    }
}
