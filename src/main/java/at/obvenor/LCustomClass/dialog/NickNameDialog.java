/*
 * Edits a nickname of at most 10 characters in a dialog and hands the accepted text to a submit
 * listener. Two guards share the length rule: the input filter refuses insertions that would go
 * past 10, and the text watcher cuts any text that still ends up longer. The filter also drops
 * emoji input (with a toast) and lone ';' or newline input. The submit button refuses names made
 * only of spaces; otherwise it passes the text on and closes the dialog.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NickNameDialog extends Dialog {
    EditText nameEdit;
    Button submitButton;
    String initialName = "";
    String hint = "";
    Context context;

    private OnNickSubmitListener submitListener;

    private int selectionEnd;
    private String previousText;
    private boolean updating;

    public NickNameDialog(Context context, String initialName, String hint)
    {
        super(context, R.style.nick_name_dialog);

        this.initialName = initialName;
        this.context = context;
        this.hint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_nick_name);

        nameEdit = (EditText) this.findViewById(R.id.nick_et);
        nameEdit.setText(initialName);
        // setText runs before the watcher and filter are attached, so a starting name longer than
        // 10 characters stays whole. Only the caret is capped at position 10.
        if (initialName.length() > 10)
            nameEdit.setSelection(10);
        else
            nameEdit.setSelection(initialName.length());
        nameEdit.addTextChangedListener(new NickTextWatcher());
        // setFilters replaces the field's whole filter array, so this becomes the field's only
        // filter.
        InputFilter[] emojiFilters = { emojiFilter };
        nameEdit.setFilters(emojiFilters);
        if (!TextUtils.isEmpty(hint))
            nameEdit.setHint(hint);

        submitButton = (Button) this.findViewById(R.id.submit_bt);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = nameEdit.getText().toString();
                // Only the plain space counts as blank. "" and "   " are refused, but " a" is
                // accepted and passed on with its spaces intact; tabs and other whitespace count
                // as content.
                boolean emptyName = true;
                for(int i = 0; i < newName.length(); i ++)
                {
                    char ch = newName.charAt(i);
                    if (ch != ' ')
                    {
                        emptyName = false;
                        break;
                    }
                }
                if (emptyName)
                {
                    ToastUtil.showToast(getContext(), R.string.nick_name_empty, Toast.LENGTH_SHORT);
                }
                else {
                    // The listener is called without a null check, so setSubmitListener must be
                    // called before the button can be pressed.
                    submitListener.onNickSubmitted(newName);
                    dismiss();
                }
            }
        });
    }

    class NickTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // While updating is false, the caret position and the text from before each edit are
            // recorded in selectionEnd and previousText.
            if (!updating)
            {
                selectionEnd = nameEdit.getSelectionEnd();
                previousText = s.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text longer than 10 is cut to its first 10 characters, so an 11-character string
            // becomes 10. setText re-enters this watcher with the shorter text, which passes.
            if (s.length() > 10)
            {
                String text = s.toString().substring(0, 10);
                nameEdit.setText(text);
                nameEdit.setSelection(text.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }


    InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // find searches the whole inserted source, so one matching character anywhere in a
            // paste drops the entire paste.
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find())
            {
                ToastUtil.showToast(context, "不支持输入表情", Toast.LENGTH_SHORT);
                // Returning "" discards the inserted text; returning null at the end keeps it
                // unchanged.
                return "";
            }

            // Only a source equal to exactly ";" or a newline is dropped; the same characters
            // inside longer pasted text pass this check.
            if (source.equals(";") || source.equals("\n"))
                return "";

            // dstart == dend means a pure insertion. dend + end is the caret position plus the inserted end
            // index: inserting 3 characters at caret 8 gives 11 > 10, which is rejected.
            if (dstart == dend && dend+end > 10) {
                ToastUtil.showToast(context, "昵称长度应小于10个字符", Toast.LENGTH_SHORT);
                return "";
            }

            return null;
        }
    };

    /**
     * nameEdit exists only after onCreate, so this must be called once the dialog has been shown.
     * A null hint leaves the current hint in place.
     */
    public void setHintText(String hint)
    {
        if (hint != null)
            nameEdit.setHint(hint);
    }

    public void setSubmitListener(OnNickSubmitListener listener)
    {
        this.submitListener = listener;
    }

    public interface OnNickSubmitListener
    {
        void onNickSubmitted(String nickName);
    }
}
