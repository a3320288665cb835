/*
 * Shows a step counter against a total: each advance() call moves the progress bar and the
 * "done/total" text forward by one. When the count reaches the total, it calls the finish listener
 * and shows a confirm button that closes the dialog.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CountProgressDialog extends Dialog {
    TextView progressText;
    ProgressBar progressBar;
    String label;

    private int total;
    private int done;
    private Button confirmButton;

    private OnFinishListener listener;

    public interface OnFinishListener {
        void onFinish();
    }

    class DismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    public synchronized void advance() {
        done++;
        progressBar.setProgress(done);
        progressText.setText("已经" + label + " " + done + "/" + total);
        // The check is exact equality, so the finish branch runs once, on the call that takes done
        // from total-1 to total. With total 3, that is the third call; a fourth call skips it.
        if (done == total) {
            listener.onFinish();
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new DismissListener());
        }
    }

    protected CountProgressDialog() {
        super(null);
    }
}
