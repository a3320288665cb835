package at.obvenor.common;

import at.obvenor.config.Constants;

/**
 * The QQ (Tencent) app id, which the sign-in screens read under three names.
 */
public class AppConfig {
    public static final String QQ_APP_ID = Constants.TENCENT_APP_ID;
    public static final String appId = QQ_APP_ID;
    public static final String appKey = QQ_APP_ID;
}
