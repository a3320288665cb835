/*
 * Shows one of several fixed help pages, or a URL supplied by the caller, in a WebView under a
 * title bar. onCreate resolves the title and URL from the Intent, binds views, then loads the
 * page. The WebViewClient shows a loading dialog when a page starts. When the page finishes, it
 * hands a task to a single background thread that waits 700 ms before hiding the dialog. onDestroy
 * stops that thread.
 */
package at.obvenor.Ufrend;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UWebActivity extends UBaseActivity implements View.OnClickListener {
    private ImageView backIcon;
    private WebView webView;
    private String title;
    private String url;
    private LoadingDialog2 loadingDialog;
    private TextView titleText;
    /**
     * One worker thread runs the hide tasks in order, so several finished pages queue their 700 ms
     * waits one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable hideDialogTask = () -> waitAndHideDialog();

    private void waitAndHideDialog(){
        try {
            // An interrupt, such as one from shutdownNow, ends the wait early; the dialog is still
            // hidden afterwards.
            Thread.sleep(700);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.hideLoadingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_web);
        // The title and URL must be resolved and the views found before loadPage uses them.
        this.resolveUrl();
        findViews();
        loadPage();
    }

    private void findViews(){
        backIcon = (ImageView) findViewById(R.id.iv_back);
        webView = (WebView) findViewById(R.id.wv_common);
        titleText = (TextView) findViewById(R.id.tv_title);
    }

    private void loadPage(){
        titleText.setText(title);
        backIcon.setOnClickListener(this);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                   // Every page start reuses the same dialog, creating it on first use.
                   showDialog();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // After the executor has shut down, execute throws RejectedExecutionException,
                    // which is ignored here.
                    executor.execute(hideDialogTask);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** 将dialog取消 */
    private void hideLoadingDialog(){
        loadingDialog.cancel();
    }

    private void showDialog(){
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog2(this, "");
        }
        loadingDialog.show();
    }

    @Override
    protected void onDestroy() {
        if(executor != null){
            // shutdownNow interrupts a running wait and drops any queued hide tasks.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    private void resolveUrl(){
        // Codes 1 to 5 map to fixed help pages with localized titles. Any other value, including
        // the -1 default, uses the webUrl extra and leaves the title null.
        int webCode = getIntent().getIntExtra("webCode", -1);
        switch (webCode){
            case 1:
                title = getString(R.string.str_bidding_problem);
                url = "https://www.app-site.example/productManual/bidding.html";
                break;
            case 2:
                title = getString(R.string.str_member_benefits);
                url = "https://www.app-site.example/productManual/memberBenefits.html";
                break;
            case 3:
                title = getString(R.string.str_double_help);
                url = "https://www.app-site.example/productManual/double.html";
                break;
            case 4:
                title = getString(R.string.str_aimg_cloud_security);
                url = "https://www.app-site.example/productManual/cloud.html";
                break;
            case 5:
                title = getString(R.string.str_capacity_expansion);
                url = "https://www.app-site.example/productManual/capacityExpansion.html";
                break;
            default:
                url = getIntent().getStringExtra("webUrl");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.iv_back){
            this.finish();
        }
    }
}
