package weldator.com.modem.network;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import weldator.com.modem.Constants;

/**
 * The sign-in and licence server at Constants.Machine_Address, or at the system property api.url
 * where it is set.
 */
public class Api {
    private final String baseUrl;

    private Api(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static Api getApiService() {
        return new Api(System.getProperty("api.url", Constants.Machine_Address));
    }

    /**
     * Posts the body as JSON to the path and returns the answer's text.
     */
    String post(String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } finally {
            connection.disconnect();
        }
    }
}
