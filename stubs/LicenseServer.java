/*
 * Stand-in for the licence server, which can't be had here: it serves the three form-POST
 * endpoints that the gate screen calls, on 127.0.0.1 only, and prints each request. Being a
 * stand-in it never grants a licence and never answers linked: codes are always refused, and
 * pairing only hands out pending codes that expire. Start: java stubs/LicenseServer.java [port]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class LicenseServer {

    private static final String API = "/panel/api/";
    private static final String PORTAL_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long PAIR_CODE_MILLIS = 10 * 60 * 1000L;
    private static final String REFUSED = "{\"ok\":false,\"reason\":\"not_found\"}";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Pair code handed to a device, with the time it stops being valid. */
    private record PairCode(String code, long expiresAt) {}

    private static final Map<String, PairCode> pairCodes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, "check_code.php", form -> REFUSED);
        serve(server, "check_mivelio_tv.php", form -> REFUSED);
        serve(server, "check_mivelio_pair.php", LicenseServer::pair);
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port);
    }

    /** Registers a TV (a new code each time) or answers its status ask. */
    private static String pair(Map<String, String> form) {
        String deviceId = form.getOrDefault("device_id", "");
        if (!"tv".equals(form.get("device_kind")) || deviceId.isEmpty()) {
            return "{\"ok\":false,\"reason\":\"missing_device\"}";
        }
        PairCode current = pairCodes.get(deviceId);
        if (!"status".equals(form.get("action"))) {
            current = new PairCode(newPairCode(), System.currentTimeMillis() + PAIR_CODE_MILLIS);
            pairCodes.put(deviceId, current);
        } else if (current == null) {
            return REFUSED;
        } else if (System.currentTimeMillis() >= current.expiresAt()) {
            return "{\"ok\":false,\"reason\":\"qr_expired\"}";
        }
        return "{\"ok\":true,\"reason\":\"pending\",\"short_code\":\"" + current.code() + "\"}";
    }

    private static String newPairCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(PORTAL_ALPHABET.charAt(RANDOM.nextInt(PORTAL_ALPHABET.length())));
        return code.toString();
    }

    /** Answers the endpoint's form POSTs with the JSON that it gives, printing each request. */
    private static void serve(HttpServer server, String name, Function<Map<String, String>, String> endpoint) {
        server.createContext(API + name, ex -> {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            String json = endpoint.apply(form);
            System.out.println(ex.getRequestMethod() + " " + API + name + " " + form + " -> " + json);
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
    }
}
