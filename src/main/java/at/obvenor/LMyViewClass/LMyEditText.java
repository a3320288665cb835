/*
 * An EditText subclass with no added behaviour; init is an empty hook run only from the
 * three-argument constructor.
 */
package at.obvenor.LMyViewClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Description: 自定义editText
 */
@SuppressLint("AppCompatCustomView")
public class LMyEditText extends EditText {
    public LMyEditText(Context context) {
        // Delegates to the two-argument form, so init does not run for instances created in code.
        this(context,null);
    }

    public LMyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LMyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }


    private void init(Context context, AttributeSet attrs) {

    }

}
