package at.obvenor.LCustomClass;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import at.obvenor.R;

/**
 * Rejects inserts of two or more characters that contain emoji. It restores the earlier text and
 * puts the cursor at the end.
 */
public class TitleEmojiWatcher implements TextWatcher {
	private String previousText = null;
	private int cursorPosition;
	private boolean skipChange = false;
	private Context context;
	private EditText editText;

	public TitleEmojiWatcher(Context context, EditText editText) {
		this.context = context;
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (!skipChange) {
			cursorPosition = editText.getSelectionEnd();
			previousText = s.toString();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			if (!skipChange) {

				// Only multi-character inserts are checked. They are read from the start of the
				// inserted region. Any exception, such as an out-of-range subsequence, is
				// swallowed.
				if (count >= 2)
				{
					CharSequence input = s.subSequence(start,
							start + count);
					if (GlideLoader.containsEmoji(input.toString())) {
						// restore the previous text; the next change event comes from this setText
						skipChange = true;
						Toast.makeText(context, "标题不支持输入表情符号", Toast.LENGTH_SHORT)
								.show();
						editText.setText(previousText);
						CharSequence text = editText.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
					}
				}
			} else {
				skipChange = false;
			}
		} catch (Exception e) {

		}
		
		// Fires whenever the text is exactly 10 characters long, including after a restore.
		if(s.length() == 10){
			ToastUtil.showToast(context, R.string.over_limit, Toast.LENGTH_SHORT);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
