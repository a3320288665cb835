/*
 * A GridView that exposes a public measuring flag. The flag is set at the start of each measure
 * pass and stays set until the next layout pass begins, so code called while measuring can check
 * it.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class LMyGridView extends GridView {
	
	public boolean measuring=false;
	public LMyGridView(Context context) {
		super(context);
	}

	public LMyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LMyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	 @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
	        measuring=true;
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	       
	    }
	 
	 @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		    // Cleared before super.onLayout, so children laid out in this pass see false.
		    measuring=false;
	        super.onLayout(changed, l, t, r, b);
	      
	    }
}
