/*
 * Builds endpoint URLs by appending an API path to a base chosen by EnvConfig.environment, and
 * shows a toast for a failed request based on its HTTP status code.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.config.EnvConfig;

public class ApiUrls {
    /**
     * environment 1 selects the first host set and any other value selects the second. The api
     * path is appended unchanged, so a leading slash would produce a double slash.
     */
    public static String getMainUrl(String api) {
        if (EnvConfig.environment == 1) {
            return "https://www.photo-cloud.example:8080/" + api;
        }
        return "https://www.photo-cloud-cn.example:8080/" + api;
    }

    public static String getFallbackUrl(String api) {
        if (EnvConfig.environment == 1) {
            return "https://photo-cloud.example:8081/" + api;
        }
        return "http://203.0.113.10:8081/" + api;
    }

    /**
     * The base is the same whatever the environment.
     */
    public static String getStaticUrl(String api) {
        return "https://photo-cloud.example:8090/" + api;
    }

    public static String getPayUrl(String api) {
        if (EnvConfig.environment == 1) {
            return "https://www.photo-cloud.example:8083/pay/" + api;
        }
        return "http://203.0.113.10:8083/pay/" + api;
    }

    /**
     * 4xx and 5xx codes show the same error_content toast. 0, meaning no HTTP response, shows
     * update_error. Other codes, such as 302 or a negative value, show nothing, and error is not
     * read.
     */
    public static void showNetworkError(Context context, int statusCode, Throwable error) {
        if (statusCode >= 400 && statusCode < 500) {
            ToastUtil.showToast(context, R.string.error_content, Toast.LENGTH_SHORT);
        } else if (statusCode >= 500) {
            ToastUtil.showToast(context, R.string.error_content, Toast.LENGTH_SHORT);
        } else if (statusCode == 0) {
            ToastUtil.showToast(context, R.string.update_error, Toast.LENGTH_SHORT);
        }
    }
}
