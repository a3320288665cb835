/*
 * Shared click handler for flag icons: it picks an explanation string by the clicked view's id and
 * shows it in a LoadingDialog together with the set_error string.
 */
package at.obvenor.Limagegroup.listener;

import android.content.Context;
import android.view.View;

import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.R;

public class FlagInfoListener implements View.OnClickListener {

    /**
     * Resolves the strings and hosts the dialog.
     */
    private Context context;

    public FlagInfoListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        String contentText = "";
        // Several ids share one message; for example, iv_knock and public_flag_iv both show
        // file_public_info. An id not listed leaves the text empty, yet the dialog still opens.
        switch (view.getId())
        {
            case R.id.iv_knock:
            case R.id.public_flag_iv:
                contentText = context.getString(R.string.file_public_info);
                break;
            case R.id.joint_publish_iv:
            case R.id.joint_flag_iv:
                contentText = context.getString(R.string.joint_info);
                break;
            case R.id.permanent_flag_iv:
                contentText = context.getString(R.string.permanent_info);
                break;
            case R.id.connect_flag_iv:
            case R.id.connection_flag_iv:
                contentText = context.getString(R.string.connect_info);
                break;
            case R.id.publish_flag_iv:
                contentText = context.getString(R.string.publish_album_info);
                break;
            case R.id.rightTime_flag_iv:
                contentText = context.getString(R.string.right_time_info);
                break;
        }
        new LoadingDialog(context, context.getString(R.string.set_error), contentText, null).show();
    }
}
