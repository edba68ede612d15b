// Stand-in for the sign-in and licence server, for tests and local runs only.
// Plain HTTP on 127.0.0.1; run alone with:
//   java stubs/server/LicenceServer.java <port> email:password [email:password ...]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceServer {

    private final int requestedPort;
    private final Map<String, String> accounts;
    private HttpServer server;

    public LicenceServer(int port, Map<String, String> accounts) {
        this.requestedPort = port;
        this.accounts = Map.copyOf(accounts);
    }

    public void start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bound port once started (useful when constructed with port 0). */
    public int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            String path = exchange.getRequestURI().getPath();
            if (post && path.equals("/login")) {
                reply(exchange, 200, login(field(body, "email"), field(body, "passcode")));
            } else if (post && path.equals("/keycheck")) {
                // Always refuses: registered, active, registration valid, paid.
                reply(exchange, 200, "false,false,false,false");
            } else {
                reply(exchange, 404, "Not Found");
            }
        }
    }

    private String login(String email, String passcode) {
        String password = email == null ? null : accounts.get(email);
        if (password == null) return "Not Register";
        return password.equals(passcode) ? "Ok" : "Incorrect Email ID/Password.";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of "name" in a flat JSON object, or null if absent or not a string. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e); // \" \\ \/
            }
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java LicenceServer.java <port> email:password [email:password ...]");
            System.exit(2);
        }
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon < 0) {
                System.err.println("not email:password: " + args[i]);
                System.exit(2);
            }
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        LicenceServer server = new LicenceServer(Integer.parseInt(args[0]), accounts);
        server.start();
        System.out.println("Licence server listening on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }
}
