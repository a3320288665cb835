package at.obvenor.config;

/**
 * Which server environment the app talks to. 1 selects the named hosts (www.photo-cloud.example,
 * www.appserver.example ...) and the Alipay live environment; 0 selects the other addresses that
 * ApiUrls names and the Alipay sandbox. The callers read the one setting under several names.
 */
public class EnvConfig {
    public static final int environment = 1;
    public static final int serverType = environment;
    public static final int env = environment;
    public static final int mode = environment;
    public static final int envMode = environment;
}
