/*
 * Decides for each request whether the license state should send the user to another page,
 * returning that path or null to let the request through. The checks run in this order: an expired
 * license for a user with a current project, an evaluation period measured from the oldest
 * project's creation date, a blank company name, then seat counts for named licenses. Seat counts
 * come from a map cached in the instance and reloaded after two hours, after ten seconds once an
 * overrun is found, or on the next check after the license code fires a licenseCode change. Reads
 * and writes of that cache are synchronized on the instance.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class LicenseChecker implements PropertyChangeListener {
    private static final Logger logger = Logger.getLogger(LicenseChecker.class);
    private static final UserManager userManager = UserManager.getInstance();
    private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

    public static final String CONFIG_LICENSE_URL = "/sysadmin/configLicense.spr";
    public static final String LOW_LICENSE_URL = "/low_licenses.do";

    public static final String SYS_ADMIN_URL = "/sysadmin.do";

    public static final List<String> SYSADMIN_PATHS = Collections.unmodifiableList(Arrays.asList("/sysadmin",
                                                                                                 "/userdata",
                                                                                                 "/updateUser",
                                                                                                 "/logout",
                                                                                                 "/login"));

    /**
     * Static, so all instances share it. Once a non-null date is loaded it is never reloaded.
     * While it is null the DAO is queried again on each evaluation check.
     */
    private static Date oldestProjectCreationDate = null;

    private LicenseCode licenseCode;

    /**
     * usersPerLicense and nextCheck together form the seat-count cache, guarded by this. A null in
     * either forces a reload on the next named-license check.
     */
    private Map<String, LicenseUsers> usersPerLicense = null;
    private Date nextCheck = null;

    public LicenseChecker(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
        if (licenseCode != null) {
            // Registers for licenseCode changes so that propertyChange can drop the cache when the
            // license changes.
            licenseCode.addPropertyChangeListener("licenseCode", this);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // the license changed, force a new check
        synchronized (this) {
            // Both fields are cleared under the same lock that guards their reads, so no check
            // sees only one of them reset.
            this.usersPerLicense = null;
            this.nextCheck = null;
        }
    }

    public String checkIfLicensesValid(HttpServletRequest request) {
        ProjectDto project = ControllerUtils.getCurrentProject(request);
        if (project != null) {
            // User already logged in
            if (this.licenseCode.isExpired()) {
                // Clears the current project before redirecting to the license configuration page.
                ControllerUtils.setCurrentProject(request, null);
                logger.info("License is expired");
                return CONFIG_LICENSE_URL;
            }
        }

        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        // Applies only to evaluation licenses whose type string is not EVAL.
        if (this.licenseCode.isEval() && !"EVAL".equals(this.licenseCode.getType())) {
            // Check the age of oldest project
            if (oldestProjectCreationDate == null) {
                oldestProjectCreationDate = getOldestProjectCreationDate();
            }
            if (oldestProjectCreationDate != null) {
                Calendar now = Calendar.getInstance();
                // With getExpireDateInDays() of 30, demoBeginDate is 31 days ago. A project
                // created before that date means the evaluation has run past its period.
                now.add(Calendar.DAY_OF_YEAR, -(this.licenseCode.getExpireDateInDays() + 1));
                Date demoBeginDate = now.getTime();
                if (demoBeginDate.after(oldestProjectCreationDate)) {
                    globalMessages.error("errors.eval.expired");
                    logger.info("Evaluation period expired");
                    return CONFIG_LICENSE_URL;
                }
            }
        }

        if (StringUtils.isBlank(this.licenseCode.getCompanyName())) {
            logger.info("Invalid license in the checker.");
            // Show the config page
            globalMessages.error("errors.invalid.companyName");
            return CONFIG_LICENSE_URL;
        }

        // Checking if any named license exceeds
        Map<String, UserLicenseType> userLicenses = ControllerUtils.getCurrentUserLicenses(request);
        if (userLicenses != null && userLicenses.size() > 0) {
            // Keeps only entries with a non-null key and value whose type is of kind NAMED.
            Map<String, UserLicenseType> toCheck = new HashMap<String, UserLicenseType>(userLicenses.size());
            for (Map.Entry<String, UserLicenseType> userLicense : userLicenses.entrySet()) {
                // only NAMED licenses can exceed
                if (userLicense.getKey() != null && userLicense.getValue() != null
                        && userLicense.getValue().kindOf(LicenseKind.NAMED))
                    toCheck.put(userLicense.getKey(), userLicense.getValue());
            }

            if (toCheck.size() > 0) {
                boolean result = true;
                Date now = new Date();
                Map<String, LicenseUsers> licenseUsers = null;
                synchronized (this) {
                    // Reloads when nothing is cached or nextCheck has passed. The map is then used
                    // outside the lock through the local reference, so a concurrent reset does not
                    // affect this request.
                    if (this.usersPerLicense == null || this.nextCheck == null || this.nextCheck.before(now)) {
                        this.usersPerLicense = userManager.getUsersPerProductLicense(null);
                        this.nextCheck = new Date(System.currentTimeMillis()
                                + TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS)); // check again after 2 hours
                    }
                    licenseUsers = this.usersPerLicense;
                }

                for (Map.Entry<String, UserLicenseType> userLicense : toCheck.entrySet()) {
                    UserLicenseType type = userLicense.getValue();
                    LicenseUsers users = licenseUsers.get(userLicense.getKey());
                    // Licenses with no LicenseUsers entry are skipped. A negative available count
                    // is treated as an overrun.
                    if (users != null && users.getAvailable(type) < 0) {
                        globalMessages.error("errors.named.license.exceeds",
                                             users.getType(),
                                             userManager.getText(request,
                                                                 "user.licenseType." + type.getId(),
                                                                 type.toString()),
                                             users.getUsedLicenses(type),
                                             users.getUserLicense(type).getLicenses());
                        // Every overrun is added as a message before deciding, instead of stopping
                        // at the first one.
                        result = false;
                    }
                }

                if (!result) {
                    // Exposes the physical host id to the page the caller is redirected to.
                    request.setAttribute("HOSTID", licenseCode.getPhysicalHostId());

                    logger.info("Too many users");
                    synchronized (this) {
                        // check again after 10 seconds to see if there is no more overlimit
                        this.nextCheck = new Date(System.currentTimeMillis()
                                + TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
                    }

                    UserDto user = ControllerUtils.getCurrentUser(request);
                    if (EntityCache.getInstance(user).hasPermission(UserPermission.system_admin)) {
                        // The user is administrator, let him reach the sysadmin pages
                        for (String path : SYSADMIN_PATHS) {
                            // This is a substring match, so "/sysadmin" also lets through
                            // "/sysadmin/configLicense.spr". Admins on any other URI are sent to
                            // SYS_ADMIN_URL.
                            if (StringUtils.contains(request.getRequestURI(), path)) {
                                return null;
                            }
                        }

                        return SYS_ADMIN_URL;
                    } else {
                        // Regular users may still log out. Any other URI sends them to
                        // LOW_LICENSE_URL.
                        if (StringUtils.contains(request.getRequestURI(), "/logout")) {
                            return null;
                        }

                        // The user is a regular user, the current user must log off
                        return LOW_LICENSE_URL;
                    }
                }
            }
        }

        // Null means that no redirect is needed.
        return null;
    }

    private Date getOldestProjectCreationDate() {
        // When the DAO returns null, the evaluation-age check is skipped for this request.
        Date date = projectDao.findOldestCreatedAt();
        return date;
    }
}
