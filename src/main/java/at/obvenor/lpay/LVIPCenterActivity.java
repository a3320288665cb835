package at.obvenor.lpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.R;
import at.obvenor.lpay.capability.LCloudCapActivity;
import at.obvenor.lpay.vipfragment.LPrimaryFragment;

/**
 * VIP centre, opened from the home side menu. It shows the rights of the user's level in an
 * LPrimaryFragment and offers to buy, extend or upgrade VIP in LVIPPayActivity. At level 3 the
 * fragment also has a storage tab; while that tab is selected the button opens the storage page.
 */
public class LVIPCenterActivity extends LBasePayActivity {

    private int vipLevel;
    private boolean privilegeTabSelected = true;
    private Button mainButton;
    private Button upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        findViewById(R.id.vipcenter_back_tv).setOnClickListener(v -> finish());
        mainButton = findViewById(R.id.vipcenter_main_btn);
        upgradeButton = findViewById(R.id.vipcenter_upgrade_btn);
        mainButton.setOnClickListener(this::onClickMain);
        upgradeButton.setOnClickListener(v -> openPay("typeLevelUp", vipLevel + 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The level comes from the server through UHomeActivity and may change after a purchase.
        int level = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        if (level != vipLevel || getSupportFragmentManager().findFragmentById(R.id.vipcenter_content_fl) == null) {
            vipLevel = level;
            privilegeTabSelected = true;
            LPrimaryFragment fragment = new LPrimaryFragment();
            fragment.setVipLevel(vipLevel);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vipcenter_content_fl, fragment)
                    .commitAllowingStateLoss();
        }
        updateButtons();
    }

    /**
     * Called by LPrimaryFragment when its privilege tab (true) or storage tab (false) is chosen.
     */
    public void setPrivilegeTabSelected(boolean selected) {
        privilegeTabSelected = selected;
        updateButtons();
    }

    private void updateButtons() {
        if (!privilegeTabSelected) {
            mainButton.setText(R.string.vipcenter_extend_storage);
            upgradeButton.setVisibility(View.GONE);
        } else if (vipLevel <= 0) {
            mainButton.setText(R.string.vipcenter_purchase);
            upgradeButton.setVisibility(View.GONE);
        } else {
            mainButton.setText(R.string.vipcenter_extend_time);
            upgradeButton.setVisibility(vipLevel < 3 ? View.VISIBLE : View.GONE);
        }
    }

    private void onClickMain(View view) {
        if (!privilegeTabSelected) {
            startActivity(new Intent(this, LCloudCapActivity.class));
        } else if (vipLevel <= 0) {
            openPay("typePurchase", 0);
        } else {
            openPay("extendTime", 0);
        }
    }

    private void openPay(String payType, int upLevel) {
        Intent intent = new Intent(this, LVIPPayActivity.class);
        intent.putExtra("payType", payType);
        intent.putExtra("vipLevel", vipLevel);
        intent.putExtra("vipUpLevel", upLevel);
        startActivity(intent);
    }
}
