/*
 * Supplies the fast-scroll thumb and the label bubble for BaseFastScroller. The handle is inflated
 * from customfastscroll_scroller and the bubble is a TextView built in code. Both are kept in
 * fields because getBubbleOffset, the visibility listener and the scroll handler read them later,
 * so createHandleView and createBubbleView have to run first. While scrolling, a progress listener
 * spins the bubble, and the handle is made visible when a scroll starts.
 */
package at.obvenor.LMyViewClass;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.obvenor.LMyViewClass.fastscroller.BaseFastScroller;
import at.obvenor.LMyViewClass.fastscroller.FastScroller;
import at.obvenor.LMyViewClass.fastscroller.FastScrollConfig;
import at.obvenor.LMyViewClass.fastscroller.FastScrollHandler;
import at.obvenor.LMyViewClass.fastscroller.ScrollStateListener;
import at.obvenor.MyApplication;
import at.obvenor.R;

public class FastScrollerViews extends BaseFastScroller {
    private View handleView;
    private TextView bubbleView;

    @Override
    public View createHandleView(ViewGroup parent) {
        handleView = LayoutInflater.from(getContext()).inflate(R.layout.customfastscroll_scroller, null);
        return handleView;
    }

    @Override
    public View createBubbleView(ViewGroup parent) {
        bubbleView = new TextView(getContext());
        // The height is fixed at 30 dp using the app-wide density, for example 90 px at density 3,
        // and the width follows the text.
        bubbleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (MyApplication.density * 30)));
        bubbleView.setBackgroundResource(R.drawable.l_search_radius_bg);
        bubbleView.setVisibility(View.INVISIBLE);
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
        // Rotation tracks progress linearly, one full turn over the whole range, so progress 0.25
        // gives 90 degrees.
        getFastScroller().addOnScrollProgressListener(new FastScroller.OnScrollProgressListener() {
            @Override
            public void onScrollProgress(float progress) {
                bubbleView.setRotation(progress * 360F);
            }
        });
        return bubbleView;
    }

    @Override
    public TextView getBubbleView() {
        return bubbleView;
    }

    @Override
    public int getBubbleOffset() {
        // Centers the bubble on the handle along the scroll axis: a 60 px handle and a 30 px
        // bubble give 30 − 15 = 15.
        float avOffset;
        if (getFastScroller().isVertical()) {
            avOffset = handleView.getHeight() / 2F;
            return (int) (avOffset - bubbleView.getHeight() / 2F);

        } else {
            avOffset = handleView.getWidth() / 2F;
            return (int) (avOffset - bubbleView.getWidth() / 2F);

        }
    }

    @Override
    protected ScrollStateListener createVisibilityListener() {
        return new ScrollStateListener() {
            @Override
            public void onScrollStarted() {
                handleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollFinished() {

            }

            @Override
            public void onHandleGrabbed() {

            }

            @Override
            public void onHandleReleased() {

            }
        };
    }

    @Override
    protected ScrollStateListener createScrollHandler() {
        // This passes the bubbleView field, so it must be called after createBubbleView has filled
        // it.
        return new FastScrollHandler(new FastScrollConfig.Builder(bubbleView)
                .withPivotX(0)
                .build());
    }
}
