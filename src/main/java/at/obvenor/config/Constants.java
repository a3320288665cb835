/*
 * Holds the Tencent app id that AppConfig exposes to the QQ sign-in code.
 */
package at.obvenor.config;

public class Constants {
    public static final String TENCENT_APP_ID = "YOUR_QQ_APP_ID";
}
