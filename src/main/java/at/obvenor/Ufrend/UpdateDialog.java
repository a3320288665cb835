/*
 * Shows an update prompt in the dialog_update layout with a title, version and description taken
 * from the constructor. onCreate sets the layout, finds the views and then fills them, so the
 * views exist before any text is assigned. Both buttons report to one ClickListener with a flag
 * telling which one was pressed.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private int layoutResId;  //布局文件
    private ClickListener listener; //点击弹窗触发事件
    private String title; //标题
    private String description; //描述
    private String version; //版本号
    private Context context;
    private ImageView closeView;
    private Button updateButton;
    private TextView descriptionView;
    private TextView versionView;
    private TextView titleView;


    /**
     * 构造方法
     * @param context   上下文对象
     * @param themeResId    主题文件
     * @param title     标题
     * @param version   版本号
     * @param description   描述
     * @param listener      监听事件
     */
    public UpdateDialog(Context context, int themeResId, String title, String version, String description, ClickListener listener) {
        super(context, themeResId);
        this.context = context;
        this.title = title;
        this.description = description;
        this.version = version;
        this.listener = listener;
        // The layout is fixed here; only the theme comes from the caller.
        this.layoutResId = R.layout.dialog_update;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        // Taps outside no longer cancel the dialog; the back key still can, since cancelable is
        // left at its default.
        setCanceledOnTouchOutside(false);
        // initViews must follow setContentView and come before bindData, or findViewById returns
        // null and setText throws.
        initViews();
        bindData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        closeView = findViewById(R.id.iv_close);
        updateButton = findViewById(R.id.btn_update);
        descriptionView = findViewById(R.id.tv_description);
        versionView = findViewById(R.id.tv_version);
        titleView = findViewById(R.id.tv_title);
    }

    private void bindData() {
        // A null string leaves the layout's own text in place.
        if (title != null) {
            titleView.setText(title);
        }
        if (version != null) {
            versionView.setText(version);
        }
        if (description != null) {
            descriptionView.setText(description);
        }
        closeView.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                if (listener != null) {
                    // The update button reports true but does not dismiss; closing is left to the
                    // listener.
                    listener.onClick(this, true);
                }
                break;
            case R.id.iv_close:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                // The close icon reports false and then always dismisses, even when no listener is
                // set.
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 点击弹窗后触发事件的接口
     */
    public interface ClickListener {
        /**
         * Run when a dialog button is clicked
         *
         * @param dialog        The dialog that was clicked
         * @param isPositiveBtn The dialog's button that be clicked is positive or negative?
         */
        void onClick(Dialog dialog, boolean isPositiveBtn);
    }
}
