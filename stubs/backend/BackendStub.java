// Stand-in for the game's backend, which can't be had here: a small HTTP server on this machine
// answering the two calls BackendConnect makes. Its state lives in memory.
// Start: java stubs/backend/BackendStub.java [port, default 8765] [shared secret, default as in Utils]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {
    // purchase token -> "playerId productId" it was credited to
    private static final Map<String, String> credited = new HashMap<>();
    private static final Map<String, String> appsflyerIds = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String secret = args.length > 1 ? args[1] : "talnora-dev-secret";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/bank/androidapp/checktoken", exchange -> answer(exchange, checkToken(form(exchange))));
        server.createContext("/bank/androidapp/setappsflyerid",
                exchange -> answer(exchange, setAppsflyerId(form(exchange), secret)));
        server.start();
        System.out.println("Backend stand-in listening on port " + port);
    }

    private static synchronized String checkToken(Map<String, String> form) {
        String product = form.get("productId"), token = form.get("purchaseToken"), player = form.get("playerId");
        if (product == null || token == null || player == null)
            return json("ERROR", "productId, purchaseToken and playerId are required", "");
        if (credited.containsKey(token))
            return json("ERROR", "purchaseToken already used", "");
        credited.put(token, player + " " + product);
        return json("OK", "credited", ",\"playerId\":\"" + escape(player) + "\",\"productId\":\"" + escape(product)
                + "\",\"purchaseToken\":\"" + escape(token) + "\"");
    }

    private static synchronized String setAppsflyerId(Map<String, String> form, String secret) {
        String player = form.get("playerId"), appsflyerId = form.get("appsflyerId");
        if (player == null || appsflyerId == null || !md5(player + appsflyerId + secret).equals(form.get("sig")))
            return json("ERROR", "wrong sig", "");
        appsflyerIds.put(player, appsflyerId);
        return json("OK", "appsflyerId kept", ",\"playerId\":\"" + escape(player)
                + "\",\"appsflyerId\":\"" + escape(appsflyerId) + "\"");
    }

    private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
        System.out.println(exchange.getRequestURI().getPath() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String result, String message, String moreFields) {
        return "{\"result\":\"" + result + "\",\"message\":\"" + message + "\"" + moreFields + "}";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
