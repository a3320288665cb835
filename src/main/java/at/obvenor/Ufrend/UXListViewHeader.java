/*
 * A list header whose visible height the caller controls: it starts at zero height, sits at the
 * bottom of its own layout and holds a progress bar. setVisibleHeight and getVisibleHeight resize
 * and report the inflated container. setState records a numbered state and shows the progress bar.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.obvenor.R;

public class UXListViewHeader extends LinearLayout {
	private LinearLayout container;
	private ProgressBar progressBar;
	/**
	 * Every constructor sets this to 0, and setState compares against it to ignore a repeated
	 * value.
	 */
	private int state;

	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;

	/**
	 * Duration in milliseconds of both rotate animations.
	 */
	private final int rotationDuration = 180;

	public UXListViewHeader(Context context) {
		super(context);
		state = 0;
		initView(context);
	}

	public UXListViewHeader(Context context, int color) {
		super(context);
		state = 0;
		initViewWithColor(context, color);
	}

	public UXListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		state = 0;
		initView(context);
	}

	private void initViewWithColor(Context context, int color) {
		// Zero height keeps the header hidden until setVisibleHeight enlarges it.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		LayoutInflater mInflater = LayoutInflater.from(context);
		// The color argument is a color resource id, resolved through the context's resources and
		// set as the background of the inflated view.
		View view = mInflater.inflate(R.layout.uxlistview_header, null);
		//背景色
		view.setBackgroundColor(context.getResources().getColor(color));
		container = (LinearLayout) view;
		addView(container, lp);
		setGravity(Gravity.BOTTOM);

		// The lookup comes after addView because findViewById searches this view's children.
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// Both rotations pivot on the view's centre, and setFillAfter keeps their final angle.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setDuration(rotationDuration);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setDuration(rotationDuration);
		rotateDownAnimation.setFillAfter(true);
	}

	private void initView(Context context) {
		// 初始情况，设置下拉刷新view高度为0
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		LayoutInflater mInflater = LayoutInflater.from(context);
		container = (LinearLayout) mInflater.inflate(R.layout.uxlistview_header,
				null);
		addView(container, lp);
		setGravity(Gravity.BOTTOM);

		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setDuration(rotationDuration);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setDuration(rotationDuration);
		rotateDownAnimation.setFillAfter(true);
	}

	public void setState(int state) {
		// A repeated value returns at once, so the steps below run only when the state changes.
		if (state == this.state){
			return;
		}
		
		if (state == 2) // 显示进度
		{
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
		switch (state) {
			case 0:
				if (this.state == 1) {
				}
				if (this.state == 2) {
				}
				break;
			case 1:
				if (this.state != 1) {
				}
				break;
			case 2:
				break;
			default:
		}

		// The new state is stored last, so the checks above still see the previous one.
		this.state = state;
	}

	public int getVisibleHeight() {
		// Reports the height from the last layout pass, which can lag behind a height just set
		// through setVisibleHeight.
		return container.getHeight();
	}

	public void setVisibleHeight(int height) {
		// Negative heights are clamped, e.g. -20 becomes 0.
		if (height < 0)
			height = 0;
		// The container's own LayoutParams object is changed and set again, so that the new height
		// takes effect.
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}
}
