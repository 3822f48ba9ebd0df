/*
 * Runs one Watch.run sweep per job invocation on a new named thread and reports completion when it
 * ends. onStartJob returns true to keep the job open while the thread works, and onStopJob asks
 * for a reschedule if the system cuts the job short.
 */
package app.fentatro.test;

import android.app.job.JobParameters;
import android.app.job.JobService;

// The JobService's whole job is to get off the system's thread: onStartJob runs
// on the main looper, and a sweep is a series of sequential network reads.
public class WatchJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                Watch.run(getApplicationContext());
            } catch (Exception e) {
                // Whatever escaped the per-probe guards must not tear the job
                // down.
            } finally {
                // Always reached, even after a throw; false requests no retry, and the periodic
                // schedule brings the next run.
                jobFinished(params, false);
            }
        }, "madar-watch").start();
        return true; // work continues on the thread
    }

    /**
     * Only the return value matters here, because the sweep thread is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Ask the system to reschedule the interrupted job.
        return true;
    }
}
