/*
 * Shows a progress bar with a percentage label and an optional tip line. Progress is counted in
 * tenths of a percent: setProgress(500) shows "50.0%", and any value of 1000 or more closes the
 * dialog.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.obvenor.R;

public class ProgressDialog extends Dialog {
    ProgressBar progressBar;
    TextView percentText;
    TextView tipText;
    String tip = "";
    
    public ProgressDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_progress_percent);

        bindViews();
    }

    private void bindViews()
    {
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        percentText = (TextView) this.findViewById(R.id.percent_tv);
        tipText = (TextView) this.findViewById(R.id.tip_tv);

        // The tip is read only here, at creation, so setTip must be called before the dialog is
        // shown to have any effect.
        if (!TextUtils.isEmpty(tip))
            tipText.setText(tip);
    }

    public void setTip(String tip)
    {
        this.tip = tip;
    }
    
    /**
     * This uses the views bound in onCreate, so it may be called only after the dialog is shown.
     */
    public void setProgress(int p)
    {
        progressBar.setProgress(p);
        percentText.setText((p / 10.0) + "%");
        if (p >= 1000)
            dismiss();
    }
}
