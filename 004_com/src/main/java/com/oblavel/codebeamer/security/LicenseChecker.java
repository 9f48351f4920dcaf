package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to check if licenses are valid.
 * 
 */
class LicenseChecker {

	/**
	 * Returns null to let the request continue normally, or a URL to forward to instead.
	 */
	private static final Logger logger = Logger.getLogger(LicenseChecker.class);

	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	private static Date oldestProjectCreationDate = null;

	static final String CONFIG_LICENSE_URL = "/sysadmin/configLicense.spr";

	static final String LOW_LICENSE_URL = "/low_licenses.do";

	static final String SYS_ADMIN_URL = "/sysadmin.do";
	
	static final List<String> SYSADMIN_PATHS = Collections.unmodifiableList(Arrays.asList(new String[]{"/sysadmin", "/userdata", "/updateUser", "/logout", "/login"}));

	/**
	 * Batch license check of evaluation versions and user licenses limit.
	 */
	public String checkIfLicensesValid(HttpServletRequest request) {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// The expiry check only applies once a project is selected; the selection is cleared so
		// the forward does not keep it.
		if (project != null && licenseCode.isExpired()) {
			ControllerUtils.setCurrentProject(request, null);
			logger.info("License is expired");
			return CONFIG_LICENSE_URL;
		}

		GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		// check for non free edition, that could be only EVAL
		if (licenseCode.isEval() && !"codeBeamer FREE Edition".equals(licenseCode.getType())) {

			// check if the evaluation period has expired and the login should be denied
			if (oldestProjectCreationDate == null) {
				// get the oldest project creation date
				oldestProjectCreationDate = getOldestProjectCreationDate();
			}

			if (oldestProjectCreationDate != null) {
				// eval mode allows the licensed number of days + 1

				Calendar now = Calendar.getInstance();
				// Example: with 30 licensed days, evaluation ends once the oldest project is more
				// than 31 days old.
				now.add(Calendar.DAY_OF_YEAR, -(licenseCode.getExpireDateInDays() + 1));

				Date demoBeginDate = now.getTime();
				if (demoBeginDate.after(oldestProjectCreationDate)) {
					globalMessages.error("errors.eval.expired");
					logger.info("Evaluation period expired");
					return CONFIG_LICENSE_URL;
				}
			}
		}

		UserLicense userLicense = licenseCode.getUserLicense();
		if (userLicense != null && userLicense.kindOf(LicenseKind.NAMED)) {
			// check estimations after Named User license is loaded
			LicenseUsers activeUsers = licenseCode.getLicensedUsers(licenseCode.getType());
			// A negative number available means more named users are in use than the license
			// allows.
			if (activeUsers.getAvailable(userLicense.getType()) < 0) {
				// too much Named users
				globalMessages.error("errors.named.license.exceeds",
						activeUsers.getType(),
						userLicense.getUserType().toString(),
						activeUsers.getUsedLicenses(userLicense.getType()),
						userLicense.getLicenses());
				request.setAttribute("HOSTID", licenseCode.getPhysicalHostId());
				logger.info("Too many users");
				UserDto user = ControllerUtils.getCurrentUser(request);
				// System admins may still reach any URI containing one of SYSADMIN_PATHS. Any
				// other URI goes to the sysadmin page.
				if (Acl.hasUserPermission(user, "system_admin", GroupDto.ACCOUNT_GROUP)) {
					// system admin pages, login and logout keep the normal flow (i.e. hand over to other filters/servlets/jsps)
					for (String path : SYSADMIN_PATHS) {
						if (StringUtils.contains(request.getRequestURI(), path)) {
							return null;
						}
					}
					return SYS_ADMIN_URL;
				} else if (StringUtils.contains(request.getRequestURI(), "/logout")) {
					return null;
				} else {
					return LOW_LICENSE_URL;
				}
			}
		}
		return null;
	}

	private Date getOldestProjectCreationDate()
	{
		Date date = projectDao.findOldestCreatedAt();
		return date;
	}

}
