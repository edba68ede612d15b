/*
 * Wraps the private SharedPreferences file "modem" with typed getters and setters for the
 * gateway's account, the last client address and its flags. Each setter saves with apply, which
 * writes to disk in the background while the new value is visible in memory at once.
 */
package weldator.com.modem.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The gateway's settings: the logged-in account, the last desktop client and its state.
 */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        // Every instance opens the same named file, so a value written through one Preferences is
        // seen by all the others.
        prefs = context.getSharedPreferences("modem", Context.MODE_PRIVATE);
    }

    /**
     * Missing strings read as an empty string, never null.
     */
    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void setEmail(String email) {
        prefs.edit().putString("email", email).apply();
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    /**
     * A missing key reads as false, so a fresh install starts logged out.
     */
    public boolean getLogin() {
        return prefs.getBoolean("login", false);
    }

    public void setLogin(boolean login) {
        prefs.edit().putBoolean("login", login).apply();
    }

    public String getLastIp() {
        return prefs.getString("last_ip", "");
    }

    public void setLastIp(String ip) {
        prefs.edit().putString("last_ip", ip).apply();
    }

    public boolean getRegestere() {
        return prefs.getBoolean("registered", false);
    }

    public void setRegestere(boolean registered) {
        prefs.edit().putBoolean("registered", registered).apply();
    }

    public boolean getClientOlder() {
        return prefs.getBoolean("client_older", false);
    }

    public void setClientOlder(boolean older) {
        prefs.edit().putBoolean("client_older", older).apply();
    }

    public String getActivation() {
        return prefs.getString("activation", "");
    }
}
