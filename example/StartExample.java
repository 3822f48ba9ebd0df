/*
 * Runs the app once, end to end, under Robolectric against an UpdateServer in a temp folder and a
 * ChainNode on the fixed port 8545, printing each step's effect. The bridge drives it, as the page
 * would, through a forced check, the install and the stored plan. After that each state file is
 * loaded into the node and followed by one run of the watch job. The field shown is shared by
 * start and page so that each page line prints once. The field posted does the same for
 * notifications across job runs.
 */
package app.fentatro.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chain.ChainNode;
import page.PageShadow;
import updates.UpdateServer;

/**
 * Starts the app under Robolectric with the two stand-ins and does the host's and the page's part:
 * check for updates, install the offer, save the plan (-Dplan), then one job run per chain state
 * (-Dstates, comma-separated). Prints what reaches the page, the install intent and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Index of the next PageShadow.scripts line to print; page() moves it up to the list's size.
     */
    private int shown;
    private final Set<Notification> posted = new HashSet<>();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (UpdateServer updates = new UpdateServer(Files.createTempDirectory("updates"));
             ChainNode node = new ChainNode(8545)) {
            updates.publish(Paths.get("target/update.apk"), 2, "1.1", "Example release");
            // Without this the installed package has no signer that the downloaded APK's signer
            // can be compared with (UpdateTest expects error sign for another key).
            Host.signWithBuildKey(app);
            // Allowed up front, so the install goes on to installing instead of stopping at
            // permission and opening the settings screen.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");

            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            page(1);
            Host.bridge(activity).check();
            // shown + 1 waits for one line past those already printed, the reply to this forced
            // check.
            page(shown + 1);
            Host.bridge(activity).install();
            // The pattern needs .* on both sides because matches() must cover the whole list
            // string.
            Host.until(() -> PageShadow.scripts.toString().matches(".*(installing|error).*"));
            page(PageShadow.scripts.size());
            // Null unless the install reached the step that starts the installer, printed then as
            // none.
            Intent install = shadowOf(activity).getNextStartedActivity();
            System.out.println("install intent: " + (install == null ? "none"
                    : install.getAction() + " " + install.getData() + " " + install.getType()));

            Host.bridge(activity).setPlan(Files.readString(Paths.get(System.getProperty("plan", "example/plan.json"))));
            // load() clears the node first, so each file gives the whole chain state for that one
            // job run.
            for (String state : System.getProperty("states", "example/state1.json,example/state2.json").split(",")) {
                node.load(new JSONObject(Files.readString(Path.of(state))));
                // runJob needs the watch job that setPlan scheduled, so an off or empty plan ends
                // the run here with an AssertionError.
                Host.runJob(app);
                System.out.println("job run with " + state);
                // getAllNotifications returns earlier ones as well; a notification already in
                // posted is not printed again.
                for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                    if (posted.add(n))
                        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Waits for the page's n-th line and prints the lines not printed yet. */
    private void page(int n) throws InterruptedException {
        Host.until(() -> PageShadow.scripts.size() >= n);
        for (; shown < PageShadow.scripts.size(); shown++) System.out.println("page: " + PageShadow.scripts.get(shown));
    }
}
