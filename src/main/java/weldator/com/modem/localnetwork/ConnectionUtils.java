/*
 * Runs a TCP server on port 11001 that accepts desktop clients on one background thread. For each
 * client it sends the pending reply string, reads one line, and handles that line on the Android
 * main thread. Handshake lines check the client's email and key. Later lines from the verified
 * host are read as a JSON SMS batch or as one "||"-separated SMS request. Results reach the UI
 * through local broadcasts and the static callback. State is shared through static fields of
 * MainFragment and through output and callback here. Status changes from MainFragment are pushed
 * to every connected IP over UDP port 50008.
 */
package weldator.com.modem.localnetwork;

import static weldator.com.modem.fragments.MainFragment.clientVerified;
import static weldator.com.modem.fragments.MainFragment.connectIps;
import static weldator.com.modem.fragments.MainFragment.deviceIp;
import static weldator.com.modem.fragments.MainFragment.info;
import static weldator.com.modem.fragments.MainFragment.ipAddressHost;
import static weldator.com.modem.fragments.MainFragment.isPaid;
import static weldator.com.modem.fragments.MainFragment.outString;
import static weldator.com.modem.fragments.MainFragment.serverRunning;
import static weldator.com.modem.fragments.MainFragment.serviceRunning;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.advancesmsapp.modal.Verification;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.fragments.MainFragment;
import weldator.com.modem.network.ApiCalls;
import weldator.com.modem.utils.Preferences;

public class ConnectionUtils {
    private Context context;
    /**
     * Booleans parsed from the comma-separated key-check result; positions 0 to 3 are read in
     * keyCheckResult.
     */
    private List<Boolean> checkResult = new ArrayList<>();
    private LocalBroadcastManager localBroadcastManager;
    private ServerSocket socServer;
    /**
     * True once a client completes verification; false after a disconnect or after a fast-mode
     * batch is handed off.
     */
    public static boolean output;
    // Hosts of the last Connect2 and of the verified client; only the verified one's SMS are sent.
    private String clientHost, verifiedHost;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    /**
     * Static and called without a null check from onNext, verificationCall and keyCheckResult, so
     * it must be assigned before any client line arrives.
     */
    public static Callback callback;
    /**
     * Registered with MainFragment in startServer, so status changes made there reach
     * serverStatusChange.
     */
    private MainFragment.StopServerListener serverListener = status -> ConnectionUtils.this.serverStatusChange(status);
    private Preferences pref;

    public ConnectionUtils(Context context, Preferences pref) {
        this.context = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the constructor returns here, so neither wifiLock nor pref is
        // assigned.
        if (wifiManager == null) {
            return;
        }
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        this.pref = pref;
    }

    private void serverStatusChange(String status) {
        // Copied first because the accept thread may add to connectIps while this loop runs.
        List<String> ipsList = new ArrayList<>(connectIps);
        if (!ipsList.isEmpty()) {
            for (int i = 0; i < ipsList.size(); i++) {
                sendMsg(ipsList.get(i),
                        deviceIp + "," + status);
            }
        }
        if (status.equals("Offline")) {
            stopServerAndThread();
        }
    }

    private void stopServerAndThread() {
        releaseWifiLock();
        serviceRunning = false;
        // Interrupting does not unblock a pending accept(); closing socServer below makes accept()
        // throw, which ends the accept loop.
        thread.interrupt();
        try {
            if (socServer != null) socServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void sendMsg(final String ip, final String message) {
        // The send runs on a new thread and no result is consumed; sendDatagram already swallows
        // its errors.
        Completable.fromAction(() -> sendDatagram(ip, message))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void sendDatagram(String ip, String message) {
        try (DatagramSocket clientSocket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(ip);
            byte[] msg = message.getBytes();
            DatagramPacket p = new DatagramPacket(msg, message.length(), address, 50008);
            // Any failure, such as an unresolvable host, is dropped silently. try-with-resources
            // closes the socket.
            clientSocket.send(p);
        } catch (Exception ignored) {
        }
    }

    public void startServer() {
        // Default reply sent to the next connecting client: "4,Online," followed by info.
        outString = "4,Online,"+info;
        try {
            // Starts the accept thread only when it is not running. Any exception from start() is
            // ignored.
            if (!thread.isAlive()) thread.start();
        } catch (Exception ignored) {
        }
        serviceRunning = true;
        MainFragment.initServerListener(serverListener);
    }

    public void stopServer() {
        stopServerAndThread();
    }

    private void holdWifiLock() {
        if (wifiLock==null) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        // Not reference counted, so a single release() frees the lock however many times acquire()
        // ran.
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
    }

    // Accepts desktop client connections on port 11001 while the server is running
    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // If binding fails, socServer stays null, and the accept() below throws and ends
                // the thread.
                socServer = new ServerSocket(11001);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // serverRunning is checked only between connections, so clearing it takes effect
                // after the next accept() returns.
                while (serverRunning) {

                    Socket socket = socServer.accept();
                    InetSocketAddress remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
                    // Added for every connection, so the same address can appear several times and
                    // then receives repeated status datagrams.
                    connectIps.add(remoteAddress.getAddress().getHostAddress());
                    ipAddressHost = remoteAddress.getAddress().getHostAddress();
                    pref.setLastIp(ipAddressHost);
                    if (!wifiLock.isHeld()) {
                        holdWifiLock();
                    }
                    doBackground(socket);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    });

    private void doBackground(Socket socket) {
        // Captured before the socket is closed inside map, then compared with verifiedHost in
        // onNext.
        String host = socket.getInetAddress().getHostAddress();
        // Schedulers.single() runs client sessions one at a time on one worker, so each reply sees
        // the outString left by the previous message.
        Observable.just(socket).subscribeOn(Schedulers.single())
                .map(client -> {
                    StringBuffer lines = null;
                    try {
                        if (!serverRunning) {
                            client.close();
                            return "ERROR";
                        }
                        lines = new StringBuffer();
                        PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
                        // The extra separator plus println makes the reply end with an empty line.
                        String line1 = outString + System.getProperty("line.separator");
                        writer.println(line1);
                        // Reset right after sending, so a message such as "Failed" or a contact
                        // notice goes out only once, to the next connection.
                        outString = "4,Online,"+info;

                        InputStream is = client.getInputStream();

                        Scanner sc = new Scanner(is);
                        while (sc.hasNextLine()) {
                            String line = sc.nextLine();
                            lines.append(line);
                            // Only the first line is read. A client that sends nothing yields an
                            // empty string, which falls through to the default case.
                            break;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A null result from map makes RxJava signal onError, which does nothing,
                        // so onNext is skipped.
                        lines = null;
                    } finally {
                        client.close();
                    }
                    String received = null;
                    if (lines != null) received = new String(lines);

                    Log.e("SocketString", "Incoming : " + received);


                    return received;

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String data) {
                        String[] array = data.split(",");
                        // A blocked activation makes the activation text the next reply and
                        // ignores every incoming line.
                        if (pref.getActivation().
                                contains("User Blocked")) {
                            outString = pref.getActivation();
                            return;
                        }
                        switch (array[0]) {
                            case "Connect2":
                                try {
                                    // Needs at least five fields. Fields 2 and 3 and a boolean
                                    // from field 4 build the Verification. Boolean.valueOf gives
                                    // false for anything but "true". Fewer fields throw, and the
                                    // client is flagged as older.
                                    clientVerified = new Verification(array[2], array[3], Boolean.valueOf(array[4]));
                                    clientHost = host;
                                    verificationCall(array[0]);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    callback.oldVersionDialog();
                                    pref.setClientOlder(true);
                                }
                                break;
                            case "Disconnected":
                                sendBroadcastToFragment(data, "Disconnected");
                                output = false;
                                // Clearing the verified host makes later data lines from that
                                // client ignored until it verifies again.
                                verifiedHost = null;
                                break;
                            case "Connect1":
                                outString = "You may be using older or discontinued desktop client, contact:contact@vendor.example.";
                                break;
                            default:
                                // Data lines from any host other than the last verified one are
                                // dropped.
                                if (host.equals(verifiedHost)) processFastMode(data);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void verificationCall(String data) {

        if (clientVerified != null) {
            // An email mismatch stops verification at the dialog. A key that is empty or "NA"
            // takes the demo or discontinued path. Any other key waits for the asynchronous key
            // check, which finishes in keyCheckResult.
            if (!clientVerified.getEmail().equals(pref.getEmail())) {
                callback.showDialog();
            } else if (getKey().isEmpty() || getKey().equals("NA")) {
                if (clientVerified.isActivated()) {
                    callback.discontinueVersion();
                } else {
                    isPaid = false;
                    // Demo mode verifies the client immediately with isPaid false.
                    verificationDone(data);
                    callback.demoVersion();
                }
            } else if (!getKey().isEmpty() && !getKey().equals("NA")) {
                callback.keyCheck();
            }
        }
    }

    private String getKey() {
        return clientVerified.getKey().trim();
    }

    private void verificationDone(String data) {
        sendBroadcastToFragment(data, "Connected");
        output = true;
        // Takes the host of the most recent Connect2, which may differ from the first client if
        // the key check finishes after a newer handshake.
        verifiedHost = clientHost;
        pref.setClientOlder(false);
    }

    private void processFastMode(String data) {
      // A client flagged as older by a short Connect2 never has its data processed; it only gets
      // the dialog again.
      if (pref.getClientOlder()) {
          callback.oldVersionDialog();
          return;
      }else {
          try {
              // Expects a JSON array of SmsData whose first element carries an encoded marker in
              // its text. The rest are the messages.
              List<SmsData> smsDataList = new Gson().fromJson(data, new TypeToken<List<SmsData>>() {
              }.getType());
              String identifier = decrypt(smsDataList.get(0).getText());
              // A wrong marker shows a toast and stops here, without trying slow mode.
              if (!identifier.equals("@Maliktjx5*")) {
                  Toast.makeText(context, "Invalid data", Toast.LENGTH_SHORT).show();
                  return;
              }
              smsDataList.remove(0);
              MainFragment.smsDataList = smsDataList;
              sendDialog();
          } catch (Exception e) {
              e.printStackTrace();
              // Any parse failure falls back to slow mode, for example non-JSON text, an empty
              // list (get(0) throws) or a null text.
              processSlowMode(data);
          }
      }

    }

    private void sendDialog() {
        MainActivity.dataReceived = false;
        getLocalBroadcastManager().sendBroadcast(new Intent("DATA_SAVED"));
        // verifiedHost is kept, so later batches from the same host are still accepted.
        output = false;
    }

    private void processSlowMode(String data) {
        // Pattern.quote is needed because "|" is regex alternation; an unquoted "||" would match
        // empty strings and split between characters.
        String[] parts = data.split(Pattern.quote("||"));
        String firstString = decrypt(parts[0]);
        if (firstString.equals("A1SeMfns1@SendLik")) {
            outString = "Contact: contact@vendor.example";
        } else if (firstString.equals("@A1SeMfns1#SendLik@")) {
            // Set before the request is parsed, so it becomes true even when sending then fails.
            MainActivity.canSendSms = true;
            String text = "";
            String contactNo;
            try {

                text = parts[1];
                contactNo = parts[2];
                // Example "<marker>||Hello:::World||12345" sends "Hello\nWorld" to 12345. Fewer
                // than three parts throw, and "Failed" becomes the next reply.
                text = text.replaceAll(":::","\n");
                sendSMS(contactNo, text);
            } catch (Exception e) {
                e.printStackTrace();
                outString = "Failed";
            }
            // Registration is marked only once, by the first request whose text is non-empty.
            if (!pref.getRegestere()) {
                try {
                    markRegistered(text);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }
    }

    private void markRegistered(String text) {
        if (text.equals("")) return;
        else {
            System.out.println("Start " + "");
            pref.setRegestere(true);
            System.out.println("End");
        }
    }

    private void sendSMS(String contactNo, String text) {
        // Only broadcasts the request; the receiver of "SEND_SMS" does the actual sending.
        Intent intent = new Intent("SEND_SMS");
        Bundle bundle = new Bundle();
        bundle.putString("contactNo", contactNo);
        bundle.putString("message", text);
        intent.putExtras(bundle);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void sendBroadcastToFragment(String data, String status) {
        Intent intent = new Intent("DEVICE_INFORMATION");
        Bundle bundle = new Bundle();
        // device_data is added only for non-null data, while isConnected is always set.
        if (data != null) bundle.putString("device_data", data);
        bundle.putString("isConnected", status);
        intent.putExtras(bundle);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private LocalBroadcastManager getLocalBroadcastManager() {
        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        return localBroadcastManager;
    }


    // Divides every character by (length + 1) to undo the client's encoding
    private String decrypt(String pass) {
        // Empty input returns an empty string. Each char is integer-divided, so remainders are
        // lost: in a 3-char string, code 103 becomes 103 / 4 = 25.
        String newPass = "";
        if (!pass.equals("")) {
            char[] chArray = pass.toCharArray();
            int size = chArray.length;
            for (int i = 0; i < size; i++) {
                char item = chArray[i];
                chArray[i] = (char) (item / (size + 1));
            }
            newPass = new String(chArray);
        }
        return newPass;
    }

    /**
     * Implemented outside this class. Methods called from onNext run on the main thread because of
     * observeOn.
     */
    public interface Callback {
        void demoVersion();

        void keyCheck();

        void discontinueVersion();

        void invaidRegistartion();

        void showDialog();
        void oldVersionDialog ();
    }

    public ApiCalls.ApiResult keyCheckResult = new ApiCalls.ApiResult() {
        @Override
        public void onResult(String result) {
            checkResult.clear();
            // Expects at least four comma-separated booleans; fewer make the get() calls below
            // throw once they are reached. Non-"true" pieces become false.
            for (String piece : result.split(",")) {
                checkResult.add(Boolean.valueOf(piece));
            }
            // Example "true,true,true,false": the first two pass, registration is valid, and
            // isPaid becomes false. demoVersion is shown and the client is still verified. A false
            // in either of the first two pieces reaches discontinueVersion.
            if (checkResult.get(0) && checkResult.get(1)) {
                if (!checkResult.get(2)) {
                    callback.invaidRegistartion();
                    return;
                }
                isPaid = checkResult.get(3);
                if (!isPaid) {
                    callback.demoVersion();
                }
                verificationDone("Connect2");
                return;
            }
            callback.discontinueVersion();
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }
    };
}
