package cn.obtara.liuguang.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, which can't be had here: one HTTPS server on
 * 127.0.0.1 that answers the account-and-sync API (AccountServer) and the update channel
 * (UpdateChannel). Its certificate is made with the JDK's keytool at start and trusted by this
 * process only; the app's settings (system properties liuguang.api, liuguang.updates and
 * liuguang.downloads) are pointed at it. One runs per class loader.
 */
public final class StandIn {
    private static StandIn running;
    public final String origin;
    public final AccountServer accounts;
    public final UpdateChannel updates;
    private final SSLSocketFactory sockets;

    public static synchronized StandIn start() throws Exception {
        if (running == null) running = new StandIn();
        running.point();
        return running;
    }

    private StandIn() throws Exception {
        File folder = Files.createTempDirectory("standin").toFile();
        // Every stand-in of this process shares one certificate, so any of them is trusted.
        File store = new File(System.getProperty("liuguang.standin.keys", new File(folder, "standin.p12").getPath()));
        char[] secret = "standin".toCharArray();
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make the certificate");
            System.setProperty("liuguang.standin.keys", store.getPath());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, secret); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stand-in"); thread.setDaemon(true); return thread; }));
        origin = "https://127.0.0.1:" + server.getAddress().getPort();
        accounts = new AccountServer(server);
        updates = new UpdateChannel(server, new File(folder, "channel"));
        server.start();
        sockets = tls.getSocketFactory();
        // The device's key store, which ProfilesApi keeps the session key in, is the host's part too.
        AndroidKeys.register();
    }

    /**
     * The settings and the trusted sockets are global, while each Robolectric sandbox has its own
     * stand-in, so every start points them at this one again.
     */
    private void point() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        System.setProperty("liuguang.api", origin);
        System.setProperty("liuguang.updates", origin + "/native-updates/latest.json");
        System.setProperty("liuguang.downloads", origin + "/native-updates/");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws java.io.IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
