/*
 * Collects a name in a dialog, forcing whatever is typed to lowercase as it is entered, and passes
 * it to a SubmitListener when submit is pressed with at least six characters. onCreate wires the
 * text watcher and the button. show() widens the window. setSubmitListener is expected to be
 * called before the user can submit a valid name.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;
import at.obvenor.display.DensityUtil;

public class NameInputDialog extends Dialog {
    EditText usernameEditText;
    /**
     * 提交按钮
     */
    Button submitButton;
    /**
     * 输入框的最后一次输入
     */
    String lastText = "";
    /**
     * 上下文
     */
    Context context;
    /**
     * 监听器
     */
    private SubmitListener submitListener;

    public NameInputDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_name_layout);
        usernameEditText = findViewById(R.id.username_et);
        // Attached before the user can type, so every edit passes through the lowercasing watcher.
        usernameEditText.addTextChangedListener(new LowercaseTextWatcher());
        submitButton = findViewById(R.id.submit_bt);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                // Names of five characters or fewer only show the reminder; "abc12" is rejected
                // and "abc123" is passed on. The dialog stays open either way, and the listener
                // receives it so it can dismiss it.
                if (username.length() < 6) {
                    ToastUtil.showToast(getContext(), R.string.name_reminder, Toast.LENGTH_SHORT);
                } else {
                    submitListener.onSubmit(NameInputDialog.this, username);
                }

            }
        });
    }


    /**
     * 输入框监听器，将输入转为小写
     */
    class LowercaseTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lowercases the whole text and rewrites the field only when the typed text changed
            // case. Example: lastText is "abc" and the user types "D", so s is "abcD" and input is
            // "abcd". That is not shorter and not equal to s, so the field is replaced with
            // "abcd".
            String input = s.toString().toLowerCase();
            // A shorter result means a deletion, which can't add uppercase, so only the record is
            // updated.
            if (input.length() < lastText.length()) {
                lastText = input;
                return;
            }
            lastText = input;
            // Already lowercase means nothing to rewrite; this also ends the pass that follows the
            // rewrite below.
            if (input.equals(s.toString())) {
                return;
            }
            // Read before setText, which moves the caret.
            int selection = usernameEditText.getSelectionEnd();
            // Detached so that setText doesn't re-enter afterTextChanged while the text is being
            // replaced; it is re-attached after the caret is restored.
            usernameEditText.removeTextChangedListener(this);
            usernameEditText.setText(input);
            // Puts the caret back where it was after the text is replaced wholesale.
            usernameEditText.setSelection(Math.min(selection, usernameEditText.getText().length()));
            usernameEditText.addTextChangedListener(this);
        }
    }


    @Override
    public void show() {
        // Called first so the window's decor view exists; its side padding then becomes 20dp while
        // top and bottom padding are kept.
        super.show();
        Window dialogWindow = getWindow();

        View decorView = dialogWindow.getDecorView();
        decorView.setPadding(DensityUtil.dpToPx(context, 20), decorView.getPaddingTop(),
                DensityUtil.dpToPx(context, 20), decorView.getPaddingBottom());
        decorView.setBackground(context.getDrawable(R.color.side_bar_normal_bg));
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // 设置宽度
    }

    public void setSubmitListener(SubmitListener listener) {
        this.submitListener = listener;
    }

    /**
     * 提交键点击监听器
     */
    public interface SubmitListener {
        void onSubmit(Dialog dialog, String name);
    }
}
