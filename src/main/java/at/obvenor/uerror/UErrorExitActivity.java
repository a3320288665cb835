/*
 * Shows a full-screen error page whose restart button, exit button and back key hand off to
 * MyApplication to restart or exit the app. onCreate inflates the layout, then makes the system
 * bars translucent, then wires the buttons, which need the layout to exist first. Exceptions from
 * the restart and exit calls are swallowed. getResources pins screen density and font scale so
 * this page lays out the same whatever the display and font settings are.
 */
package at.obvenor.uerror;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.MyApplication;
import at.obvenor.R;

public class UErrorExitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_exit);
        setFullscreen();//设置全屏
        bindButtons();
    }

    // 设置全屏
    private void setFullscreen() {
        // From API 21 only the navigation bar is flagged translucent, and the status bar is given
        // colour 0, which is fully transparent ARGB. Older versions lack setStatusBarColor, so
        // both bars use translucent flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            window.setAttributes(params);
            getWindow().setStatusBarColor(0);
        } else {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setAttributes(params);
        }
    }

    // 绑定点击事件
    private void bindButtons() {
        Button restartButton = findViewById(R.id.btn_restart);
        Button exitButton = findViewById(R.id.btn_exit);

        restartButton.setOnClickListener(view -> onRestartClick(view));
        exitButton.setOnClickListener(view -> onExitClick(view));
    }

    /**
     * Back does not just close this page; it exits the whole app, the same as the exit button.
     */
    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Runs on every resource lookup. A density above DENSITY_XXHIGH (480) is clamped to it, so a
     * 560 dpi device lays out as 480, and any font scale such as 1.3 is forced back to 1.0.
     * updateConfiguration is called only when one of these changed.
     */
    @Override
    public Resources getResources() {
        Resources resource = super.getResources();
        Configuration config = resource.getConfiguration();

        boolean isChanged = false;

        if (config.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            config.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
            isChanged = true;
        }

        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            isChanged = true;
        }

        if (isChanged) {
            DisplayMetrics dm = resource.getDisplayMetrics();
            resource.updateConfiguration(config, dm);
        }

        return resource;
    }

    private void onRestartClick(View view) {
        restartApp();
    }

    private void onExitClick(View view) {
        exitApp();
    }

    // 重启应用
    private void restartApp() {
        try {
            MyApplication.restart();
        } catch (Exception ignored) {
        }
    }

    // 退出应用
    private void exitApp() {
        try {
            MyApplication.exit();
        } catch (Exception ignored) {
        }
    }
}
