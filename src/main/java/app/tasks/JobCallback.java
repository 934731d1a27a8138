package app.tasks;

import android.app.job.JobParameters;
import android.content.Intent;

/**
 * Callbacks for a scheduled job: start it, stop it by id, handle an intent.
 */
public interface JobCallback {
    void startJob(JobParameters params);

    boolean stopJob(int jobId);

    void handleIntent(Intent intent);
}
