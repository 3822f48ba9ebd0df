/*
 * Checks how MainActivity is wired under Robolectric. It covers the page URL and the Android
 * bridge, and that the watch job is scheduled at start only when a plan sits in Watch's
 * preferences. setPlan must store the plan, schedule the job and ask for the notification grant,
 * and an empty plan must undo both. Update messages must reach the page as onNative calls.
 * PageShadow.scripts is static, so it is cleared before each test to keep one test's page lines
 * out of the next.
 */
package app.fentatro.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import page.PageShadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * On and without coins, so isOn gives true and setPlan asks for POST_NOTIFICATIONS.
     */
    private static final String PLAN = "{\"on\":true,\"coins\":[],\"texts\":{}}";

    private final Context app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final SharedPreferences prefs = app.getSharedPreferences(Watch.PREFS, Context.MODE_PRIVATE);

    @Before
    public void clearPage() {
        PageShadow.scripts.clear();
    }

    @Test
    public void startLoadsThePageAndReArmsTheJobOnlyWithAStoredPlan() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertEquals("file:///android_asset/index.html", shadowOf(Host.web(first)).getLastLoadedUrl());
        assertNotNull(Host.bridge(first));
        // No plan is stored on the first launch, so creating the activity must not schedule the
        // job.
        assertNull(jobs.getPendingJob(Watch.JOB_ID));

        // commit() writes synchronously, so the second activity's onCreate already finds the plan
        // when it calls Watch.ensure.
        prefs.edit().putString(Watch.KEY, PLAN).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertNotNull(jobs.getPendingJob(Watch.JOB_ID));
    }

    @Test
    public void bridgeStoresAndClearsThePlanAndAsksForNotifications() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.bridge(activity).setPlan(PLAN);
        assertEquals(PLAN, prefs.getString(Watch.KEY, null));
        assertNotNull(jobs.getPendingJob(Watch.JOB_ID));
        // setPlan only asks on API 33 and up and while the grant is missing, and this test never
        // grants it.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The empty string is not valid JSON, so isOn gives false and no further request is made.
        Host.bridge(activity).setPlan("");
        assertNull(prefs.getString(Watch.KEY, null));
        assertNull(jobs.getPendingJob(Watch.JOB_ID));
    }

    @Test
    public void updateMessagesReachThePageFunction() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No check came first, so there is no offer, and the reply is expected to be error with
        // code bad.
        Host.bridge(activity).install();
        Host.until(() -> !PageShadow.scripts.isEmpty());
        assertEquals("onNative({\"t\":\"update\",\"state\":\"error\",\"error\":\"bad\"})",
                shadowOf(Host.web(activity)).getLastEvaluatedJavascript());
    }
}
