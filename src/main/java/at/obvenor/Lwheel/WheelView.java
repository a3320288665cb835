/*
 * Draws a vertical wheel of adapter texts and turns drags and flings into a pixel offset from the
 * current item. moveBy is the only method that changes that offset during motion. Each time the
 * offset passes half an item height, moveBy shifts currentItem by one and pulls the offset back by
 * a whole item. Drags call moveBy directly. Flings and the final snap run on two Scrollers that
 * computeScroll polls each frame, the fling one first. settle starts once the touch or fling ends,
 * so the wheel comes to rest with offset zero. onDraw lays the rows out around the middle line
 * from currentItem and offset.
 */
package at.obvenor.Lwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A scrolling wheel of texts (DateTimePickerDialog's year, month, day, hour, minute and second).
 * Drag or fling it; it settles on the item nearest the middle line, using the interpolator the
 * caller sets. A cyclic wheel goes round, e.g. from "12" on to "01".
 */
public class WheelView extends View {

    /**
     * The view height is split into this many rows to get the item height. onDraw draws one extra
     * row above and below so that rows sliding in at the edges are visible.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    /**
     * An index into the adapter, kept within 0..count-1 by setCurrentItem's wrap or clamp and by
     * moveBy's modulo steps.
     */
    private int currentItem = 0;
    private boolean cyclic = false;
    /** Pixels the wheel is moved from currentItem; positive moves towards later items. */
    private float offset = 0f;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    /**
     * Drives momentum after a fling. settleScroller then snaps the wheel to the nearest item.
     */
    private Scroller flingScroller;
    private Scroller settleScroller;
    /**
     * The last Y read from whichever scroller is running, so each frame passes only the change to
     * moveBy. Both scrollers start at 0, so it is reset to 0 before each start.
     */
    private int lastScrollerY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // scaledDensity makes the text follow the user's font-size setting. The divider stroke is
        // one density unit wide.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(16 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(18 * density);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
        flingScroller = new Scroller(context);
        settleScroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stopping both scrollers lets a touch catch a moving wheel at its current offset.
                flingScroller.forceFinished(true);
                settleScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous position minus the current one. Dragging upward
                // therefore gives a positive value, which moves towards later items.
                moveBy(distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // Negating the velocity makes the fling's Y grow as the finger flicks upward,
                // matching moveBy's sign. The ±100000 bounds are wide enough that friction stops
                // the fling, not the limits.
                flingScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -100000, 100000);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Reset because the old index may not exist in the new adapter.
        currentItem = 0;
        offset = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** Settling onto an item uses this interpolator. */
    public void setInterpolator(Interpolator interpolator) {
        // The old settle scroller is no longer polled by computeScroll, so a snap that is running
        // on it stops.
        settleScroller = new Scroller(getContext(), interpolator);
    }

    public void setCurrentItem(int index) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        // An empty adapter returned above, so the modulo never divides by zero. Cyclic example
        // with count 12 and index -1: -1 % 12 = -1, +12 = 11, % 12 = 11. A non-cyclic wheel clamps
        // the index instead.
        currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        offset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** The text of the item on the middle line. */
    public String getCurrentItemValue() {
        return adapter == null ? null : adapter.getItem(currentItem);
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int itemHeight() {
        int h = getHeight() / VISIBLE_ITEMS;
        // Before layout getHeight is 0. The fallback row of twice the centre text size matches
        // onMeasure's row height.
        return h > 0 ? h : (int) (centerPaint.getTextSize() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is five rows of twice the centre text size, and three text sizes wide.
        // resolveSize lets the parent's spec limit or replace it.
        int itemH = (int) (centerPaint.getTextSize() * 2);
        int width = resolveSize((int) (centerPaint.getTextSize() * 3), widthMeasureSpec);
        int height = resolveSize(itemH * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Example with itemH 100: offset 30 plus dy 40 gives 70 ≥ 50, so the offset becomes -30 and
     * currentItem moves on by one. A non-cyclic wheel stops at either end with the offset capped
     * at half an item. The wheel can therefore be pulled only half a row past the first or last
     * text.
     */
    private void moveBy(float dy) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        offset += dy;
        int itemH = itemHeight();
        // These are loops, so one large fling frame can step several items.
        while (offset >= itemH / 2f) {
            if (!cyclic && currentItem == count - 1) {
                offset = Math.min(offset, itemH / 2f);
                break;
            }
            offset -= itemH;
            currentItem = (currentItem + 1) % count;
        }
        while (offset <= -itemH / 2f) {
            if (!cyclic && currentItem == 0) {
                offset = Math.max(offset, -itemH / 2f);
                break;
            }
            offset += itemH;
            currentItem = (currentItem - 1 + count) % count;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Settles only if no fling is running. When this touch started a fling, computeScroll
        // settles once the fling finishes.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && flingScroller.isFinished()) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    private void settle() {
        if (offset == 0) {
            return;
        }
        lastScrollerY = 0;
        // Scrolls by minus the offset over 300 ms. Example: offset 30 gives a scroll from 0 to
        // -30, and moveBy receives negative steps that add up to -30.
        settleScroller.startScroll(0, 0, 0, (int) -offset, 300);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // The fling has priority. When it ends in this frame, settle starts the snap, which is
        // polled from the next frame.
        if (!flingScroller.isFinished() && flingScroller.computeScrollOffset()) {
            int y = flingScroller.getCurrY();
            moveBy(y - lastScrollerY);
            lastScrollerY = y;
            if (flingScroller.isFinished()) {
                settle();
            }
            postInvalidateOnAnimation();
        } else if (!settleScroller.isFinished() && settleScroller.computeScrollOffset()) {
            int y = settleScroller.getCurrY();
            moveBy(y - lastScrollerY);
            lastScrollerY = y;
            if (settleScroller.isFinished()) {
                // The int cast in settle drops the fraction of the offset. Setting it to 0 here
                // removes that remainder.
                offset = 0;
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemCount();
        if (count == 0) {
            return;
        }
        int itemH = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        // half is 3 for five visible rows, so i runs from -3 to 3: seven rows.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Row i sits i item heights from the middle line, raised by the offset. A positive
            // offset therefore brings later items towards the middle.
            float y = centerY + i * itemH - offset;
            // Only row 0 uses the larger black paint, even while the offset shifts it off the
            // middle line.
            Paint paint = i == 0 ? centerPaint : textPaint;
            // ascent is negative and descent positive. Subtracting half their sum puts the glyphs'
            // vertical middle on y.
            float baseline = y - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(adapter.getItem(index), x, baseline, paint);
        }
        // The two lines frame the middle row, one item height apart.
        canvas.drawLine(0, centerY - itemH / 2f, getWidth(), centerY - itemH / 2f, linePaint);
        canvas.drawLine(0, centerY + itemH / 2f, getWidth(), centerY + itemH / 2f, linePaint);
    }
}
