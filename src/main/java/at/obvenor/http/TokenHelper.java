package at.obvenor.http;

import android.content.Context;
import android.content.SharedPreferences;

import at.obvenor.MyApplication;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.json.JsonParser;

import com.google.gson.Gson;

/**
 * 统一处理 token 相关操作。
 */
public class TokenHelper {

    /**
     * 从登录响应中提取 token 字符串。
     *
     * @param body 登录接口返回 JSON
     * @return token 字符串
     */
    public static String extractToken(String body) {
        // Reads body.data.token in two passes: the "data" value is turned back into text with
        // toString and parsed again.
        Gson gson = new Gson();
        String dataJson = JsonParser.parseMap(body, gson).get("data").toString();
        return JsonParser.parseMap(dataJson, gson).get("token").toString();
    }

    /**
     * 从本地存储读取已加密的 token。
     *
     * @return 解密后的 token
     */
    public static String loadToken() {
        SharedPreferences preferences = MyApplication.getContext()
                .getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // A missing entry falls back to an empty string, which is still passed to AesUtil.decrypt.
        String encrypted = preferences.getString("token", "");
        return AesUtil.decrypt(encrypted);
    }

    /**
     * 拼接公共参数（accessUser、platform、clientVersion）。
     *
     * @param needAmpersand true 表示以 `&` 开头（URL 已包含其他参数）；false 表示以 `?` 开头。
     * @return 构建好的参数字符串
     */
    public static String buildQueryParams(boolean needAmpersand) {
        StringBuilder builder = new StringBuilder();
        // With needAmpersand false this yields
        // "?accessUser=<user>&platform=<platform>&clientVersion=<version>". Values are appended
        // exactly as returned.
        builder.append(needAmpersand ? "&" : "?");
        builder.append("accessUser");
        builder.append("=").append(MyApplication.getAccessUser());
        builder.append("&");
        builder.append("platform").append("=").append(MyApplication.getPlatform());
        builder.append("&");
        builder.append("clientVersion").append("=").append(MyApplication.getVersionName());
        return builder.toString();
    }

    /**
     * 加密后保存 token。
     */
    public static void saveToken(String token) {
        // Uses the same "at.obvenor" file and "token" key as loadToken. apply() updates the
        // in-memory preferences at once and writes to disk later.
        Context context = MyApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        String encrypted = AesUtil.encrypt(token);
        preferences.edit().putString("token", encrypted).apply();
    }
}
