/*
 * An AppCompatTextView subclass that adds a settable autoSplitEnabled flag, true by default, to
 * the standard constructors.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LMyTextView extends AppCompatTextView {

    public LMyTextView(Context context) {
        super(context);
    }

    public LMyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LMyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean autoSplitEnabled=true;
    public void setAutoSplitEnabled(boolean enable){
        this.autoSplitEnabled=enable;
    }

}
