package at.obvenor.usetting;

public class UrlUtils {

    /**
     * 检查扫描的结果是否为应用链接地址
     *
     * @param url 用于检查的 URL 字符串
     * @return true 表示是应用链接地址，false 表示不是
     */
    public static boolean isAppUrl(String url) {
        // This is a substring match, so the markers may appear anywhere in the text. A null url
        // throws.
        return url.contains("http://applink.example/00000001") || url.contains("https://www.vendor.example/erweima.html");
    }
}
