/*
 * Renders the system-admin page of signed-in users and login statistics. It reports whether any
 * installed user license is floating and lists live sessions, collapsed to one per user name and
 * remote address. It also adds daily login counts and online-time totals from UserSessionDao for a
 * chosen number of days.
 */
package com.oblavel.codebeamer.controller.admin.signin;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.security.acl.SessionData;
import com.oblavel.codebeamer.security.acl.SessionListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ListLoggedInUsers {
	
	@Autowired
	private LicenseCode licenseCode;
	
	@Autowired
	private UserSessionDao userSessionDao;
	
	@RequestMapping("/sysadmin/loggedinUsers")
	public String loggedinUsers(HttpServletRequest request, HttpServletResponse response, Model model) {
		// isFloating becomes true once any user license of any product license is of the floating
		// kind.
		boolean isFloating = false;
		for (ProductLicense productLicense : licenseCode.getProductLicenses()) {
			for (UserLicense userLicense : productLicense.getUserLicenses()) {
				if (userLicense.kindOf(LicenseKind.FLOATING)) {
					isFloating = true;
					break;
				}
			}
		}
		model.addAttribute("isFloating", isFloating);
		
		Map<String, SessionData> unique = new TreeMap<String, SessionData>();
		Collection<SessionData> sessions = SessionListener.getSessionValues();
		for (SessionData session : sessions) {
			if (session != null && session.getUser() != null) {
				// A session whose data throws while being read is skipped instead of failing the
				// page.
				try {
					String uniqueKey = session.getUser().getName() + "-" + session.getRemoteAddr();
					// put returns the session it replaced. If that older entry was accessed more
					// recently, it is put back, so each key keeps its most recently accessed
					// session.
					SessionData duplicate = unique.put(uniqueKey, session);
					if (duplicate != null && duplicate.getLastAccessedTime() > session.getLastAccessedTime()) {
						unique.put(uniqueKey, duplicate);
					}
				} catch (Throwable ex) {
					//Ignore session which is not applicable anymore
				}
			}
		}
		model.addAttribute("onlineUsers", unique.values());
		
		// A missing, blank or non-numeric nrOfLastDays parameter falls back to 14 days.
		int nrOfLastDays = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("nrOfLastDays")), 14);
		model.addAttribute("nrOfLastDays", nrOfLastDays);
		model.addAttribute("dailyLoggins", userSessionDao.findDailyLogginsStatsOfLastDays(nrOfLastDays));
		
		String onlineTimeGroupByUser = StringUtils.defaultIfEmpty(request.getParameter("onlineTimeGroupByUser"), "user");
		// Grouping by user is chosen when the parameter is "user", absent or empty; any other
		// value passes false to the DAO.
		boolean onlineTimeGroupBy = "user".equals(onlineTimeGroupByUser);
		model.addAttribute("onlineTime", userSessionDao.findOnlineTimeStatsOfLastDays(onlineTimeGroupBy, nrOfLastDays));
		model.addAttribute("onlineTimeGroupByUser", onlineTimeGroupByUser);

		// empty form bound as the command object
		Map<String, String> form = new HashMap<String, String>();
		model.addAttribute("command", form);
		
		return "/admin/listLoggedinUsers.jsp";
	}
		
}
