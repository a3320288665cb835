/*
 * Shows a toast whose view is inflated fresh from l_custom_toast on every call, with the text
 * placed in its textView child. Each show method follows the same steps: inflate, set the text,
 * set the view and duration, then show. The centered and positioned variants change this toast's
 * gravity. That setting stays on the instance, so later showText or showResText calls on the same
 * object keep that position.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;

public class CustomToast extends Toast{
    TextView textView;
    Context context;

    public CustomToast(Context context) {
        super(context);
        this.context=context;
    }

    public void  showText(String message, int duration){
        View view = LayoutInflater.from(context).inflate(R.layout.l_custom_toast,null);
        textView = view.findViewById(R.id.textView);
        textView.setText(message);
        this.setView(view);
        this.setDuration(duration);
        this.show();
    }

    /**
     * i here, and stringId in the next two methods, are string resource ids resolved by
     * TextView.setText(int).
     */
    public void showResText(int i, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.l_custom_toast,null);
        textView = view.findViewById(R.id.textView);
        textView.setText(i);
        this.setView(view);
        this.setDuration(duration);
        this.show();
    }

    public void showTextCentered(int stringId, int duration) {
        this.setGravity(Gravity.CENTER,0,0);
        View view = LayoutInflater.from(context).inflate(R.layout.l_custom_toast,null);
        textView = view.findViewById(R.id.textView);
        textView.setText(stringId);
        this.setView(view);
        this.setDuration(duration);
        this.show();
    }
    public void showTextAt(int stringId, int duration,int xOffset,int yOffset) {
        // Both offsets are in pixels and apply relative to Gravity.CENTER.
        this.setGravity(Gravity.CENTER,xOffset,yOffset);
        View view = LayoutInflater.from(context).inflate(R.layout.l_custom_toast,null);
        textView = view.findViewById(R.id.textView);
        textView.setText(stringId);
        this.setView(view);
        this.setDuration(duration);
        this.show();
    }
}
