/*
 * Shows the page named by the "url" extra in a WebView, with a title chosen from the "type" extra,
 * and lets page JavaScript open a picture in a zoomable full-screen dialog. Scripts call
 * viewBigPicture through the AndroidWebView bridge. showBigPicture posts message 2 to open the
 * dialog on the main thread and hands the download to a two-thread executor. loadPicture then
 * posts message 0 with the bitmap, which the handler puts into the scale image view. onDestroy
 * shuts the executor down.
 */
package at.obvenor.usetting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.Limagegroup.HttpHelper;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HelpActivity extends UBaseActivity {


    /**
     * Key of the type extra and the two values of it that map to string-resource titles.
     */
    private final String typeKey = "type";
    private final String userAgreementValue = "userAgreement";
    private final String helpValue = "help";
    private ImageView backButton;
    private TextView titleView;

    private WebView webView;
    private LoadingDialog2 loadingDialog;


    private String type = "";
    private String url = "";

    /**
     * Picture downloads run on these two threads; shutdownNow in onDestroy interrupts any that are
     * still running.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private Dialog dialog;
    private SubsamplingScaleImageView imageView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Extras must be read before loadUrl below and before setupListeners, which switches on
        // type.
        readIntentExtras();
        registerActionReceiver();
        webView = (WebView) findViewById(R.id.wv_help);
        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置缓存模式
        int CACHE_MODE = NetworkUtils.isNetworkConnected(HelpActivity.this) ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK;
        webView.getSettings().setCacheMode(CACHE_MODE);
        // Exposes JsBridge to page scripts as window.AndroidWebView.
        webView.addJavascriptInterface(new JsBridge(), "AndroidWebView");
        webView.loadUrl(url);

        loadingDialog = new LoadingDialog2(this);
        // The loading dialog is shown at each page start and cancelled when that page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });

        initViews();
        setupListeners();
    }

    /**
     * Runs on the main thread. what 0 carries a downloaded bitmap and what 2 opens the picture
     * dialog. Returning false lets Handler's own handleMessage run as well, which is empty here.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        Bitmap aHead = (Bitmap) msg.obj;

                        // Max zoom lets the picture reach 1.5 screen widths. For example, a 400 px
                        // wide bitmap on a 1080 px screen gives 1.5 × 1080 / 400 = 4.05.
                        float scale = 1.5f * UiTool.screenWidth(HelpActivity.this) / aHead.getWidth();
                        imageView.setMaxScale(scale);
                        imageView.setImage(ImageSource.bitmap(aHead));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
                case 2:
                    // The window is sized after show so the dialog fills the screen, and it uses
                    // the dialog_scale_right_left_anim style.
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setWindowAnimations(R.style.dialog_scale_right_left_anim);
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.height = WindowManager.LayoutParams.MATCH_PARENT;
                        window.setGravity(Gravity.CENTER);
                        window.setAttributes(params);
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Bridge methods are called from page JavaScript on a WebView thread, not the main thread.
     * This one only forwards to showBigPicture, which reaches the UI through the handler.
     */
    public class JsBridge {
        @JavascriptInterface
        public void viewBigPicture(String path) {
            showBigPicture(path);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        type = intent.getStringExtra(typeKey);
        url = intent.getStringExtra("url");
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_setting);
        dialog = new Dialog(this, R.style.dialog_style);
        // The dialog view is built once and reused for every picture, and its download progress
        // bar is kept hidden.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_big_picture, null);
        imageView = dialogView.findViewById(R.id.ssv_head);
        View pbDownload = dialogView.findViewById(R.id.pb_download);
        pbDownload.setVisibility(View.GONE);
        dialog.setContentView(dialogView);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Known type values map to string resources; any other value is shown as the title text
        // itself.
        switch (type) {
            case userAgreementValue:
                titleView.setText(R.string.string_message_user_patch);
                break;
            case helpValue:
                titleView.setText(R.string.string_Tech_Help);
                break;
            default:
                titleView.setText(type);
        }
    }


    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The dialog-open message is queued before the download starts, so the dialog appears before
     * the picture is fetched.
     */
    private void showBigPicture(String url) {
        messageHandler.sendEmptyMessage(2);
        executor.execute(() -> {
            loadPicture(url);
        });
    }

    private void loadPicture(String url) {
        // A null bitmap sends no message, so a failed fetch leaves the dialog open without a new
        // image.
        Bitmap aBitmap = HttpHelper.fetchBitmap(url, "");
        if (aBitmap != null) {
            Message aMessage = new Message();
            aMessage.obj = aBitmap;
            aMessage.what = 0;
            messageHandler.sendMessage(aMessage);
        }
    }

    private void registerActionReceiver() {

    }
}
