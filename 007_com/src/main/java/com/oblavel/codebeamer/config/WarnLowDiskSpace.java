/*
 * Checks free space on the volume holding the install directory and warns system admins by email
 * or as a page error when it drops under a megabyte or percentage limit. getWarning measures the
 * disk and caches the message for five minutes. The private warnLowDiskSpace then applies the
 * enabled flag and a per-channel throttle, and hands the message to a consumer. Both channels
 * share lastWarnTime, which the request path saves and restores so that page warnings do not hold
 * back emails. Settings come from the interactive section of the configuration through readConfig
 * on the shared instance.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.admin.SMTPAppender;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Configuration file holder for the low disk space warning.
 * Example syntax:
 * <pre>
 *      <warnLowDiskSpace>
 *          <enabled>true</enabled>
 *          <!-- Minimum free disk in MegaBytes -->.
 *          <minFreeDisk>10240</minFreeDisk>
 *      </warnLowDiskSpace>
 * </pre>
 */
public class WarnLowDiskSpace implements Cloneable {

    private static final Logger logger = Logger.getLogger(WarnLowDiskSpace.class);

    private boolean enabled = true;
    /**
     * Threshold in megabytes, compared against usable bytes divided by MBYTES.
     */
    private long minFreeDisk = 10240;
    /**
     * Minimum free share of the total disk size, in whole percent.
     */
    private long minPercentage = 5;
    /**
     * When blank, warnings go to the addresses of activated system admins instead.
     */
    private String emailTo = null;
    /**
     * Minimum seconds between warning emails; 24*60*60 is one day.
     */
    private int emailFrequency = 24*60*60;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getMinFreeDisk() {
        return minFreeDisk;
    }

    public void setMinFreeDisk(long minFreeDisk) {
        this.minFreeDisk = minFreeDisk;
    }

    public long getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(long minPercentage) {
        this.minPercentage = minPercentage;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public int getEmailFrequency() {
        return emailFrequency;
    }

    /**
     * Values below 3600 are raised to 3600, so 600 becomes 3600 while 7200 is kept.
     */
    public void setEmailFrequency(int emailFrequency) {
        // once an hour max
        this.emailFrequency = Math.max(emailFrequency, 3600);
    }

    @Override
    public String toString() {
          return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Epoch milliseconds of the last notification; 0 makes the elapsed time huge, so the first
     * warning always passes the throttle.
     */
    private long lastWarnTime = 0;

    @Autowired
    private UserManager userManager;

    /**
     * An explicit emailTo wins; otherwise the addresses of activated system admins are used.
     */
    private Collection<String> getEmailsToNotify() {
        Collection<String> emails = new ArrayList<>();
        if (!StringUtils.isBlank(emailTo)) {
            emails = UserDto.splitEmails(emailTo);
        } else {
            emails = getSysadminUserEmails();
        }
        return emails;
    }

    private Collection<String> getSysadminUserEmails() {
        // LinkedHashSet drops addresses shared by several admins and keeps the order findSysAdmins
        // returns, which sendWarningEmail uses to pick the sender.
        Set<String> emails = new LinkedHashSet<>();
        List<UserDto> sysadmins = userManager.findSysAdmins();
        if (!CollectionUtils.isEmpty(sysadmins)) {
            for (UserDto sys: sysadmins) {
                // Only activated admins contribute addresses.
                if (sys.isActivated()) {
                    emails.addAll(sys.getEmails());
                }
            }
        }
        if (CollectionUtils.isEmpty(emails)) {
            logger.warn("None of the System-admin users has email addresses! :Sysadmins:" + sysadmins);
        }
        return emails;
    }

    public void warnLowDiskSpaceInEmail() {
        // Sends only if at least emailFrequency seconds have passed since the last email, as long
        // as a warning is active.
        warnLowDiskSpace(warning -> sendWarningEmail(warning), emailFrequency);
    }

    protected void sendWarningEmail(String warning) {
        Collection<String> emails = getEmailsToNotify();
        // Returns without sending when no recipient is found, for example when emailTo is blank
        // and no activated admin has an address.
        if (CollectionUtils.isEmpty(emails)) {
            logger.warn("Can not send notification email because email recipients is empty:" + emails);
            return;
        }

        try {
            MailMessage msg = SMTPAppender.createMailMessage();
            String cbURL = Config.getLocationURL().getCodeBeamerBaseUrl(true);
            // The sender is the first admin address even when recipients come from emailTo; with
            // no admin addresses the From value set by createMailMessage stays.
            Collection<String> sysadmins = getSysadminUserEmails();
            if (!sysadmins.isEmpty()) {
                msg.setFrom(sysadmins.iterator().next());
            }
            String subject = warning + " on " + cbURL;
            String body = subject;
            msg.setSubject(subject);
            msg.setText(body, false);
            // Recipients go in Bcc, so they do not see each other's addresses.
            msg.addBcc( emails.toArray(new String[]{}));
            // send without waiting

            EmailNotifications.getInstance().scheduleEmailSend(msg);
        } catch (Throwable th) {
            // Any Throwable from building or scheduling the mail is logged here, so a mail failure
            // does not reach the caller.
            logger.error("Failed to send warning " + warning + " to " + emails, th);
        }
    }

    private void warnLowDiskSpace(Consumer<String> notify, long frequencyInSeconds) {
        if (!isEnabled()) {
            return;
        }
        // Checked before the throttle, so a healthy disk returns early and leaves lastWarnTime
        // untouched.
        String warning = getWarning();
        if (StringUtils.isBlank(warning)) {
            return;
        }
        // print it once per arbitrary period of time, as long as the warning is on
        long secSinceLastWarning = (System.currentTimeMillis() - lastWarnTime) / 1000;
        // Example: with a frequency of 86400 and the last warning 3600 s ago, 3600 < 86400, so
        // nothing is sent.
        if (secSinceLastWarning < frequencyInSeconds) {
            if (logger.isDebugEnabled()) {
                logger.debug("Don't log too much, once per " + frequencyInSeconds + " seconds max:" + warning);
            }
            return;
        }
        // The time is recorded before notify runs, so the period counts from the attempt even if
        // sending fails.
        lastWarnTime = System.currentTimeMillis();
        notify.accept(warning);
    }

    public void warnLowDiskSpace(HttpServletRequest request) {
        if (request == null) {
            return;
        }
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        if (currentUser == null) {
            return;
        }
        // Admin status comes from the per-user entity cache.
        EntityCache entityCache = EntityCache.getInstance(currentUser);
        boolean isSystemAdmin = entityCache.isSystemAdmin();
        if (!isSystemAdmin) {
            // only system-admins care about this
            return;
        }
        // A period of 1 second shows the message on nearly every admin request. lastWarnTime is
        // restored afterwards, so a page warning does not delay the next email.
        long emailWarnTime = lastWarnTime;
        // The message is added as an error to the local messages of this request.
        warnLowDiskSpace(warning -> GlobalMessages.getLocalMessages(request).error(warning), 1);
        lastWarnTime = emailWarnTime;
    }

    private String warningCached = "";
    private long lastCheckTime = 0;

    private String getWarning() {
        // cache it for 5 minutes
        if (System.currentTimeMillis() - lastCheckTime < 5 * 60 * 1000) {
            // Inside the window the cached text is returned, even an empty one, so a filling disk
            // is noticed up to five minutes late.
            return warningCached;
        }
        // The check time is set before measuring, so the next measurement waits five minutes
        // whatever happens below.
        lastCheckTime = System.currentTimeMillis();
        File installDir = new File(CBPaths.getInstance().getCbInstallDir());
        long usableSpace = installDir.getUsableSpace();
        long totalSpace  = installDir.getTotalSpace();
        if (logger.isDebugEnabled()) {
            logger.debug("Checking disk space in directory:" + installDir + ":" + toString());
        }
        // Reset so that a recovered disk clears an earlier warning.
        warningCached = "";
        // Example: 8 GB usable of 500 GB gives 1.6, truncated to 1 percent, which is below the
        // default 5.
        int pctFree = (int)(100.0 * usableSpace / totalSpace);
        long usableSpaceMB = usableSpace / MBYTES;
        if (pctFree < getMinPercentage()) {
            warningCached = "Free disk is low: only " +  pctFree + "% is free (" + usableSpaceMB + " MBytes)";
        }
        // Checked last, so when both limits are broken the megabyte message replaces the
        // percentage one; with the defaults, 8192 MB free gives this message.
        if (usableSpaceMB < getMinFreeDisk()) {
            warningCached = "Free disk is low: only " +  usableSpaceMB + " MBytes are free!";
        }
        if (!StringUtils.isBlank(warningCached)) {
            logger.warn(warningCached);
        }
        return warningCached;
    }

    /**
     * Shared instance returned by getInstance; its lastWarnTime and cache are shared by all
     * callers.
     */
    private static final WarnLowDiskSpace INSTANCE = new WarnLowDiskSpace();

    public static WarnLowDiskSpace getInstance() {
        return INSTANCE;
    }

    public void readConfig(Configuration config) {
        try {
            // The warnLowDiskSpace section is looked up inside the interactive subset.
            Configuration subconfig = config.subset("interactive");
            new PropertyInjectorConfig(subconfig, "warnLowDiskSpace", this);
            logger.info("Configured as :" + this);
        } catch (Exception ex) {
            // Failures are logged at info level and not rethrown, so fields keep whatever values
            // they had when the error occurred.
            logger.info("Can not read configuration from general.xml!", ex);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow field copy, including lastWarnTime, the cached warning and the user manager
        // reference.
        return super.clone();
    }

    /**
     * Bytes per megabyte, 1024 * 1024.
     */
    private static final long MBYTES = 1024 * 1024;
}
