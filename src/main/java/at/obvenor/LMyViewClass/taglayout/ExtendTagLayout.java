/*
 * onMeasure runs the wrapping to find the height and stores the line count. onLayout repeats the
 * same wrapping to place the children, then reports to the listener from that stored count. Gone
 * children are skipped in both passes.
 */
package at.obvenor.LMyViewClass.taglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out like words in a paragraph: left to right, wrapping onto a new line when
 * the width runs out. It tells its ExtendListener whether the tags take more than one line, each
 * time that changes (the search screen moves the hot-search icon accordingly).
 */
public class ExtendTagLayout extends ViewGroup {

    private int horizontalSpacing;
    private int verticalSpacing;
    private int lineCount = 0;
    /**
     * null means nothing has been reported yet, so the first layout after a listener is set always
     * reports.
     */
    private Boolean reportedExtended;
    private ExtendListener extendListener;

    public ExtendTagLayout(Context context) {
        this(context, null);
    }

    public ExtendTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        horizontalSpacing = (int) (8 * density);
        verticalSpacing = (int) (8 * density);
    }

    public void setExtendListener(ExtendListener listener) {
        extendListener = listener;
        reportedExtended = null;
        requestLayout();
    }

    public int getLineCount() {
        return lineCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an unspecified width nothing wraps, and the width is that of the single line.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int widest = 0;
        int lines = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The first child starts line one without a width check, so a child too wide for the
            // row still sits alone on it.
            if (lines == 0) {
                lines = 1;
            } else if (!unbounded && x + w > maxWidth) {
                height += lineHeight + verticalSpacing;
                x = 0;
                lineHeight = 0;
                lines++;
            }
            x += w + horizontalSpacing;
            // The trailing spacing is not counted in the width.
            widest = Math.max(widest, x - horizontalSpacing);
            lineHeight = Math.max(lineHeight, h);
        }
        // The last line's height is added after the loop; with no visible children, both the
        // height and the line count are 0.
        height += lineHeight;
        lineCount = lines;
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // An x above the left padding means the line already has a child, so, as in measuring,
            // the first child on a line never wraps.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + horizontalSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
        boolean extended = lineCount > 1;
        // Reports only when the answer differs from the last one sent.
        if (extendListener != null && (reportedExtended == null || reportedExtended != extended)) {
            reportedExtended = extended;
            extendListener.onExtend(extended);
        }
    }

    public interface ExtendListener {
        /** isExtend: the tags take more than one line. */
        void onExtend(boolean isExtend);
    }
}
