package at.obvenor.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;

/**
 * What identifies this device to the server: the model, the Wi-Fi MAC address and the device id,
 * joined as "!model!mac!id" (the form the login screen builds).
 */
public class DeviceInfo {
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format("%02X", b & 0xff));
            }
            return mac.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUniqueId(Context context) {
        return "!" + Build.MODEL + "!" + getMacAddress() + "!" + getDeviceId(context);
    }
}
