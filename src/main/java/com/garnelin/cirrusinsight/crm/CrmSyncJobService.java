/*
 * Runs periodic background syncs through JobScheduler, one job per SyncType, and reschedules each
 * job after it runs. scheduleSync turns the days left until the next sync, computed from dates in
 * a private preferences file, into a minimum latency plus a deadline half as long again.
 * onStartJob calls the matching CrmJobService methods, records today's date for that type and
 * schedules the next run, so the chain continues only while jobs keep firing. cancelSyncJobs stops
 * the jobs and erases the stored dates.
 */
package com.garnelin.cirrusinsight.crm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import unnamed.DateUtils;

public class CrmSyncJobService extends JobService {
  private static final String LOG_TAG = CrmSyncJobService.class.getSimpleName();

  private static void logDebug(String message) {
    Log.d(LOG_TAG, message);
  }

  private static void scheduleSync(Context context, SyncType syncType) {
    // Example: 1 day left gives 86,400,000 ms of latency and a 129,600,000 ms deadline. 0 days
    // gives 0 for both, so the job may run at once.
    long syncInterval = SyncTracker.getInstance(context).getDaysUntilSync(syncType)
        * 24 * 60 * 60000L;
    long deadline = syncInterval + syncInterval / 2;

    // These extras let onStartJob recognise its own jobs (service type 1) and recover the sync
    // type from its code string.
    PersistableBundle bundle = new PersistableBundle();
    bundle.putString("keySyncType", syncType.toString());
    bundle.putInt("keyServiceType", 1);

    // Scheduling with the type's fixed job id replaces any pending job of that type instead of
    // adding a second one.
    JobInfo.Builder builder = new JobInfo.Builder(syncType.getJobId(),
        new ComponentName(context, CrmSyncJobService.class)).setMinimumLatency(syncInterval)
        .setOverrideDeadline(deadline).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setExtras(bundle);

    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    int resultCode = jobScheduler.schedule(builder.build());
    if (resultCode != JobScheduler.RESULT_SUCCESS) {
      Log.e(LOG_TAG, "unable to schedule crm sync: result = " + resultCode);
    }
  }

  public static void scheduleSyncJobs(Context context) {
    if (CrmHelper.isSignedIn(context)) {
      scheduleSync(context, SyncType.PLAN);
      if (CrmHelper.isInsightSalesforce(context)) {
        scheduleSync(context, SyncType.CONFIG);
      }
    }
  }

  public static void cancelSyncJobs(Context context) {
    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
        Context.JOB_SCHEDULER_SERVICE);
    jobScheduler.cancel(SyncType.PLAN.getJobId());
    // Uses the same condition under which CONFIG was scheduled.
    if (CrmHelper.isInsightSalesforce(context)) {
      jobScheduler.cancel(SyncType.CONFIG.getJobId());
    }
    // With the dates cleared, the next scheduleSyncJobs waits a full interval for each type.
    SyncTracker.getInstance(context).clearAll();
  }

  @Override
  public boolean onStartJob(final JobParameters jobParameters) {
    logDebug("onStartJob: id = " + jobParameters.getJobId());

    // Jobs without service type 1 do nothing here beyond returning false.
    if (jobParameters.getExtras().getInt("keyServiceType", -1) == 1) {
      String syncType = jobParameters.getExtras().getString("keySyncType",
          SyncType.PLAN.toString()).toUpperCase();
      SyncType syncEntry = SyncType.valueOf(syncType);

      switch (syncEntry) {
        case PLAN:
          CrmJobService.startBackgroundSyncNow(this);
          CrmJobService.startDeferredSync(this);
          break;
        case CONFIG:
          CrmJobService.startDefaultSync(this);
          break;
      }
      // Marking today before rescheduling makes getDaysUntilSync count 0 days since the last sync,
      // so the next job waits the full interval.
      SyncTracker.getInstance(this).markSynced(syncEntry);
      scheduleSync(this, syncEntry);
    }

    // false tells the scheduler the work is finished, since the sync itself runs in CrmJobService.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    logDebug("onStopJob: id = " + jobParameters.getJobId());
    // false asks the scheduler not to retry the stopped job.
    return false;
  }

  /**
   * Stores last-sync dates as yyyy-MM-dd strings keyed by each type's code. A fresh instance is
   * made per call and holds nothing but the context.
   */
  private static class SyncTracker {
    private Context context;

    public static SyncTracker getInstance(Context context) {
      return new SyncTracker(context);
    }

    private SyncTracker(Context context) {
      this.context = context;
    }

    private SharedPreferences.Editor createEditor() {
      return getPreferences().edit();
    }

    private SharedPreferences getPreferences() {
      return context.getSharedPreferences("com.garnelin.cirrusinsight.crm.synctracker",
          Context.MODE_PRIVATE);
    }

    public void clearAll() {
      createEditor().clear().commit();
    }

    public int getDaysUntilSync(SyncType syncEntry) {
      String lastSyncDate = getPreferences().getString(syncEntry.toString(), null);
      int daysUntilSync = 0;

      if (lastSyncDate == null) {
        daysUntilSync = syncEntry.getIntervalDays();
      } else {
        Date date = DateUtils.parseDate(lastSyncDate, "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar now = Calendar.getInstance();
        // Truncating now to the start of today makes the comparison count whole days.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        int daysSinceLastSync = 0;
        if (now.after(calendar)) {
          daysSinceLastSync = DateUtils.countUnits(calendar, now, Calendar.DATE);
        }

        // Example: CONFIG (7 days) last synced 3 days ago gives 7 - 3 = 4. Synced 8 days ago gives
        // -1, which leaves daysUntilSync at 0.
        int duration = syncEntry.getIntervalDays() - daysSinceLastSync;
        if (duration > 0) {
          daysUntilSync = duration;
        }
      }

      return daysUntilSync;
    }

    public void markSynced(SyncType syncEntry) {
      String today = DateUtils.formatDatePattern(new Date(), "yyyy-MM-dd");
      createEditor().putString(syncEntry.toString(), today).commit();
    }
  }

  public enum SyncType {
    /**
     * The code is both the preferences key and the string stored in the job extras. The job id
     * identifies each type's job in JobScheduler.
     */
    PLAN("plan", 1, 2001),
    CONFIG("config", 7, 2002);

    private String code;
    private int intervalDays;
    private int jobId;

    SyncType(String code, int intervalDays, int jobId) {
      this.code = code;
      this.intervalDays = intervalDays;
      this.jobId = jobId;
    }

    private int getIntervalDays() {
      return intervalDays;
    }

    private int getJobId() {
      return jobId;
    }

    @Override
    public String toString() {
      // Returns the lower-case code, not the enum name, which is why onStartJob upper-cases before
      // valueOf.
      return code;
    }
  }
}
