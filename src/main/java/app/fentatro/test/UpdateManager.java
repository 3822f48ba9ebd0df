/*
 * Checks a fixed HTTPS manifest for a newer build of this app and, on request, downloads, verifies
 * and hands the APK to the system installer, reporting each step to a page as one-line JSON
 * messages with "t" set to "update". check() validates the manifest, caches it in
 * SharedPreferences and records the current offer. start() needs that offer, runs the download on
 * the single background thread and is guarded by busy. A file that passes the size, digest,
 * package, version and signer checks is remembered with its offer text, so a repeated start() goes
 * straight to install(). Without install permission, install() opens the settings screen and
 * onResume() either continues or reports "perm".
 */
package app.fentatro.test;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull updates. The check is a single GET of /wallet/android/latest.json; the APK, when taken,
 * is hashed and compared with that same file, and its signing certificate is compared with ours.
 * Only HTTPS to the one allowed host is followed, including redirects.
 */
final class UpdateManager {

    private static final String HOST = "updates.example";
    private static final String BASE = "https://" + HOST + "/wallet/android/";
    private static final String LATEST = BASE + "latest.json";

    /**
     * Six hours in milliseconds, 21,600,000, the window in which check() reuses the cached
     * manifest.
     */
    private static final long SIX_HOURS = 6 * 60 * 60 * 1000L;
    /**
     * 150 MiB, or 157,286,400 bytes, is the largest size validate() accepts from the manifest.
     */
    private static final long MAX_APK = 150L * 1024 * 1024;
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * A versionName is 1 to 32 characters made only of digits, ASCII letters, dots and hyphens.
     */
    private static final Pattern NAME = Pattern.compile("^[0-9A-Za-z.\\-]{1,32}$");
    /**
     * A SHA-256 digest as 64 lowercase hex characters; validate() lowercases before matching, so
     * uppercase digests pass.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");

    private final Activity act;
    private final Consumer<String> send;
    /**
     * One thread, so checks and downloads run one at a time in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    /**
     * Volatile because start() sets it on the calling thread while the background task clears it
     * in its finally block.
     */
    private volatile boolean busy;
    /**
     * The latest validated manifest that is newer than the installed build; start() needs it, and
     * error() reads its versionName.
     */
    private JSONObject offer;
    private File ready;
    /** The offer, as text, that ready was downloaded and verified for. */
    private String readyFor;
    /**
     * Set when install() sends the user to the permission screen, and consumed once by onResume().
     */
    private boolean awaitingPermission;

    UpdateManager(Activity act, Consumer<String> send) {
        this.act = act;
        this.send = send;
        prefs = act.getSharedPreferences("update", Activity.MODE_PRIVATE);
    }

    /**
     * Ask whether there is something to do. Unless forced, a result fetched within the last
     * six hours is reused instead of the network.
     */
    void check(boolean force) {
        long now = System.currentTimeMillis();
        // A missing "at" reads as 0, so the first check always goes to the network. Example: if
        // "at" is two hours old and force is false, 2 h < 6 h and the cache is used.
        if (!force && now - prefs.getLong("at", 0L) < SIX_HOURS) {
            try {
                String saved = prefs.getString("json", null);
                if (saved != null) {
                    // The cached text is validated again and compared with the current installed
                    // version, because the app may have been updated since it was saved.
                    JSONObject offer = validate(new JSONObject(saved));
                    if (offer.getLong("versionCode") > installedCode()) {
                        this.offer = offer;
                        post("available", offer);
                    }
                }
            } catch (Exception e) { /* cached value no longer valid; ignored */ }
            // Within the window nothing is posted when the cache holds nothing newer, unlike the
            // "none" sent after a network check.
            return;
        }

        io.execute (() -> {
            try {
                // The manifest read is capped at 64 KiB; get() throws once more than that arrives.
                byte[] raw = get(LATEST, 64 * 1024);
                JSONObject offer = validate(new JSONObject(new String(raw, "UTF-8")));
                // Only the trimmed copy from validate() is cached, and it is cached even when it
                // offers nothing newer.
                prefs.edit()
                        .putLong("at", System.currentTimeMillis())
                        .putString("json", offer.toString())
                        .apply();
                if (offer.getLong("versionCode") > installedCode()) {
                    this.offer = offer;
                    post("available", offer);
                } else {
                    this.offer = null;
                    post("none", null);
                }
            } catch (IOException e) {
                // Unforced checks fail quietly; only a forced check reports "net" for I/O errors
                // or "bad" for parse and validation errors.
                if (force) error("net");
            } catch (Exception e) {
                if (force) error("bad");
            }
        });
    }

    /** Checks the manifest's shape and returns a copy holding only the known fields. */
    private static JSONObject validate(JSONObject o) throws JSONException {
        long code = o.getLong("versionCode");
        String name = o.getString("versionName");
        // Lowercased so the value matches HEX64 and can be compared directly with the lowercase
        // output of hex().
        String sha = o.getString("sha256").toLowerCase(Locale.ROOT);
        String url = o.getString("url");
        long size = o.getLong("size");
        // The url must start with BASE, which fixes the scheme, host and directory; rejecting
        // "..", "?" and "#" keeps it a plain file name there. Example: BASE + "w-7.apk" passes,
        // BASE + "../x.apk" fails.
        if (code <= 0 || !NAME.matcher(name).matches() || !HEX64.matcher(sha).matches()
                || size <= 0 || size > MAX_APK || !url.startsWith(BASE) || !url.endsWith(".apk")
                || url.contains("..") || url.contains("?") || url.contains("#"))
            throw new JSONException("invalid latest.json");
        // A fresh object carries only the known fields plus clipped notes, so unknown manifest
        // keys never reach the cache or the page.
        JSONObject out = new JSONObject();
        out.put("versionCode", code).put("versionName", name).put("size", size).put("sha256", sha).put("url", url);
        out.put("notes_ar", clip(o.optString("notes_ar", ""))).put("notes_en", clip(o.optString("notes_en", "")));
        return out;
    }

    private static String clip(String s) {
        // Notes are cut to 600 UTF-16 chars.
        return s.length() > 600 ? s.substring(0, 600) : s;
    }

    /** Downloads, verifies and installs the offered APK. */
    void start() {
        // Repeated calls are ignored while a download or verification is running.
        if (busy) return;
        JSONObject offer = this.offer;
        if (offer == null) {
            error("bad");
            return;
        }
        File ready = this.ready;
        // The whole offer text is compared, so any change in the manifest, such as a new digest,
        // forces a fresh download.
        if (ready != null && ready.isFile() && offer.toString().equals(readyFor)) {
            install();
            return;
        }
        busy = true;
        io.execute (() -> {
            File dir = new File(act.getCacheDir(), "update");
            File file = new File(dir, "wallet-update.apk");
            try {
                // Creates the cache directory if needed and removes any earlier file, so the new
                // download never appends to old bytes.
                if ((!dir.isDirectory() && !dir.mkdirs()) || (file.exists() && !file.delete()))
                    throw new IOException("cache");
                long size = offer.getLong("size");
                String actual = download(offer.getString("url"), file, size, offer.getString("versionName"));
                postState("verifying");
                // download() only rejects files longer than expected, so this length check catches
                // a short transfer; a digest mismatch also deletes the file.
                if (file.length() != size || !actual.equals(offer.getString("sha256"))) {
                    file.delete();
                    error("bad");
                    return;
                }
                // The digest matched, but the archive itself must still be the same package, the
                // expected version and signed with the same certificates.
                String bad = checkArchive(file, offer.getLong("versionCode"));
                if (bad != null) {
                    file.delete();
                    error(bad);
                    return;
                }
                // ready is set only after every check has passed, so start() may reuse it for the
                // same offer without verifying again.
                this.readyFor = offer.toString();
                this.ready = file;
                act.runOnUiThread(this::install);
            } catch (IOException e) {
                file.delete();
                error("net");
            } catch (Exception e) {
                file.delete();
                error("bad");
            } finally {
                // Cleared in finally, so the early returns after a failed check also release the
                // guard.
                busy = false;
            }
        });
    }

    /** Must be the same package, the expected higher version, and signed like us; returns an error code or null. */
    private String checkArchive(File file, long expectedCode) {
        PackageManager pm = act.getPackageManager();
        PackageInfo given;
        // On Android P and later both flags are requested, so signers() can use signingInfo and
        // still fall back to the legacy signatures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            given = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        else
            given = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (given == null) return "bad";
        // An archive for another package is reported as "sign", the same code as a signer
        // mismatch.
        if (!act.getPackageName().equals(given.packageName)) return "sign";
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? given.getLongVersionCode() : given.versionCode;
        // The archive's own version must equal the manifest's versionCode and exceed the installed
        // one.
        if (code != expectedCode || code <= installedCode()) return "bad";
        try {
            PackageInfo ours = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    : pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
            Set<String> ourSigners = signers(ours), theirSigners = signers(given);
            // Signers are compared as sets of SHA-256 hex digests of the certificates; an empty
            // set for this app is rejected, so two empty sets never count as a match.
            if (ourSigners.isEmpty() || !ourSigners.equals(theirSigners)) return "sign";
        } catch (PackageManager.NameNotFoundException e) {
            return "sign";
        }
        return null;
    }

    private static Set<String> signers(PackageInfo pi) {
        Signature[] sigs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null)
            sigs = pi.signingInfo.getApkContentsSigners();
        // Falls back to the legacy signatures when signingInfo is absent or holds no signers.
        if (sigs == null || sigs.length == 0) sigs = pi.signatures;
        Set<String> out = new HashSet<>();
        if (sigs != null) for (Signature s : sigs) out.add(hex(sha256(s.toByteArray())));
        return out;
    }

    private void install() {
        File file = ready;
        if (file == null || !file.isFile()) {
            error("bad");
            return;
        }
        // On Android O and later the user must allow this app to install packages; without it the
        // install waits for onResume().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
            awaitingPermission = true;
            postState("permission");
            Toast.makeText(act, R.string.allow_install, Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (ActivityNotFoundException e) {
                awaitingPermission = false;
                error("perm");
            }
            return;
        }
        // The APK is exposed through a FileProvider content URI whose authority is the package
        // name plus ".updates".
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".updates", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            act.startActivity(intent);
            postState("installing");
        } catch (ActivityNotFoundException e) {
            // If no activity handles ACTION_VIEW for the APK type, ACTION_INSTALL_PACKAGE is tried
            // next, and "install" is reported only if that fails too.
            try {
                act.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                postState("installing");
            } catch (ActivityNotFoundException e2) {
                error("install");
            }
        }
    }

    /** Continues a pending install once the user returns from the install permission screen. */
    void onResume() {
        if (!awaitingPermission) return;
        awaitingPermission = false;
        // Continues only if permission is now granted; returning without it reports "perm".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && act.getPackageManager().canRequestPackageInstalls())
            install();
        else
            error("perm");
    }

    // Network

    private static HttpURLConnection open(String url) throws IOException {
        URL u = new URL(url);
        // At most four requests, so up to three redirects are followed; a fourth redirect ends the
        // loop and throws.
        for (int hop = 0; hop < 4; hop++) {
            // Each hop, including every redirect target, must be HTTPS to HOST on the default port
            // (-1) or on 443.
            if (!"https".equals(u.getProtocol()) || !HOST.equals(u.getHost()) || (u.getPort() != -1 && u.getPort() != 443))
                throw new IOException("host not allowed");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Redirects are handled by hand so that each target passes the host check above.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String next = c.getHeaderField("Location");
                c.disconnect();
                if (next == null) throw new IOException("redirect");
                // A relative Location is resolved against the current URL.
                u = new URL(u, next);
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return c;
        }
        throw new IOException("too many redirects");
    }

    private static byte[] get(String url, int cap) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends at end of stream, when read() returns -1, and would also stop on 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // The cap is checked after each write, so up to cap plus 8192 bytes may be
                // buffered before the throw.
                if (out.size() > cap) throw new IOException("too large");
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Downloads to file and returns the file's digest; also counts bytes rather than trusting the server. */
    private String download(String url, File file, long expected, String version)
            throws IOException, NoSuchAlgorithmException, JSONException {
        HttpURLConnection c = open(url);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[65536];
            long total = 0;
            int percent = -1;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                // Larger than the manifest's size is rejected; a shorter file fails the length check later.
                if (total > expected) throw new JSONException("larger than latest.json says");
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                // Example: expected 200 and total 50 gives 25. A message is sent only when the
                // percentage changes, so a download sends at most 101 of them.
                int p = (int) (total * 100 / expected);
                if (p != percent) {
                    percent = p;
                    sendJson(new JSONObject().put("t", "update").put("state", "downloading")
                            .put("versionName", version).put("progress", p));
                }
            }
        } finally {
            c.disconnect();
        }
        // The digest covers exactly the bytes written to the file.
        return hex(md.digest());
    }

    // Messages to the page

    private long installedCode() {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // On P and later the long version code is read; earlier releases only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown own version: treat nothing as newer
            return Long.MAX_VALUE;
        }
    }

    private void post(String state, JSONObject offer) {
        try {
            JSONObject o = new JSONObject().put("t", "update").put("state", state);
            // Only "available" carries an offer; for that state the name and both notes go to the
            // page.
            if (offer != null)
                o.put("versionName", offer.getString("versionName"))
                        .put("notes_ar", offer.optString("notes_ar"))
                        .put("notes_en", offer.optString("notes_en"));
            sendJson(o);
        } catch (JSONException ignored) {
        }
    }

    private void postState(String state) {
        post(state, null);
    }

    private void error(String code) {
        try {
            JSONObject o = new JSONObject().put("t", "update").put("state", "error").put("error", code);
            JSONObject offer = this.offer;
            // An error names the current offer's version when there is one.
            if (offer != null) o.put("versionName", offer.optString("versionName"));
            sendJson(o);
        } catch (JSONException ignored) {
        }
    }

    private void sendJson(JSONObject o) {
        String line = o.toString();
        // The text is built on the calling thread, and the callback always runs on the UI thread.
        act.runOnUiThread(() -> send.accept(line));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        // For a Byte, %x formats a negative value as value + 256, so -1 becomes "ff" and each byte
        // gives two characters.
        for (byte x : bytes) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }
}
