/*
 * Shows a message with confirm and cancel buttons on a layout and theme chosen by the caller, plus
 * an optional subtitle. Optional texts such as the subtitle and the button labels are stored by
 * setters and copied into the views only once, in initViews during onCreate, so they must be set
 * before the first show. Both buttons report to one OnDialogClickListener, with a boolean telling
 * which was pressed.
 */
package at.obvenor.LMyViewClass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.yalantis.ucrop.R;

/**
 * A confirm/cancel dialog on a caller-supplied layout. The layout must hold the content, title,
 * confirmButton_add, cancel_bt and sub_content ids. content resolves through the imported
 * com.yalantis.ucrop R, the others through at.obvenor.R.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

    private int layoutId;
    private Context ownerContext;//所属context
    private String message;//显示的message
    TextView subContentView;
    private String subContent;//副标题文本，默认隐藏
    private OnDialogClickListener listener;//确认取消监听
    private String titleText;//标题文字
    private String confirmText;//确认按钮文字
    private String cancelText;//取消按钮文字
    private TextView contentView;//显示的内容
    private TextView titleView;//标题
    private TextView confirmButton;//确定
    private TextView cancelButton;//取消

    public MessageDialog(Context owner, int themeID, String message, OnDialogClickListener callBackListener, int layoutId) {
        super(owner, themeID);
        ownerContext = owner;
        this.message = message;
        listener = callBackListener;
        this.layoutId = layoutId;
    }

    /**
     * Returns this so calls can chain before show; a null or empty label keeps the layout's own
     * text.
     */
    public MessageDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public MessageDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);//自定义布局
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void initViews() {
        contentView = findViewById(R.id.content);
        titleView = findViewById(at.obvenor.R.id.title);
        confirmButton = findViewById(at.obvenor.R.id.confirmButton_add);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(at.obvenor.R.id.cancel_bt);
        cancelButton.setOnClickListener(this);
        subContentView=findViewById(at.obvenor.R.id.sub_content);
        // The subtitle view keeps the visibility the layout declares unless a non-empty subtitle
        // was set; a subtitle of beta is shown as (beta).
        if (!TextUtils.isEmpty(subContent)){
            subContentView.setText("("+subContent+")");
            subContentView.setVisibility(View.VISIBLE);
        }
        contentView.setText(message);
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }

    }

    @Override
    public void onClick(View v) {
        // Confirm reports true and leaves the dialog open for the listener to close. Cancel
        // reports false and then dismisses, with or without a listener. Clicks from other ids are
        // ignored.
        switch (v.getId()){
            case at.obvenor.R.id.confirmButton_add:
                if (listener != null){
                    listener.onClick(this,true);
                }
                break;
            case at.obvenor.R.id.cancel_bt:
                if (listener != null){
                    listener.onClick(this,false);
                }
                this.dismiss();
                break;
        }
    }

    /**
     * Resolves the resource at once through the dialog's context; after the first show this has no
     * visible effect, because initViews does not run again.
     */
    public void setSubContent(int subContentId) {
        this.subContent=getContext().getString(subContentId);
    }

    public interface OnDialogClickListener{
        void onClick(Dialog dialog, boolean confirm);
    }

}
