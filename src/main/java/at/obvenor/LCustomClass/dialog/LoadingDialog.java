/*
 * Shows a full-screen, transparent, undimmed loading animation that Glide loads into the image
 * view. Code that closes the dialog on purpose calls cancelLoading, which marks it as dismissed
 * first. When the dialog stops any other way, onStop tells the dismiss listener, if one is set, so
 * the owner can react to loading that ended without cancelLoading.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import at.obvenor.R;
import at.obvenor.util.ImageUtils;

import com.bumptech.glide.Glide;

public class LoadingDialog extends Dialog {
    ImageView loadingImage;
    Context context;
    boolean dismissed = false;
    private LoadingDismissListener dismissListener;

    public LoadingDialog(Context context)
    {
        super(context, R.style.loading_dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_loading_image);

        this.getWindow().setWindowAnimations(R.style.loading_dialog_anim);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setDimAmount(0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width and height are set to the screen size, so the window covers the whole screen
        // whatever size the layout asks for.
        params.width = ImageUtils.getScreenWidth(this.context);
        params.height = ImageUtils.getScreenHeight(this.context);
        this.getWindow().setAttributes(params);

        loadingImage = (ImageView) this.findViewById(R.id.loading_iv);
        Glide.with(context)
                .load(R.drawable.pic_loading_white)
                .into(loadingImage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // dismissed is set only by cancelLoading, so the listener runs only for stops that did not
        // come from it.
        if (!dismissed && dismissListener != null)
            dismissListener.onLoadingDismissed();

        Log.e("dialog", "stop");
    }

    public void cancelLoading()
    {
        // The flag must be set before dismiss, because dismiss leads to onStop, which reads it.
        this.dismissed = true;
        this.dismiss();
    }

    public interface LoadingDismissListener
    {
        void onLoadingDismissed();
    }
}
