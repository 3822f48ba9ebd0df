/*
 * Tests UpdateManager against an UpdateServer serving from a fresh temporary folder. The check
 * offers a newer versionCode and reports none for the installed one, bad for a tampered manifest
 * and net when the server is gone. A check at start is answered from a six-hour cache. An install
 * runs through downloading, verifying and permission to installing, and is refused for a changed
 * or foreign-signed APK. The helpers read the page's onNative messages back as states, such as
 * available or error bad.
 */
package app.fentatro.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import page.PageShadow;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The APK that offer() publishes as versionCode 2; it must already be built into target.
     */
    private static final Path APK = Paths.get("target/update.apk");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    /**
     * Kept so the install test can pause and resume the very activity that is waiting for the
     * permission.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        PageShadow.scripts.clear();
        server = new UpdateServer(folder.getRoot().toPath());
        Host.signWithBuildKey(app);
        // A check made just now, that found nothing: the app's own check at start stays off the network.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putLong("at", System.currentTimeMillis()).commit();
    }

    @After
    public void stop() {
        server.close();
    }

    private MainActivity launch() {
        // setup() runs onCreate, and with it the app's own check at start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Publishes the APK as versionCode 2 and checks now; the page is offered the release. */
    private void offer(MainActivity activity, Path apk) throws Exception {
        // Cleared so message(1) is the reply to this check and not an earlier line.
        PageShadow.scripts.clear();
        server.publish(apk, 2, "1.1", "Faster sync");
        Host.bridge(activity).check();
        // versionCode 2 beats the installed one, which the next test shows is 1 (publishing 1
        // gives none).
        assertEquals("available", message(1));
    }

    private static List<String> states() throws Exception {
        List<String> out = new ArrayList<>();
        // {"state":"error","error":"bad"} becomes "error bad"; {"state":"available",...} becomes
        // "available".
        for (JSONObject m : Host.messages()) out.add(m.getString("state") + (m.has("error") ? " " + m.getString("error") : ""));
        return out;
    }

    private static String last() throws Exception {
        List<String> states = states();
        // On an empty list get(-1) throws IndexOutOfBoundsException, so callers wait for a message
        // first.
        return states.get(states.size() - 1);
    }

    /** Waits for the n-th message and returns its state (with the error code, if any). */
    private static String message(int n) throws Exception {
        Host.until(() -> PageShadow.scripts.size() >= n);
        // n counts from 1: message(2) waits for two lines and returns the state of the second.
        return states().get(n - 1);
    }

    @Test
    public void checkNowOffersANewerRelease() throws Exception {
        offer(launch(), APK);
        JSONObject offer = Host.messages().get(0);
        assertEquals("1.1", offer.getString("versionName"));
        assertEquals("Faster sync", offer.getString("notes_en"));
    }

    @Test
    public void checkReportsNoneForTheInstalledVersionAndBadForABrokenManifest() throws Exception {
        MainActivity activity = launch();
        server.publish(APK, 1, "1.0", "");
        Host.bridge(activity).check();
        assertEquals("none", message(1));

        Path latest = folder.getRoot().toPath().resolve("latest.json");
        server.publish(APK, 2, "1.1", "");
        JSONObject good = new JSONObject(Files.readString(latest));
        // The copy taken through toString() keeps good unchanged, so each tampered manifest
        // differs from a valid one in a single field.
        Files.writeString(latest, new JSONObject(good.toString()).put("url", "https://updates.example/other/a.apk").toString());
        Host.bridge(activity).check();
        assertEquals("error bad", message(2));
        // A sha256 that can't be a full digest must also fail the check as bad.
        Files.writeString(latest, new JSONObject(good.toString()).put("sha256", "abc").toString());
        Host.bridge(activity).check();
        assertEquals("error bad", message(3));
    }

    @Test
    public void aCheckWithinSixHoursUsesTheCacheAndWithoutTheServerOnlyAForcedCheckReports() throws Exception {
        offer(launch(), APK);
        server.close();
        launch();
        // The first available is the forced check's reply. The second comes from the new
        // activity's check at start, answered from the cache with the server closed.
        assertEquals(List.of("available", "available"), states());

        // Past the cache, the check at start goes to the network too, and fails silently before the forced one runs.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().clear().commit();
        PageShadow.scripts.clear();
        Host.bridge(launch()).check();
        assertEquals("error net", message(1));
        // Only one message: the failed check at start posts nothing, and the forced check reports
        // net.
        assertEquals(1, states().size());
    }

    @Test
    public void installDownloadsVerifiesAndHandsTheApkToTheInstallerOnceAllowed() throws Exception {
        MainActivity activity = launch();
        offer(activity, APK);
        Host.bridge(activity).install();
        Host.until(() -> PageShadow.scripts.toString().contains("permission"));
        List<String> states = states();
        // Index 0 is the offer, so 1 is the first downloading message.
        assertEquals("downloading", states.get(1));
        // Three from the end is the last downloading message, just before verifying and
        // permission; it must be at 100.
        assertEquals(100, Host.messages().get(states.size() - 3).getInt("progress"));
        assertEquals(List.of("verifying", "permission"), states.subList(states.size() - 2, states.size()));
        // Installs from unknown sources were never allowed here, so the app opens the settings
        // screen to ask.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // The user allows installs from the app and comes back.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The resume reaches updates.onResume, which goes on with the install now that it is
        // allowed.
        controller.pause().resume();
        assertEquals("installing", last());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer gets a content URI, with the read-grant flag, for the APK that was copied
        // into the cache's update folder.
        assertEquals("content://app.fentatro.test.updates/update/wallet-update.apk", intent.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installRefusesAnApkThatDoesNotMatchOrIsSignedByAnotherKey() throws Exception {
        MainActivity activity = launch();
        offer(activity, APK);
        Path served = folder.getRoot().toPath().resolve("wallet-1.1.apk");
        byte[] bytes = Files.readAllBytes(served);
        // Flipping one bit in the middle of the served file makes its sha256 differ from the
        // manifest's.
        bytes[bytes.length / 2] ^= 1;
        Files.write(served, bytes);
        Host.bridge(activity).install();
        Host.until(() -> PageShadow.scripts.toString().contains("error"));
        assertEquals("error bad", last());
        // After a failed verification no copy is left in the cache.
        assertFalse(new File(app.getCacheDir(), "update/wallet-update.apk").exists());

        // offer() clears the page, so the wait below sees only the new error and not the earlier
        // one.
        offer(activity, Paths.get("target/update-other.apk"));
        Host.bridge(activity).install();
        Host.until(() -> PageShadow.scripts.toString().contains("error"));
        assertEquals("error sign", last());
    }
}
