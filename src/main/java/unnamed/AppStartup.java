package unnamed;

import com.garnelin.cirrusinsight.app.Application;
import com.garnelin.cirrusinsight.app.DailyService;
import com.garnelin.cirrusinsight.crm.CrmSyncJobService;

/**
 * The work the application starts when its process starts, after crash reporting and fonts.
 */
public final class AppStartup {

    private AppStartup() {
    }

    /**
     * Starts the once-a-day service, which stops itself when today's run is done, and schedules
     * the CRM plan and config syncs again: the scheduler loses them with the process's jobs on a
     * reboot, and their intervals count from the sync dates kept in preferences, so scheduling
     * again does not restart the wait. Signed out, no CRM sync is scheduled.
     */
    public static void initialize(Application application) {
        DailyService.start(application);
        CrmSyncJobService.scheduleSyncJobs(application);
    }
}
