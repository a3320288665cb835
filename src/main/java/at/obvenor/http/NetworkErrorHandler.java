/*
 * Shows a short toast for a failed request. Status 0 means the server could not be reached, 400 or
 * 500 means a server error, and any other code shows nothing.
 */
package at.obvenor.http;

import android.content.Context;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;

public class NetworkErrorHandler {
    public static void showNetworkError(Context context, int statusCode) {
        //没连接上
        if (statusCode==0) {
            ToastUtil.showToast(context.getApplicationContext(), R.string.cant_connect_server, Toast.LENGTH_SHORT);
        }
        else if (statusCode==400 || statusCode==500) {
            ToastUtil.showToast(context.getApplicationContext(), R.string.server_return_internal_error, Toast.LENGTH_SHORT);
        }
    }
}
