/*
 * Click handler that asks for confirmation and, on confirm, opens the connection screen for a
 * given code with a request code, so the result comes back to the calling activity. The activity
 * is held weakly and checked on each click.
 */
package at.obvenor.Limagegroup.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LLookMyConnectActivity;
import at.obvenor.R;

import java.lang.ref.WeakReference;

public class LookMyConnectListener implements View.OnClickListener
{
    /**
     * A click after the activity has been collected does nothing.
     */
    private WeakReference<Activity> activityRef;
    private int requestCode = 0;
    private String codeContent;


    public LookMyConnectListener(Activity activity,String codeContent,int requestCode)
    {
        this.activityRef=new WeakReference<>(activity);
        this.codeContent=codeContent;
        this.requestCode=requestCode;
    }


    @Override
    public void onClick(View view)
    {
        Activity activity=activityRef.get();

        if(activity==null)
        {
            return;
        }

        // The anonymous listener captures the local strong reference, so the activity stays
        // reachable while the dialog exists.
        MessageDialog messageDialog = new MessageDialog(activity, R.style.MessageBoxStyle, activity.getString(R.string.look_my_connect_content),new MessageDialog.OnDialogClickListener(){
            @Override
            public void onClick(Dialog dialog, boolean confirm)
            {
                if(confirm)
                {
                    Intent intent = new Intent(activity, LLookMyConnectActivity.class);
                    intent.putExtra("codeContent",codeContent);
                    // requestCode comes from the constructor and lets the caller tell this result
                    // apart in onActivityResult.
                    activity.startActivityForResult(intent,requestCode);
                }

                // Dismissed on both confirm and cancel.
                dialog.dismiss();
            }
        }, R.layout.dialog_message_common);
        messageDialog.setConfirmText(activity.getString(R.string.look_my_connect_confirm));
        messageDialog.show();
    }
}
