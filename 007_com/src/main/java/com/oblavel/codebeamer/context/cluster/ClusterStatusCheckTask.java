/*
 * Moves this node between MASTER and BACKUP cluster roles and starts or stops its background work
 * to match. run asks the decider for the wanted mode and picks one of two switch methods. Each
 * switch method first flips the shared ServerStatus, which returns false when the node is already
 * in that mode, so a repeated run with an unchanged mode only logs. Going to backup stops email
 * notifications, background processes, report jobs and the scheduled job manager, then clears the
 * cache. Going to master reloads configuration, clears the cache and starts the same services in
 * the reverse order. Every step catches and logs its own exception, so one failure does not stop
 * the steps after it.
 */
package com.oblavel.codebeamer.context.cluster;

import com.oblavel.codebeamer.ApplicationServerInfo;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.context.BackgroundProcessManager;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.manager.cluster.ServerModeChangeNotifyer;
import com.oblavel.codebeamer.manager.cluster.ServerModeDeciderManager;
import com.oblavel.codebeamer.manager.configuration.AbstractConfigurationManager;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;

public class ClusterStatusCheckTask implements Runnable {
    private static final Logger logger = Logger.getLogger(ClusterStatusCheckTask.class);
    private ServerModeDeciderManager serverModeDeciderService;
    private BackgroundProcessManager backgroundProcessManager;
    private ScheduledJobManager scheduledJobManager;
    private ReportScheduler reportScheduler;
    private EmailNotifications emailNotifications;
    private AbstractConfigurationManager configurationManager;
    private CacheManager cacheManager;
    private ServerModeChangeNotifyer serverModeChangeNotifyer;
    private ApplicationServerInfo applicationServerInfo;
    /**
     * The mode holder this task changes through its switch methods; other code can read the same
     * instance to report the node's state.
     */
    private ServerStatus serverStatus;

    public ClusterStatusCheckTask(ServerStatus serverStatus, AbstractConfigurationManager configurationManager, ApplicationServerInfo applicationServerInfo, ServerModeDeciderManager serverModeDeciderService, BackgroundProcessManager backgroundProcessManager, ScheduledJobManager scheduledJobManager, ReportScheduler reportScheduler, CacheManager cacheManager, ServerModeChangeNotifyer serverModeChangeNotifyer, EmailNotifications emailNotifications) {
        this.serverStatus = serverStatus;
        this.configurationManager = configurationManager;
        this.applicationServerInfo = applicationServerInfo;
        this.serverModeDeciderService = serverModeDeciderService;
        this.backgroundProcessManager = backgroundProcessManager;
        this.scheduledJobManager = scheduledJobManager;
        this.reportScheduler = reportScheduler;
        this.cacheManager = cacheManager;
        this.serverModeChangeNotifyer = serverModeChangeNotifyer;
        this.emailNotifications = emailNotifications;
    }

    @Override
    public void run() {
        try {
            // Any result other than BACKUP, including null, takes the master path.
            ServerMode mode = serverModeDeciderService.determineServerMode();
            // Cluster settings are read on every run. They are used only for log text and for the
            // list of notification recipients.
            ClusterConfig clusterConfig = Config.getClusterConfig();
            if (mode == ServerMode.BACKUP) {
                switchToBackupServer(clusterConfig);
            } else {
                switchToMasterServer(clusterConfig);
            }
        } catch (IllegalStateException ex) {
            logger.error("State of the application cannot be determinded", ex);
        }
    }

    private void switchToBackupServer(ClusterConfig clusterConfig) {
        // Returns false when the node is already BACKUP, so services are not stopped a second
        // time.
        if (!serverStatus.switchToBackupServer()) {
            // Logs the mode set in configuration, not the current mode, which is BACKUP here.
            logger.info(MessageFormatterUtil.format("Server started as {} is running as a BACKUP", clusterConfig.getServerConfig().getMode()));
            return;
        } else {
            logger.info("Swtich to backup");
        }

        // Stop order: notifications, background processes, report jobs, scheduled jobs; the cache
        // is cleared only after all of them have been asked to stop.
        stopEmailNotifications();
        stopBackgroundProcesses();
        stopReportJobs();
        shutdownScheduledJobManager();
        
        clearApplicationCache();
        if (serverStatus.isMasterServer()) {
            serverModeChangeNotifyer.sendMasterUnavailableNotification(clusterConfig.getServerStateChangeNotificationEmailsAsSet());
        }
    }

    private void switchToMasterServer(ClusterConfig clusterConfig) {
        // Returns false when the node is already MASTER, so nothing is reloaded or started twice.
        if (!serverStatus.switchToMasterServer()) {
            logger.info(MessageFormatterUtil.format("Server started as {} is running as a MASTER", clusterConfig.getServerConfig().getMode()));
            return;
        } else {
            logger.info("Swtich to master");
        }

        // Configuration is reloaded and the cache cleared before any service starts; the starts
        // run in the reverse of the stop order in switchToBackupServer.
        reloadConfiguration();
        clearApplicationCache();
        startEmailNotifications();
        startBackgroundProcesses();
        startReportJobs();
        startupScheduledJobManager();
        // switchToMasterServer has just set the mode to MASTER, so this check holds unless another
        // thread changes the status in between.
        if (serverStatus.isMasterServer()) {
            serverModeChangeNotifyer.sendMasterAvailableNotification(clusterConfig.getServerStateChangeNotificationEmailsAsSet());
        }
    }

    /**
     * Rebuilds the static Config from the configuration manager. Each helper below logs under the
     * same message text, so the stack trace is what shows which step failed.
     */
    private void reloadConfiguration() {
        try {
            Config.init(configurationManager, applicationServerInfo);
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    /**
     * Started last on the master path and shut down last among the services on the backup path.
     */
    private void startupScheduledJobManager() {
        try {
            scheduledJobManager.startup();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void shutdownScheduledJobManager() {
        try {
            scheduledJobManager.shutdown();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void startReportJobs() {
        try {
            reportScheduler.startJobs();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void stopReportJobs() {
        try {
            reportScheduler.stopJobs();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void startBackgroundProcesses() {
        try {
            backgroundProcessManager.startScheduler();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void stopBackgroundProcesses() {
        try {
            backgroundProcessManager.stopScheduler();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    /**
     * Clears every cache held by the Ehcache manager; both switch directions call this step.
     */
    private void clearApplicationCache() {
        try {
            cacheManager.clearAll();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    private void startEmailNotifications() {
        try {
            emailNotifications.startScheduler();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }

    /**
     * Paired with startEmailNotifications, but this calls shutdown rather than a scheduler stop.
     */
    private void stopEmailNotifications() {
        try {
            emailNotifications.shutdown();
        } catch (Exception e) {
            logger.error("Cache is not cleared", e);
        }
    }
}
