/*
 * onCreate registers three local broadcast receivers (device information, send requests, saved
 * data) and an observer on the SMS store, and onDestroy removes all four. The activity also stores
 * itself in status.activity and ConnectionUtils.callback so the gateway server can reach it; the
 * server's callbacks show alert dialogs or start the licence key check. The first screen depends
 * on whether this app is the default SMS app, and it is rebuilt when the default-app request or
 * the permission request returns. The gateway menu item opens MainFragment at once when a login is
 * stored, and otherwise only after LoginActivity returns RESULT_OK.
 */
package weldator.com.advancesmsapp.controllers.activities;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.fragments.FragmentConversation;
import weldator.com.advancesmsapp.controllers.fragments.FragmentDefaultNotSet;
import weldator.com.advancesmsapp.others.Constant;
import weldator.com.modem.Constants;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.fragments.MainFragment;
import weldator.com.modem.localnetwork.ConnectionUtils;
import weldator.com.modem.network.Api;
import weldator.com.modem.network.ApiCalls;
import weldator.com.modem.services.ServerService;
import weldator.com.receivers.DeviceReceiver;
import weldator.com.receivers.SmsSender;
import weldator.com.sender.SendSmsUtils;

/**
 * The launcher: the conversation list (or the set-default screen) and, from its menu, the SMS
 * gateway. It receives the gateway server's broadcasts and answers its callbacks.
 */
public class MainActivity extends BaseActivity implements ConnectionUtils.Callback {
    /**
     * Request code for LoginActivity, matched in onActivityResult.
     */
    private static final int LOGIN_REQ = 1003;

    /**
     * The desktop client's state, shown by an open MainFragment.
     */
    public static final Status status = new Status();
    public static boolean canSendSms = false;
    /**
     * False while a list received from the desktop client waits for the send-or-keep question.
     */
    public static boolean dataReceived = false;
    /**
     * Set by whichever screen wants the toolbar search. While it is null, submitting or clearing
     * the search does nothing.
     */
    public SearchMessages searchObj;

    private final BroadcastReceiver deviceReceiver = new DeviceReceiver();
    /**
     * Built in onCreate rather than here because it needs sendUtil, which only exists after
     * BaseActivity.onCreate.
     */
    private BroadcastReceiver smsSender;
    private final BroadcastReceiver dataSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            askSendOrKeep();
        }
    };
    /**
     * Runs on the main looper, so it may touch the fragment's views. Registration passes true for
     * descendants, so a change to any single message URI also arrives here.
     */
    private final ContentObserver smsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // Only a conversation list that still has its view is updated. Any other fragment, or
            // a null URI, ignores the change.
            if (uri != null && fragment instanceof FragmentConversation && fragment.getView() != null) {
                ((FragmentConversation) fragment).updateUI(uri);
            }
        }
    };
    /**
     * Receives the results of the "Keep as pending" choice. Only updateUI reacts, and it shows a
     * toast on each call.
     */
    private final SendSmsUtils.SMSUpdateInterface keptAsPending = new SendSmsUtils.SMSUpdateInterface() {
        @Override
        public void onInsert(Uri uri) {
        }

        @Override
        public void updateUI(int processed, int total) {
            toast("Kept as pending");
        }

        @Override
        public void updateDb(int resultCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both static references point at the newest instance; a recreated activity overwrites
        // them.
        status.activity = this;
        ConnectionUtils.callback = this;
        // SmsManager.getDefault() sends through the default subscription.
        smsSender = new SmsSender(SmsManager.getDefault(), sendUtil);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(deviceReceiver, new IntentFilter(Constants.DEVICE_INFORMATION));
        broadcastManager.registerReceiver(smsSender, new IntentFilter(Constants.SEND_SMS));
        broadcastManager.registerReceiver(dataSavedReceiver, new IntentFilter(Constants.DATA_SAVED));
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
        String[] permissions = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS};
        // Permissions are requested only if at least one is missing. The start screen is shown
        // right away either way and shown again once the answers come back.
        if (!checkPermissions(permissions)) {
            requestPermission(permissions, Constant.REQUEST_PERMISSION_ALL);
        }
        // On recreation the FragmentManager restores the previous fragment, so the start screen is
        // added only on a first create.
        if (savedInstanceState == null) {
            showStartScreen();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(deviceReceiver);
        broadcastManager.unregisterReceiver(smsSender);
        broadcastManager.unregisterReceiver(dataSavedReceiver);
        // Each registration made in onCreate is removed here, so a destroyed activity gets no more
        // callbacks.
        getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }

    private boolean isDefault() {
        // getDefaultSmsPackage can return null when no default is set, and equals then returns
        // false.
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
    }

    private void showStartScreen() {
        replaceFragment(isDefault() ? new FragmentConversation() : new FragmentDefaultNotSet(), false);
    }

    /**
     * Asks Android to make this app the default SMS app.
     */
    public void askDefault() {
        Intent intent;
        // From Android Q on, the SMS role is requested through RoleManager. Older versions use
        // ACTION_CHANGE_DEFAULT with this package as the extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        }
        startActivityForResult(intent, Constant.DEF_SMS_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The start screen is rebuilt whatever the user chose, so a refusal keeps
        // FragmentDefaultNotSet on screen.
        if (requestCode == Constant.DEF_SMS_REQ) {
            showStartScreen();
        } else if (requestCode == LOGIN_REQ && resultCode == RESULT_OK) {
            // Runs only when LOGIN_REQ returns RESULT_OK. A cancelled login leaves the current
            // screen as it is.
            replaceFragment(new MainFragment(), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shown again whatever was granted, so the screen follows the current default-app state.
        if (requestCode == Constant.REQUEST_PERMISSION_ALL) {
            showStartScreen();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchObj != null) {
                    searchObj.onSearchSubmit(query);
                }
                // Returning false lets the SearchView also run its own default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied query is passed on. Other text changes are not forwarded until
                // the query is submitted.
                if (newText.isEmpty() && searchObj != null) {
                    searchObj.onSearchClear();
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_gateway) {
            // A stored login skips LoginActivity and opens the gateway screen directly, with a
            // back stack entry.
            if (prefs.getLogin()) {
                replaceFragment(new MainFragment(), true);
            } else {
                startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQ);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks once per list received from the desktop client whether to send it now or keep it as
     * pending. Whether the items are paid comes from the licence check alone.
     */
    private void askSendOrKeep() {
        // Works as a latch: the first DATA_SAVED broadcast sets the flag and shows the dialog.
        // Later broadcasts return here until other code sets it back to false.
        if (dataReceived) {
            return;
        }
        dataReceived = true;
        // Both buttons act on this same list object, read from the static MainFragment.smsDataList
        // when the broadcast arrives.
        List<SmsData> list = MainFragment.smsDataList;
        for (SmsData sms : list) {
            sms.setPaid(MainFragment.isPaid);
        }
        // The dialog cannot be cancelled, so the user must pick a button. "Send now" starts a bulk
        // send of the list through the default SmsManager; "Keep as pending" stores it through
        // saveAllSMS with keptAsPending.
        new AlertDialog.Builder(this)
                .setTitle(list.size() + " SMS received")
                .setMessage("Send them now or keep them as pending?")
                .setCancelable(false)
                .setPositiveButton("Send now", (dialog, which) -> sendUtil.startBulkSend(SmsManager.getDefault(), list))
                .setNegativeButton("Keep as pending", (dialog, which) -> sendUtil.saveAllSMS(list, keptAsPending))
                .show();
    }

    private void showMessage(String title, String message) {
        // A null listener makes OK simply close the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    @Override
    public void demoVersion() {
        showMessage("Demo version", "Lists of messages sent from the desktop client carry a demo note.");
    }

    @Override
    public void keyCheck() {
        // Sends the email and key of MainFragment.clientVerified and passes the answer to the
        // running server's keyCheckResult. ServerService must already have created
        // connectionUtils.
        new ApiCalls(Api.getApiService(), this).keyCheckApi(MainFragment.clientVerified.getEmail(),
                MainFragment.clientVerified.getKey(), ServerService.connectionUtils.keyCheckResult);
    }

    @Override
    public void discontinueVersion() {
        showMessage("Discontinued", "This desktop client is discontinued.");
    }

    @Override
    public void invaidRegistartion() {
        showMessage("Invalid registration", "The registration of this key is not valid.");
    }

    @Override
    public void showDialog() {
        showMessage("Other account", "The desktop client is signed in with another email than this phone.");
    }

    @Override
    public void oldVersionDialog() {
        showMessage("Old desktop client", "This desktop client is too old, please update it.");
    }

    public interface SearchMessages {
        void onSearchSubmit(String query);

        void onSearchClear();
    }

    /**
     * The desktop client's state; a change reaches an open MainFragment.
     */
    public static class Status {
        /**
         * Reads "Disconnected" until setStatus is first called.
         */
        private String status = "Disconnected";
        private MainActivity activity;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
            // Before any MainActivity has set itself as activity, the value is only stored.
            Fragment fragment = activity == null ? null
                    : activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Only a MainFragment that still has its view is notified. A change made while another
            // screen is shown updates only the stored value, which getStatus returns later.
            if (fragment instanceof MainFragment && fragment.getView() != null) {
                ((MainFragment) fragment).statusChanged(status);
            }
        }
    }
}
