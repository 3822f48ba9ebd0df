package app.fentatro.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import page.PageShadow;
import updates.UpdateServer;

/** The host's part, shared by the tests and the start example: what Android and the user do around the app. */
final class Host {

    private Host() {}

    /** Records the build's key as the installed app's signer, as the package installer would have. */
    static void signWithBuildKey(Context ctx) throws Exception {
        KeyStore ks = UpdateServer.keys();
        SigningInfo si = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(si).setSignatures(new Signature[] {new Signature(ks.getCertificate("app").getEncoded())});
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signingInfo = si;
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(Activity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /** Every message that reached the page's onNative function so far. */
    static List<JSONObject> messages() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : PageShadow.scripts)
            out.add(new JSONObject(s.substring("onNative(".length(), s.length() - 1)));
        return out;
    }

    /** Runs the main looper's work until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the pending watch job as JobScheduler would, and waits for its thread to finish. */
    static void runJob(Context ctx) throws InterruptedException {
        JobInfo job = ctx.getSystemService(JobScheduler.class).getPendingJob(Watch.JOB_ID);
        if (job == null) throw new AssertionError("no pending watch job");
        WatchJob service = Robolectric.setupService(WatchJob.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        until(() -> shadowOf(service).getIsJobFinished());
    }
}
