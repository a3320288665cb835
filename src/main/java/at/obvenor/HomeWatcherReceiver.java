/*
 * Reacts to the system close-dialogs broadcast. When its reason is the home key, the recent-apps
 * key or the assist gesture, it hides four overlay views and finishes the activity started for
 * requestCode; the lock reason is only logged. The views, activity and requestCode are not set
 * inside this class and must be assigned before a matching broadcast arrives.
 */
package at.obvenor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeWatcherReceiver extends BroadcastReceiver {
    TextView rightText, leftText, bottomText;
    ImageView logoView;
    Activity activity;
    int requestCode;

    /**
     * Hiding also finishes the activity started under requestCode through finishActivity; showing
     * only makes the views visible again.
     */
    public void setOverlayVisible(boolean bShow){
        if (!bShow) {
            rightText.setVisibility(View.INVISIBLE);
            leftText.setVisibility(View.INVISIBLE);
            logoView.setVisibility(View.INVISIBLE);
            bottomText.setVisibility(View.INVISIBLE);
            activity.finishActivity(requestCode);
        }else {
            rightText.setVisibility(View.VISIBLE);
            leftText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("HomeReceiver", "onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            Log.i("HomeReceiver", "reason: " + reason);
            if ("homekey".equals(reason)){ // home
                setOverlayVisible(false);
                Log.i("HomeReceiver", "homekey");
            }else if ("recentapps".equals(reason)){
                setOverlayVisible(false);
            }else if ("lock".equals(reason)) {
                Log.i("HomeReceiver", "lock");
            } else if ("assist".equals(reason)) {
                setOverlayVisible(false);
                Log.i("HomeReceiver", "assist");
            }
        }
    }
}
