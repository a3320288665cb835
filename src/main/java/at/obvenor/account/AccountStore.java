/*
 * Keeps account details as strings in the private SharedPreferences file "at.obvenor", opened
 * through the application context so no Activity is held. Every getter falls back to an empty
 * string for a missing key, and every write uses apply(), which updates memory at once and saves
 * to disk in the background.
 */
package at.obvenor.account;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {
    private SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
    }

    public void saveGuestAccount(String account) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("guestAccount", account);
        editor.apply();
    }

    public String getGuestAccount() {
        return prefs.getString("guestAccount", "");
    }

    /**
     * Null arguments are skipped, so their stored values stay as they were, while newPassword is
     * reset to an empty string on every call; all changes go out in one apply().
     */
    public void saveCredentials(String userName, String password, String email, String userPhone) {
        SharedPreferences.Editor editor = prefs.edit();
        if (userName != null) {
            editor.putString("userName", userName);
        }
        if (password != null) {
            editor.putString("passWord", password);
        }
        if (email != null) {
            editor.putString("email", email);
        }
        if (userPhone != null) {
            // The phone number is kept under userNameOther, the key getUserNameOther reads.
            editor.putString("userNameOther", userPhone);
        }
        editor.putString("newPassword", "");
        editor.apply();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public String getPassWord() {
        return prefs.getString("passWord", "");
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public String getUserNameOther() {
        return prefs.getString("userNameOther", "");
    }

    public void setEmail(String email) {
        prefs.edit().putString("email",email).apply();
    }

    public void setPhone(String phone) {
        prefs.edit().putString("phone",phone).apply();
    }
}
