/*
 * Shows and controls the phone's SMS gateway: its Wi-Fi address, brand, model, battery level,
 * client connection status, and counts of processed and queued messages reported by sendUtil.
 * Starting sync registers a one-shot battery receiver. Its callback builds the static info string
 * and starts ServerService, or schedules a job from Android O on. Stopping sync goes through a
 * confirm dialog that reports "Offline" to the static StopServerListener and clears
 * ConnectionUtils.output. Many fields are static so other classes can read server, client and
 * session state without an instance, and a local "BULK_SMS_RECEIVER" broadcast shows or hides the
 * bulk pause and stop controls while the fragment is started.
 */
package weldator.com.modem.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedHashSet;
import java.util.List;

import weldator.com.R;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.advancesmsapp.controllers.fragments.BaseFragment;
import weldator.com.advancesmsapp.controllers.fragments.FragmentConversation;
import weldator.com.advancesmsapp.modal.Verification;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.localnetwork.ConnectionUtils;
import weldator.com.modem.services.ServerService;
import weldator.com.modem.utils.Util;
import weldator.com.sender.SendSmsUtils;

public class MainFragment extends BaseFragment {


    public static Verification clientVerified;
    /**
     * Tested in onViewCreated; the battery read, and with it the service start, happens there only
     * while this is false.
     */
    public static Boolean serviceRunning = false;
    /**
     * Starts true, is set false by the stop dialog's Stop button, and is set true again when sync
     * is restarted from the button.
     */
    public static boolean serverRunning = true;
    public static List<SmsData> smsDataList;
    /**
     * Set only through initServerListener; the stop dialog calls it directly, so
     * initServerListener must have run before Stop is pressed.
     */
    private static StopServerListener listener;
    public static LinkedHashSet<String> connectIps = new LinkedHashSet<>();
    public static boolean isPaid = false;
    private String stopButtonStatus;
    private Button stopButton, messageStatus, stopSending;
    public static String ipAddressHost;
    private TextView ipAddress, client, serverName, queuedSMS,
            processedSMS;
    public static String info;
    private View view;
    public static String outString;
    public static long session;
    /**
     * Static, so every instance shares it; onStart replaces it with the current fragment's
     * arguments, which may be null.
     */
    private static Bundle bundle = new Bundle();
    public static String deviceIp;
    private BulkSMSStatus bulkSMSStatus = new BulkSMSStatus();
    private CheckBox pauseSending;

    /**
     * Stores the listener and reports "Online" to it at once, so registration alone marks the
     * server online.
     */
    public static void initServerListener(StopServerListener listener) {
        MainFragment.listener = listener;
        MainFragment.listener.serverStatus("Online");
    }

    /**
     * Stays 0 until the first battery broadcast arrives; onStart shows this value in the server
     * name while the service runs.
     */
    private int batteryPct = 0;

    public interface StopServerListener {
        void serverStatus(String status);
    }

    /**
     * Registered by getBatteryPercentage. Because ACTION_BATTERY_CHANGED is a sticky broadcast,
     * registering delivers the current level right away, so each start of sync gets one reading.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // Resets the stored sent and failed counts to zero in the fragment's arguments.
                updateValue(0, 0);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // The level is scaled to a percent, e.g. level 45 with scale 100 gives 45, and
                // level 3 with scale 4 gives 75.
                batteryPct = Math.round((float) rawlevel / scale * 100.0F);
                setSendingData(String.valueOf(batteryPct));
                ipAddress.setText(getLocalIpAddress());
                serverName.setText(Build.BRAND + " " + Build.MODEL + "(" + batteryPct + "%" + ")");
                // Unregisters after the first matching event, so later battery changes do not
                // restart the service.
                baseActivity.unregisterReceiver(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The first view treats the server as running, so the button first offers to stop it.
        stopButtonStatus = "Stop Sync";

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        findIDs();
        setListeners();
        ipAddressHost = pref.getLastIp();
        stopButton.setText(stopButtonStatus);
        // Applies the status text and then its colour from the activity's shared status.
        statusChanged(MainActivity.status.getStatus());
        setClientStatus();
        checkRequiredPermissions();
        if (stopButtonStatus.equalsIgnoreCase("Stop Sync") && !serviceRunning) {
            getBatteryPercentage();
        }
        pref.setRegestere(false);
        // Index 0 is processed and 1 is queued, matching updateUI(processed, total).
        int[] runningStatus=sendUtil.getRunningStatus();
        processedSMS.setText("Total processed : "+runningStatus[0]);
        queuedSMS.setText("Total in Queue : "+runningStatus[1]);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu items are matched by comparing their string form with the menu titles.
        if ("View Logs".equals(item.toString())) {
            baseActivity.replaceFragment(new ShowLogsFragment(), true);
        }
        if ("Logout".equals(item.toString()))
        {
            // Asks for confirmation in a dialog titled with the stored email; YES clears the login
            // flag and swaps in the conversation screen without adding to the back stack.
            AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
            builder.setTitle(pref.getEmail());
            builder.setMessage("do you want confirm this action?");
            builder.setPositiveButton("YES", (dialog, which) -> {
                pref.setLogin(false);
                baseActivity.replaceFragment(new FragmentConversation(), false);
                dialog.dismiss();
            });
            builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
            builder.create().show();

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears existing items first so items from the host or an earlier inflate are not shown
        // twice.
        menu.clear();
        inflater.inflate(R.menu.menu2, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the status text, then recolours it through setClientStatus.
     */
    public void statusChanged(String status) {
        client.setText(status);
        setClientStatus();
    }

    private void checkRequiredPermissions() {
            // The request is made when either permission is missing. Below Android M they are
            // granted at install, so there is nothing to ask for.
            if (isPermissionMissing("android.permission.READ_PHONE_STATE") || isPermissionMissing("android.permission.SEND_SMS")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both permissions are always requested together under code 1010, the same set
                    // onRequestPermissionsResult asks for again.
                    requestPermissions(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS"}, 1010);
                }
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        bundle = getArguments();
            // bundle.getInt returns 0 for a missing key, so the counts default to zero when no
            // arguments were passed.
            int sent = 0, failed = 0;
            if (bundle != null) {
                sent = bundle.getInt("SENT_SUCCESS");
                failed = bundle.getInt("FAILED_SUCCESS");

            }
            if (serviceRunning) {
                ipAddress.setText(getLocalIpAddress());
                serverName.setText(Build.BRAND + " " + Build.MODEL + "(" + batteryPct + "%" + ")");
            }
        // Paired with the unregister in onStop, so bulk-status broadcasts reach this fragment only
        // while it is started.
        LocalBroadcastManager.getInstance(baseActivity).registerReceiver(bulkSMSStatus,new IntentFilter("BULK_SMS_RECEIVER"));

        // Writes the counts read above back into the arguments.
        updateValue(sent, failed);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(bulkSMSStatus);
        super.onStop();
    }

    /**
     * Rebuilds the shared bundle with only the two counts and hands it to Fragment.setArguments;
     * nothing happens when bundle is null.
     */
    private void setArguments(int sent, int failed) {
        if (bundle != null) {
            if(bundle.containsKey("SENT_SUCCESS"))
                bundle.remove("SENT_SUCCESS");
            if(bundle.containsKey("FAILED_SUCCESS"))
                bundle.remove("FAILED_SUCCESS");
            bundle.clear();
            bundle.putInt("SENT_SUCCESS", sent);
            bundle.putInt("FAILED_SUCCESS", failed);
            setArguments(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty permissions array means the request was interrupted, so there is nothing to
        // evaluate.
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            // Stops at the first denial; one refused permission is enough to take the denial path.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            for (String permission : permissions) {
                // When a rationale may still be shown, the user can be asked again, so both
                // permissions are re-requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permission)) {
                    requestPermissions(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS"}, 1010);
                } else {
                    // Without a rationale, a granted permission is only logged, and a denied one
                    // is treated as permanently refused.
                    if (ActivityCompat.checkSelfPermission(baseActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission);
                    } else {
                        //set to never ask again
                        somePermissionsForeverDenied = true;
                    }
                }
            }
            if (somePermissionsForeverDenied) {
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", (dialog, which) -> {
                            // Opens this app's details page in system settings, where the user can
                            // grant the permissions by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", baseActivity.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Returns true when the permission is not granted.
     */
    private boolean isPermissionMissing(String perm) {
        return ContextCompat.checkSelfPermission(baseActivity, perm) != PackageManager.PERMISSION_GRANTED;
    }

    private void findIDs() {
        ipAddress = view.findViewById(R.id.ip_address);
        serverName = view.findViewById(R.id.txtServerName);
        client = view.findViewById(R.id.txtClientStatus);
        stopButton = view.findViewById(R.id.btnStartServer);
        messageStatus = view.findViewById(R.id.messageStatus);
        pauseSending = view.findViewById(R.id.pauseSending);
        stopSending = view.findViewById(R.id.stopSending);
        queuedSMS = view.findViewById(R.id.queuedSMS);
        processedSMS = view.findViewById(R.id.processedSMS);
        // Bulk pause and stop controls start visible only while sendUtil reports a bulk run;
        // BulkSMSStatus updates them afterwards.
        if(sendUtil.getBulkStatus())
            changeVisibility(View.VISIBLE);
        else
            changeVisibility(View.GONE);
    }

    /**
     * Pause and stop are always shown or hidden together.
     */
    private void changeVisibility(int visibility){
        pauseSending.setVisibility(visibility);
        stopSending.setVisibility(visibility);
    }



    /**
     * Only stores the counts in the arguments; nothing on screen is refreshed here.
     */
    private void updateValue(int sent, int failed) {
        setArguments(sent, failed);
    }


    private void setListeners() {

        stopButton.setOnClickListener(view -> {
            // The button's current text decides the action, so stopButtonStatus and the text must
            // stay in step.
            if (stopButton.getText().toString().equalsIgnoreCase("Stop Sync")) {
                stopServerDialog();
            } else {
                // Restarting sync re-registers the battery receiver, whose callback starts the
                // service again.
                getBatteryPercentage();
                stopButton.setText(stopButtonStatus = "Stop Sync");
                serverRunning = true;
                setClientStatus();
            }
        });

        messageStatus.setOnClickListener(view->messageStatus());
        // The checked state is restored before the listener is attached, so restoring it does not
        // call pauseSending.
        pauseSending.setChecked(sendUtil.getIfPaused());
        pauseSending.setOnCheckedChangeListener(((buttonView, isChecked) -> pauseSending(isChecked)));
        stopSending.setOnClickListener(view->stopSending());
        // sendUtil reports progress through updateUI; onInsert and updateDb do nothing here.
        sendUtil.setUpdater(new SendSmsUtils.SMSUpdateInterface() {
            @Override
            public void updateUI(int processed,int total) {
                processedSMS.setText("Total processed : "+processed);
                queuedSMS.setText("Total in Queue : "+total);
            }

            @Override
            public void onInsert(Uri uri) {

            }

            @Override
            public void updateDb(int resultCode) {

            }
        });
    }

    /**
     * The label names the next action: "Start" while paused and "Pause" while running. Only the
     * label and sendUtil change; the checkbox's checked state is left as it is.
     */
    private void pauseSending(boolean isPause){
        if(isPause)
            pauseSending.setText("Start");
        else
            pauseSending.setText("Pause");
        sendUtil.pauseSending(isPause);
    }

    /**
     * Shared by both buttons. BUTTON_POSITIVE alone stops sending and unpauses; Cancel restores the
     * pause state the checkbox shows.
     */
    private DialogInterface.OnClickListener dialogClick = (dialog, which) -> {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                sendUtil.stopSending();
                break;
        }
        // Since stopSending's pause leaves the checkbox untouched, Cancel with the box unchecked
        // calls pauseSending(false) and resumes sending, while Cancel with it checked stays
        // paused.
        pauseSending(which != DialogInterface.BUTTON_POSITIVE && pauseSending.isChecked());
        dialog.dismiss();
    };

    private void stopSending() {
        AlertDialog dialogBuilder = new AlertDialog.Builder(baseActivity).create();
        dialogBuilder.setTitle("Stop Sending!");
        dialogBuilder.setMessage("Stop sending messages");
        dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "Stop", dialogClick);
        dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", dialogClick);
        // Sending is paused before the dialog shows so nothing goes out while the user decides.
        // dialogClick unpauses for Stop, which actually stops, and restores the checkbox's state
        // for Cancel.
        pauseSending(true);
        dialogBuilder.show();
    }
    private void messageStatus(){
        baseActivity.replaceFragment(new FragmentPendingSMS(),true);
    }

    private void stopServerDialog() {

        AlertDialog dialogBuilder = new AlertDialog.Builder(baseActivity).create();
        // The dialog cannot be cancelled by back or an outside touch, so one of the two buttons
        // must close it.
        dialogBuilder.setMessage("Do you want to really close the server");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, "Stop", (dialog, whichButton) -> {
            // Reports offline, blanks the address and name, sets the shared status to
            // "Disconnected", and turns the button into "Start Sync".
            listener.serverStatus("Offline");
            ipAddress.setText("");
            serverName.setText("");
            stopButton.setText(stopButtonStatus = "Start Sync");
            MainActivity.status.setStatus("Disconnected");
            serverRunning = false;
            setClientStatus();
            // Clears the output flag held in ConnectionUtils.
            ConnectionUtils.output = false;
            dialog.dismiss();
        });
        dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, whichButton) -> dialog.dismiss());
        dialogBuilder.show();
    }

    private void getBatteryPercentage() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on the activity, not on this fragment; the receiver unregisters itself after
        // its first event.
        baseActivity.registerReceiver(mBroadcastReceiver, ifilter);
    }

    private String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) baseActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        deviceIp = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        return deviceIp;
    }

    private void setSendingData(String batteryLevel) {
        // Builds a comma-separated line of brand and model, battery percent and SIM operator, e.g.
        // "Brand Model,45,Operator", for other classes to read from the static field.
        info = Build.BRAND + " " + Build.MODEL + "," + batteryLevel + "," + getOperatorName();
        Intent i = new Intent(baseActivity, ServerService.class);
        startServiceApp(i);
    }

    private void startServiceApp(Intent i) {
        // From Android O on, background service starts are restricted, so the work is scheduled
        // through Util.scheduleJob instead of starting ServerService directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            baseActivity.startService(i);
        } else {
            Util.scheduleJob(baseActivity);
        }
    }

    private String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) baseActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator name may be empty when there is no SIM.
        return manager.getSimOperatorName();
    }


    private void setClientStatus() {

        // Only an exact, case-sensitive "Connected" turns the status green; any other value shows
        // red.
        if (MainActivity.status.getStatus().equals("Connected")) {
            client.setTextColor(Color.parseColor("#00C853"));
        } else {
            client.setTextColor(Color.parseColor("#d50000"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Ignores intents without the BULK_RUNNING extra; true shows the bulk controls, and false
     * hides them and toasts "Stopped".
     */
    public class BulkSMSStatus extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("BULK_RUNNING")) {
                boolean running = intent.getBooleanExtra("BULK_RUNNING", false);
                if (running)
                    changeVisibility(View.VISIBLE);
                else {
                    changeVisibility(View.GONE);
                    toast("Stopped");
                }
            }
        }
    }
}
