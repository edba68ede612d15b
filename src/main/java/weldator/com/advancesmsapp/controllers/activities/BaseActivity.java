/*
 * Gives each screen its own SendSmsUtils and Preferences, both built in onCreate, plus helpers for
 * toasts, for swapping fragments into R.id.container, and for checking and requesting runtime
 * permissions. Subclasses must call super.onCreate before they use sendUtil or prefs, because both
 * fields stay null until then.
 */
package weldator.com.advancesmsapp.controllers.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import weldator.com.advancesmsapp.R;
import weldator.com.modem.utils.Preferences;
import weldator.com.sender.SendSmsUtils;

/**
 * Base of the app's screens: each has its own SendSmsUtils and the gateway's Preferences.
 */
public class BaseActivity extends AppCompatActivity {
    public SendSmsUtils sendUtil;
    public Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with this activity as its Context, so every screen creates its own instance.
        sendUtil = new SendSmsUtils(this);
        prefs = new Preferences(this);
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the fragment in the layout's container.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        // Without this entry, Back does not bring back the fragment that was replaced.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * True when every one of the permissions is granted.
     */
    public boolean checkPermissions(String[] permissions) {
        // Returns at the first denied permission. An empty array passes and returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult, carrying the same
     * requestCode.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
