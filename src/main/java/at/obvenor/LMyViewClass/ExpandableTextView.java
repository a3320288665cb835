/*
 * A vertical LinearLayout that clips its text view to collapsedLines lines and shows a toggle to
 * expand it, animating its own height. setText flags a fresh measure. onMeasure then measures the
 * full text, records fullTextHeight and the collapsed layout height, and shows the toggle only
 * when the text has more lines than collapsedLines. A click, or a quick tap in onTouch, flips
 * collapsed and runs ExpandAnimation, which resizes the layout while fading the text up from
 * fadeAlpha. The three-argument setText keeps the collapsed flag per position in a shared
 * SparseBooleanArray.
 */
package at.obvenor.LMyViewClass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.obvenor.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Key into expandStates for this row.
     */
    private int position;
    private static final String TAG = "ExpandableTextView";
    protected TextView textView;
    protected ImageButton toggleButton;
    private Drawable expandIcon;
    private Drawable collapseIcon;
    private int collapsedLines;

    /**
     * Pixel height of all text lines plus compound padding, from getTextHeight.
     */
    private int fullTextHeight;

    /**
     * Measured height of the whole layout in the collapsed state; the collapse animation returns
     * to it.
     */
    private int expandedHeight;
    private OnExpandStateChangeListener expandListener;
    private OnTextLongClickListener longClickListener;

    private float fadeAlpha;//展开背景透明度
    private int animDuration;//展开动画时长

    /**
     * Layout height minus text height, read after layout; the animation subtracts it so the text's
     * max height leaves room for the toggle and padding.
     */
    private int heightOffset;//高度偏移

    private boolean collapsed = true;
    private boolean needsMeasure;
    /**
     * While true, onInterceptTouchEvent takes touches from the children, so a tap cannot restart
     * the toggle mid-animation.
     */
    private boolean animating;
    private SparseBooleanArray expandStates;

    private float density = 0;//像素密度

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        //if user specifies horizontal, throw a tantrum!
        if (orientation == HORIZONTAL) {
            // Horizontal is rejected with an exception; readAttributes sets vertical itself.
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }

        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View v) {

        //can't expand/collapse if the toggle view isn't visible
        if (toggleButton.getVisibility() != View.VISIBLE) {
            // The toggle is GONE when the text fits in collapsedLines, so clicks then do nothing.
            return;
        }

        collapsed = !collapsed;
        toggleButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);

        if (expandStates != null) {
            // The stored value is the collapsed flag, keyed by this row's position.
            expandStates.put(position, collapsed);
        }

        animating = true;

        Animation animation;
        if (collapsed) {
            // Collapsing returns to the remembered collapsed height. Expanding adds the hidden
            // text height: current height 200, fullTextHeight 400 and a 120 px text view give a
            // target of 480.
            animation = new ExpandAnimation(this, getHeight(), expandedHeight);
        } else {
            animation = new ExpandAnimation(this, getHeight(), getHeight() + fullTextHeight - textView.getHeight());
        }

        // Keeps the final transformation applied after the animation ends.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The text starts dimmed at fadeAlpha, and ExpandAnimation raises it to full
                // opacity.
                ExpandableTextView.setViewAlpha(textView, fadeAlpha);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the finished animation leaves the layout at the height its last frame
                // wrote into LayoutParams.
                clearAnimation();
                animating = false;

                if (expandListener != null) {
                    // The listener receives the expanded state, the opposite of collapsed.
                    expandListener.onExpandStateChanged(textView, !collapsed);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Cancels any running animation so that only one drives the height.
        clearAnimation();
        startAnimation(animation);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return animating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text is re-measured only after setText sets needsMeasure; otherwise a plain measure
        // keeps the current, possibly animated, height.
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsMeasure = false;
        // Hides the toggle and removes the line cap so the first pass measures the text at full
        // length and yields its real line count.
        toggleButton.setVisibility(GONE);
        textView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Text that fits is left uncut and the toggle stays hidden.
        if (textView.getLineCount() <= collapsedLines) {
            return;
        }

        fullTextHeight = getTextHeight(textView);

        if (collapsed) {
            textView.setMaxLines(collapsedLines);
        }

        toggleButton.setVisibility(VISIBLE);

        // The second pass measures with the line cap and the visible toggle, which gives the
        // collapsed layout height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (collapsed) {
            // heightOffset needs real laid-out heights, so it is read after the next layout
            // through post instead of from measured values.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    heightOffset = getHeight() - textView.getHeight();
                }
            });

            expandedHeight = getMeasuredHeight();
        }
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        expandListener = listener;
    }

    public void setText(CharSequence text) {
        // Tells onMeasure to recompute the heights for the new text; null or empty text hides the
        // whole view.
        needsMeasure = true;
        textView.setText(text);
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setText(CharSequence text, SparseBooleanArray expandState, int position) {
        this.expandStates = expandState;
        this.position = position;

        // The stored value is the collapsed flag, and positions never stored default to true,
        // meaning collapsed.
        boolean isExpanded = expandState.get(position, true);
        clearAnimation();
        collapsed = isExpanded;
        toggleButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);

        setText(text);
        // Clears any fixed height left by an earlier animation so the row wraps its new text.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public CharSequence getText() {
        if (textView == null) {
            // Before bindViews has run, returns an empty string instead of reading a null view.
            return "";
        }
        return textView.getText();
    }

    /**
     * 读取xml属性
     */
    private void readAttributes(AttributeSet attrs) {
        // Reads attributes by index into the styleable array: 4 is the collapsed line count
        // (default 3), 1 the animation length in ms (default 300), 0 the fade alpha (default 0.7),
        // and 3 and 2 the expand and collapse icons.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);

        collapsedLines = a.getInt(4, 3);
        animDuration = a.getInt(1, 300);
        fadeAlpha = a.getFloat(0, 0.7f);
        expandIcon = a.getDrawable(3);
        collapseIcon = a.getDrawable(2);

        // Missing icons fall back to bundled resources.
        if (expandIcon == null) {
            expandIcon = loadDrawable(getContext(), R.mipmap.list_arrow_down);
        }

        if (collapseIcon == null) {
            collapseIcon = loadDrawable(getContext(), R.drawable.icon_article_up);
        }

        // A TypedArray must be recycled once its values are read.
        a.recycle();

        setOrientation(VERTICAL);
        // Starts hidden; setText makes it visible once non-empty text arrives.
        setVisibility(GONE);

        DisplayMetrics dm = new DisplayMetrics();
        density = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Looks up the two required children by id after inflation; both the text and the toggle route
     * taps to onClick.
     */
    private void bindViews() {
        textView = findViewById(R.id.expandable_text);
        textView.setOnClickListener(this);

        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onTextLongClick(v, textView.getText().toString());
                }

                // The long press is always consumed, even with no listener, so it does not also
                // fire a click.
                return true;
            }
        });

        toggleButton = findViewById(R.id.expand_collapse);
        toggleButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);
        toggleButton.setOnClickListener(this);
    }

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setViewAlpha(View v, float alpha) {
        if (isHoneycombOrLater()) {
            v.setAlpha(alpha);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            v.startAnimation(alphaAnimation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable loadDrawable(Context c, int resId) {
        final Resources resources = c.getResources();
        if (isLollipopOrLater()) {
            return resources.getDrawable(resId, c.getTheme());
        } else {
            //noinspection deprecation
            return resources.getDrawable(resId);
        }
    }

    /**
     * The top of the line just past the last equals the bottom of the last line, so this gives the
     * height of all lines plus top and bottom compound padding; it needs a TextView that has been
     * laid out.
     */
    private static int getTextHeight(TextView textView) {
        return textView.getLayout().getLineTop(textView.getLineCount()) +
                (textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom());
    }

    private long lastDownTime = 0;

    /**
     * Performs the same toggle as onClick, but only on an ACTION_UP that follows the last
     * ACTION_DOWN within 500 ms; it always returns false so the event continues to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // E.g. down at 1000 ms and up at 1600 ms: 600 > 500, so a long press does not toggle.
            if (System.currentTimeMillis() - lastDownTime > 500) {
                return false;
            }

            //can't expand/collapse if the toggle view isn't visible
            if (toggleButton.getVisibility() != View.VISIBLE) {
                return false;
            }

            collapsed = !collapsed;
            toggleButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);

            if (expandStates != null) {
                expandStates.put(position, collapsed);
            }

            animating = true;

            Animation animation;
            if (collapsed) {
                animation = new ExpandAnimation(this, getHeight(), expandedHeight);
            } else {
                animation = new ExpandAnimation(this, getHeight(), getHeight() + fullTextHeight - textView.getHeight());
            }

            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ExpandableTextView.setViewAlpha(textView, fadeAlpha);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    animating = false;

                    if (expandListener != null) {
                        expandListener.onExpandStateChanged(textView, !collapsed);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            clearAnimation();
            startAnimation(animation);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastDownTime = System.currentTimeMillis();
        }

        return false;
    }

    public void setTextSelectable() {
        textView.setTextIsSelectable(true);
    }

    public void setTextLongClickListener(OnTextLongClickListener listener) {
        this.longClickListener = listener;
    }

    public interface OnTextLongClickListener {
        void onTextLongClick(View view, String text);
    }


    public interface OnExpandStateChangeListener {

        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    /**
     * Interpolates the layout's height from startHeight to endHeight over animDuration and writes
     * it into LayoutParams on each frame.
     */
    class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;
        private final View view;


        public ExpandAnimation(View view, int startH, int endH) {
            this.view = view;
            startHeight = startH;
            endHeight = endH;
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear blend: start 200, end 480 and time 0.5 give 340.
            final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);

            // The text's cap leaves out heightOffset, so the toggle below keeps its space.
            textView.setMaxHeight(newHeight - heightOffset);

            // Alpha rises from fadeAlpha at the start to 1 at the end; this step is skipped when
            // fadeAlpha is exactly 1.
            if (Float.compare(fadeAlpha, 1.0f) != 0) {
                setViewAlpha(textView, fadeAlpha + (interpolatedTime * (1.0f - fadeAlpha)));
            }

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
