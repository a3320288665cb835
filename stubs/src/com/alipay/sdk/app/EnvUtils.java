// Stand-in for Alipay's EnvUtils (com.alipay.sdk.app): which Alipay environment PayTask talks to. The
// PayTask stand-in talks to none, so this only keeps the choice.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        SANDBOX
    }

    private static EnvEnum env;

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
