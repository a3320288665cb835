/*
 * A dialog, not closed by outside touches, that switches between a busy state and a message with a
 * confirm button. The text views and progress bar are looked up in initViews during onCreate, so
 * showLoading and showMessage only work after the dialog has been shown once. showLoading shows
 * the spinner and detaches the button's click handler, while showMessage hides the spinner and
 * reattaches it, so the button responds only in the message state. A click goes to the
 * OnConfirmListener, which then owns dismissal.
 */
package at.obvenor.LMyViewClass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.obvenor.R;

public class LoadingDialog extends Dialog implements View.OnClickListener {

    private String title;//标题
    private String content;//显示的内容
    private String confirmText;//确认按钮文字
    private TextView contentView;//加载内容
    private TextView titleView;//标题
    private OnConfirmListener listener;//确认取消监听
    private TextView confirmButton;//确定
    private ProgressBar progressBar;

    public LoadingDialog(Context owner, String title, String content, OnConfirmListener callBackListener) {
        super(owner, R.style.DialogCustomStyle);
        this.title=title;
        this.content = content;
        this.listener = callBackListener;
    }

    public LoadingDialog(Context owner, String title, String message, OnConfirmListener callBackListener, boolean x) {
        super(owner, R.style.DialogCustomStyle);
        this.title=title;
        this.content = message;
        this.listener = callBackListener;
        // Window flags are set here, before the dialog is shown: fullscreen system UI and a
        // translucent status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_loading_details);//自定义布局
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        contentView = findViewById(R.id.content_tx);
        titleView = findViewById(R.id.title_tx);
        confirmButton = findViewById(R.id.confirmButton_add);
        progressBar=findViewById(R.id.progressBar);
        contentView.setText(content);
        // An empty or null title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        confirmButton.setText("确认");
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // With a listener the dialog stays open, and the listener gets confirm = true and must
        // dismiss it itself; without one the click just dismisses.
        if (listener != null) {
            listener.onClick(this, true);
        }else {
            dismiss();
        }
    }

    public interface OnConfirmListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    public void showLoading(String message){
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText(message);
        confirmButton.setText("");
        // Clearing the listener makes the blank button ignore taps while loading.
        confirmButton.setOnClickListener(null);
    }
    public void showMessage(String title,String message){
        progressBar.setVisibility(View.GONE);
        titleView.setText(title);
        contentView.setText(message);
        // Falls back to 确认 whenever confirmText is null.
        if (confirmText==null){
            confirmButton.setText("确认");
        }else {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(this);
    }

    public void setCallback(OnConfirmListener callback){
        this.listener=callback;
    }
}
