/*
 * Stand-in for the game's login-check server (yijie_login), which can't be had here. It answers "ok" for the
 * uid and session pair it was started with and "fail" for any other, over HTTPS on this machine's loopback
 * address, with a self-signed certificate for the hosts that SFHelper names (made by the JDK's keytool).
 * start() makes Java's HTTPS connections trust that certificate and points Java's HTTPS proxy at a tunnel to
 * this server, so that those hosts reach it unchanged.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoginCheckServer {
    // for tests: how many of the next checks answer "fail" whoever asks
    public static volatile int failedChecks = 0;

    public static HttpServer start(final String uid, final String session) throws Exception {
        SSLContext tls = selfSigned();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/yijie_login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                boolean known = uid.equals(query.get("uid")) && session.equals(query.get("session"));
                // failedChecks overrides even a matching uid and session, and counts down once per
                // request: set to 2, the next two checks answer "fail", then answers follow the
                // pair again.
                if (failedChecks > 0) {
                    failedChecks--;
                    known = false;
                }
                byte[] body = (known ? "ok" : "fail").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Unlike a remote login server, start() also changes this whole JVM: from here on, default
        // HttpsURLConnection sockets trust only this self-signed certificate, and HTTPS requests
        // that use Java's default proxy settings go through the local tunnel, whatever host they
        // name.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(tunnel(server.getAddress())));
        return server;
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("login-check", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=game-server.example",
                "-ext", "SAN=dns:game-server.example,dns:login.example").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    // HTTPS through a proxy first asks it to CONNECT to the host: each such connection is joined to the server
    private static int tunnel(final InetSocketAddress server) throws IOException {
        final ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        InputStream request = client.getInputStream();
                        // the CONNECT request's headers end with an empty line
                        for (int ends = 0, c; ends < 4 && (c = request.read()) != -1; )
                            ends = c == '\r' || c == '\n' ? ends + 1 : 0;
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        // The host named in the CONNECT line is never read, so every tunnelled
                        // connection reaches this server.
                        Socket upstream = new Socket(server.getAddress(), server.getPort());
                        pipe(request, upstream);
                        pipe(upstream.getInputStream(), client);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return proxy.getLocalPort();
    }

    private static void pipe(final InputStream from, final Socket to) {
        Thread copy = new Thread(new Runnable() {
            public void run() {
                try {
                    from.transferTo(to.getOutputStream());
                } catch (IOException e) {
                    // the other side closed
                } finally {
                    try {
                        to.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        copy.setDaemon(true);
        copy.start();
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
