/*
 * Stand-in for the game's login-check server (yijie_login), which can't be had here. It answers "ok" for the
 * uid and session pair it was started with and "fail" for any other, on this machine's loopback address.
 * start() points Java's HTTP proxy at it, so that the hosts that SFHelper names reach it unchanged.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LoginCheckServer {
    public static HttpServer start(final String uid, final String session) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/yijie_login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                boolean known = uid.equals(query.get("uid")) && session.equals(query.get("session"));
                byte[] body = (known ? "ok" : "fail").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
