// Stand-in for the desktop client of the phone's TCP gateway, for tests and local runs only.
// Run alone with:
//   java stubs/client/DesktopClient.java <host> <port> <command...>
// commands: connect <email> <key> <activated> | sms <identifier> <number> <text>
//           | list <identifier> <number> <text> [<number> <text> ...] | raw <line> | notice [udpPort]
package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one line of the gateway's text protocol from the command-line arguments and sends it by
 * TCP, then prints the server's first line. The client reads that first line before writing its
 * own line with a trailing newline, all in UTF-8. For sms, the identifier is scaled by encode(),
 * newlines in the text become ":::" and the fields are joined with "||". For list, fastMode builds
 * a JSON array whose first object holds the encoded identifier, followed by one number and text
 * object per message. For notice, it instead waits with no timeout for one UDP datagram on
 * loopback, on port 50008 unless another is given.
 */
public class DesktopClient {

    /** Connects, reads the server's first line, writes {@code line} + "\n", closes. */
    public static String send(String host, int port, String line) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return first;
        }
    }

    /** The protocol's character scaling: each char times (length + 1). */
    public static String encode(String s) {
        int factor = s.length() + 1;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            out.append((char) (s.charAt(i) * factor));
        }
        return out.toString();
    }

    public static String connect(String email, String key, boolean activated) {
        return "Connect2,Desktop," + email + "," + key + "," + activated;
    }

    public static String slowMode(String identifier, String number, String text) {
        return encode(identifier) + "||" + text.replace("\n", ":::") + "||" + number;
    }

    public static String fastMode(String identifier, List<String[]> sms) {
        StringBuilder json = new StringBuilder("[{\"text\":").append(quote(encode(identifier))).append('}');
        for (String[] pair : sms) {
            json.append(",{\"number\":").append(quote(pair[0]))
                .append(",\"text\":").append(quote(pair[1])).append('}');
        }
        return json.append(']').toString();
    }

    /** Receives one UDP datagram and returns its text (UTF-8). */
    public static String awaitNotice(DatagramSocket socket, int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        socket.receive(packet);
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) usage();
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        String line;
        switch (args[2]) {
            case "connect" -> {
                if (args.length != 6) usage();
                line = connect(args[3], args[4], Boolean.parseBoolean(args[5]));
            }
            case "sms" -> {
                if (args.length != 6) usage();
                line = slowMode(args[3], args[4], args[5]);
            }
            case "list" -> {
                if (args.length < 6 || (args.length - 4) % 2 != 0) usage();
                List<String[]> sms = new ArrayList<>();
                for (int i = 4; i < args.length; i += 2) sms.add(new String[]{args[i], args[i + 1]});
                line = fastMode(args[3], sms);
            }
            case "raw" -> {
                if (args.length != 4) usage();
                line = args[3];
            }
            case "notice" -> {
                int udpPort = args.length > 3 ? Integer.parseInt(args[3]) : 50008;
                try (DatagramSocket socket = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress())) {
                    System.out.println(awaitNotice(socket, 0));
                }
                return;
            }
            default -> {
                usage();
                return;
            }
        }
        System.out.println(send(host, port, line));
    }

    private static void usage() {
        System.err.println("usage: java DesktopClient.java <host> <port> connect <email> <key> <activated>"
                + " | sms <identifier> <number> <text> | list <identifier> <number> <text> [<number> <text> ...]"
                + " | raw <line> | notice [udpPort]");
        System.exit(2);
    }
}
