/*
 * Shows a help page in a WebView under a title. The page is chosen by the int intent extra
 * COMPLAIN_NOTICE_TYPE: 0, the default, opens the infringement manual and 1 the complaints notice.
 * readNoticeType only reads the intent, while initWebView needs both the views and the URL, so it
 * runs last. A loading dialog appears when a page starts and is cancelled 700 ms after it
 * finishes. The back icon closes the screen.
 */
package at.obvenor.ucomplain;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

public class UComplainNoticeActivity extends UBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key, e.g. UComplainDetailActivity passes 1 under it.
     */
    public static final String COMPLAIN_NOTICE_TYPE = "complain_notice_type";
    private WebView wv_complain_notice;
    private String noticeUrl;
    private ImageView iv_back;
    private TextView tv_title;
    private String title;
    private LoadingDialog2 mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_u_activity_complain_notice);
        // Reads only the intent, so it may run before findViews. initWebView needs both to have
        // run.
        readNoticeType();
        findViews();
        initWebView();
    }

    private void readNoticeType() {
        int noticeType = getIntent().getIntExtra(COMPLAIN_NOTICE_TYPE, 0);
        // Any value other than 0 or 1 leaves noticeUrl and title null.
        switch (noticeType) {
            case 0:
                noticeUrl = "https://www.manual.example/productManual/Infringement.html";
                title = getResources().getString(R.string.complain_manual);
                break;
            case 1:
                noticeUrl = "https://www.manual.example/productManual/complaints.html";
                title = getResources().getString(R.string.complain_notice_title);
                break;
        }
    }

    private void initWebView() {
        iv_back.setOnClickListener(this);
        tv_title.setText(title);
        wv_complain_notice.loadUrl(noticeUrl);
        // The client shows the dialog at each page start and hides it after each finish.
        wv_complain_notice.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The wait runs on a new thread, so hideLoading is called off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // 700 ms delay before the dialog is hidden.
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        hideLoading();
                    }
                }.start();
            }
        });
    }

    private void showLoading() {
        // Created on the first page start and reused for later loads.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog2(this);
        }
        mLoadingDialog.show();
    }

    private void hideLoading() {
        // Called from the worker thread that onPageFinished starts.
        mLoadingDialog.cancel();
    }

    private void findViews() {
        wv_complain_notice = findViewById(R.id.wv_complain_notice);
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

}
