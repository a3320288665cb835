/*
 * Keeps at most one result dialog open at a time through a shared static reference, and showing a
 * new dialog first dismisses the previous one. The tip and message methods are aliases that end in
 * a short ToastUtil toast, and showAlert is an alias for showResultDialog.
 */
package at.obvenor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;

/**
 * The messages of the QQ sign-in listeners: a titled result dialog, a toast, and the dismissal of
 * the dialog shown last.
 */
public class DialogUtil {
    /**
     * Shared by every caller of the class; it refers only to the dialog from the latest
     * showResultDialog call until dismissDialog sets it back to null.
     */
    private static Dialog lastDialog;

    public static void showResultDialog(Context context, String message, String title) {
        // Dismissing first keeps repeated calls from stacking dialogs; the OK button has no
        // listener, so pressing it only closes the dialog.
        dismissDialog();
        lastDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        lastDialog.show();
    }

    public static void showAlert(Context context, String message, String title) {
        showResultDialog(context, message, title);
    }

    public static void showToast(Activity activity, String message) {
        ToastUtil.showToast(activity, message, Toast.LENGTH_SHORT);
    }

    public static void showTip(Activity activity, String message) {
        showToast(activity, message);
    }

    public static void showMessage(Activity activity, String message) {
        showToast(activity, message);
    }

    public static void dismissDialog() {
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
        }
        // Cleared even when the dialog had already gone from the screen, so the next dismiss call
        // does nothing.
        lastDialog = null;
    }

    public static void dismissTip() {
        dismissDialog();
    }
}
