package cn.obtara.liuguang.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in update channel: publishes the release placed in its folder. GET /native-updates/latest.json
 * and /native-updates/liuguang-native-<version>.apk return those files; anything absent is a 404, so an
 * empty folder is an unpublished channel.
 */
public final class UpdateChannel {
    private final File folder;

    UpdateChannel(HttpsServer server, File folder) {
        this.folder = folder;
        folder.mkdirs();
        server.createContext("/native-updates/", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/native-updates/".length());
        // Only the descriptor and package names are served, never another path.
        File file = new File(folder, name);
        if (!name.matches("latest\\.json|liuguang-native-[0-9.]+\\.apk") || !file.isFile()) {
            StandIn.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StandIn.send(exchange, 200, name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Makes a release package from the app's own manifest and resources at versionCode code and
     * versionName version with Debian's aapt, run from the project's root (--replace-version: aapt
     * otherwise keeps the manifest's own version), and places it in the folder with its latest.json:
     * bytes and sha256 of that package, the changes as given. Returns the package; latest.json lies
     * beside it, so a caller may alter either to serve a package other than described.
     */
    public synchronized File publish(long code, String version, String... changes) throws Exception {
        withdraw();
        File apk = new File(folder, "liuguang-native-" + version + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--replace-version", "--version-code", Long.toString(code),
            "--version-name", version, "-F", apk.getPath()).redirectErrorStream(true).start();
        String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt could not make the package: " + log);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        JSONObject latest = new JSONObject().put("packageName", "cn.obtara.liuguang.nativeapp").put("versionCode", code)
            .put("versionName", version).put("bytes", bytes.length).put("sha256", sha.toString()).put("changes", new JSONArray(changes));
        Files.write(new File(folder, "latest.json").toPath(), latest.toString().getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    /** Empties the folder: the channel answers 404 until the next publish. */
    public synchronized void withdraw() {
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
    }
}
