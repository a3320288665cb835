/*
 * Shows toasts through one shared Toast, changing its text so a new message replaces the visible
 * one instead of queueing.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	private static Toast toast = null;

	public static void showToast(Context context, int resID, int duration) {
		if (context == null) {
			return;
		}
		ToastUtil.showToast(context, context.getString(resID), duration);
	}

	public static void showToast(Context context, String message, int duration) {
		if (toast == null) {
			// The application context keeps the static Toast from holding onto an Activity.
			toast = Toast.makeText(context.getApplicationContext(), message, duration);
			toast.getView();
		} else {
			toast.setText(message);
		}

		toast.show();
	}
}
