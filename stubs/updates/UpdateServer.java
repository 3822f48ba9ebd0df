/*
 * Stand-in for the update server at https://updates.example/wallet/android/, which can't be had here.
 * It serves the files of one folder under /wallet/android/ over HTTPS on port 443 of this machine
 * (the only port UpdateManager allows), and publishes a release: the given APK is copied into the
 * folder and latest.json is written from it, its size and sha256 computed from its bytes. The test
 * JVM's settings (hosts file, trust store) send updates.example here; the trust store, made by the
 * build, is also the server's key store.
 */
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer implements Closeable {

    public static final String BASE = "https://updates.example/wallet/android/";

    private final Path dir;
    private final HttpsServer server;

    public UpdateServer(Path dir) throws Exception {
        this.dir = dir;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/wallet/android/", this::serve);
        server.start();
    }

    /** The test host's key store, made by the build; the JVM trusts it. */
    public static KeyStore keys() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        return ks;
    }

    /** The TLS context of this machine's test host, from its key store. */
    public static SSLContext tls() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Copies the APK into the folder and writes latest.json for it; returns the APK's path there. */
    public Path publish(Path apk, long versionCode, String versionName, String notes) throws Exception {
        Path served = dir.resolve("wallet-" + versionName + ".apk");
        byte[] bytes = Files.readAllBytes(apk);
        Files.write(served, bytes);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        JSONObject latest = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("size", bytes.length).put("sha256", sha).put("url", BASE + served.getFileName())
                .put("notes_en", notes);
        Files.writeString(dir.resolve("latest.json"), latest.toString());
        return served;
    }

    private void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/wallet/android/".length());
        Path file = dir.resolve(name);
        byte[] body = name.contains("/") || !Files.isRegularFile(file) ? null : Files.readAllBytes(file);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
