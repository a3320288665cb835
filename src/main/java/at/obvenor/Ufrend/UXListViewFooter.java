/*
 * Footer for UXListView that wraps an inflated layout. Its content view's bottom margin serves as
 * the pull distance, and its height switches it between shown and hidden. UXListView calls
 * setBottomMargin during a pull, setState with 0, 1 or 2 as the pull crosses its threshold or
 * loading starts, and hide or show when load-more is turned off or on.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.obvenor.R;

public class UXListViewFooter extends LinearLayout {
    private Context context;
    private View contentView;
    private View progressBar;
    private TextView hintView;

    public UXListViewFooter(Context context) {
        super(context);
        init(context);
    }

    public UXListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * State 1 collapses the content to zero height, and 2 makes the progress bar invisible. Any
     * other value makes the hint invisible, collapses the content and removes the progress bar
     * from the layout.
     */
    public void setState(int state) {
        hintView.setVisibility(View.GONE);
        if (state == 1) {
            hide();
        } else if (state == 2) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            hintView.setVisibility(View.INVISIBLE);
            try {
                hide();
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBottomMargin(int height) {
        // Negative values are ignored, so the margin never goes below 0; 0 itself is applied.
        if (height < 0) return;
        // The cast expects the content view's parent in the layout to be a LinearLayout.
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        return lp.bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }

    private void init(Context context) {
        this.context = context;
        // Inflated without a parent, so its layout parameters are set after adding it: full width,
        // content height.
        LinearLayout mfooterView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.u_xlistview_footer, null);
        addView(mfooterView);
        mfooterView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentView = mfooterView.findViewById(R.id.xlistview_footer_content);
        progressBar = mfooterView.findViewById(R.id.xlistview_footer_progressbar);
        hintView = mfooterView.findViewById(R.id.xlistview_footer_hint_textview);
    }
}
