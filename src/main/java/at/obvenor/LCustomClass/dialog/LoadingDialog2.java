/*
 * Shows a loading spinner with an optional tip line underneath. The tip is given to the
 * constructor and applied in onCreate, and setTip changes the text later.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.obvenor.R;

public class LoadingDialog2 extends Dialog {
    private ProgressBar progressBar;
    private TextView tipView;
    private String tip = "";

    public LoadingDialog2(Context context) {
        super(context, R.style.settings_dialog);
    }
    public LoadingDialog2(Context context, String tip) {
        super(context, R.style.settings_dialog);
        this.tip = tip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_loading_tip);

        progressBar = (ProgressBar)findViewById(R.id.progress);
        tipView = (TextView)findViewById(R.id.tip_tv);
        // A null or empty tip hides the text view completely, so only the spinner shows.
        if(tip == null || tip.equals("")){
            tipView.setVisibility(View.GONE);
        }else {
            tipView.setText(tip);
        }
    }

    /**
     * tipView is assigned in onCreate, so calling this before the dialog is created fails. This
     * method only changes the text, so a view hidden in onCreate stays hidden.
     */
    public void setTip(String tip){
        tipView.setText(tip);
    }
}
