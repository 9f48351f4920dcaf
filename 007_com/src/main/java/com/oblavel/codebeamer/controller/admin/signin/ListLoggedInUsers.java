/*
 * Builds the admin page that lists logged-in users together with license and usage statistics. It
 * scans the installed licenses for floating user licenses and loads the current user sessions.
 * When more than one product or user license type is installed, it sums the floating licenses in
 * use. It then adds daily-login and online-time statistics for a day window taken from the
 * request. Everything goes into the model for listLoggedinUsers.jsp.
 */
package com.oblavel.codebeamer.controller.admin.signin;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.license.UserLicenseSessions;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    @Autowired
    private UserManager userManager;

    /**
     * renders the list page of the loggedin users
     *
     * @param request  HTTP request
     * @param response HTTP response
     * @return the view name
     */
    @RequestMapping("/sysadmin/loggedinUsers")
    public String loggedinUsers(HttpServletRequest request, HttpServletResponse response, Model model) {
        // True if any user license of any product is floating; break leaves only the inner loop,
        // but once set the flag stays true.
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

        List<UserSessionDto> userSessions = userManager.getUserSessions();

        model.addAttribute("userSessions", userSessions);
        model.addAttribute("licenseCode", licenseCode);

        // Licenses are shown when several products are licensed or the main product has several
        // user license types; for example, one product with two types gives true, and one product
        // with one type gives false.
        boolean showLicenses = licenseCode.getLicensedProducts().size() > 1 || licenseCode.getProductLicense().getUserLicenseTypes().size() > 1;

        model.addAttribute("showLicenses", showLicenses);

        if (showLicenses) {
            int licensesInuse = 0;
            List<UserLicenseSessions> usedLicenses = new ArrayList<UserLicenseSessions>();

            // Only floating licenses with at least one seat in use are counted. For example, two
            // floating types with 3 and 0 seats in use give licensesInuse 3 and one entry in
            // usedLicenses.
            for (Map<UserLicenseType, UserLicenseSessions> userLicenses : userManager.getUserLicenseSessions(userSessions, true).values()) {
                for (UserLicenseSessions userLicense : userLicenses.values()) {
                    if (userLicense.kindOf(LicenseKind.FLOATING) && (userLicense.getInUse() > 0)) {
                        licensesInuse += userLicense.getInUse();
                        usedLicenses.add(userLicense);
                    }
                }
            }

            model.addAttribute("licensesInuse", licensesInuse);
            model.addAttribute("usedLicenses", usedLicenses);
        }

        // Defaults to 14 when the parameter is missing, blank or not a number; other values are
        // passed on unchanged, with no range check.
        int nrOfLastDays = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("nrOfLastDays")), 14);

        model.addAttribute("nrOfLastDays", nrOfLastDays);
        model.addAttribute("dailyLoggins", userSessionDao.findDailyLogginsStatsOfLastDays(nrOfLastDays));

        // Defaults to "user"; any other value sets the grouping flag to false.
        String onlineTimeGroupByUser = StringUtils.defaultIfEmpty(request.getParameter("onlineTimeGroupByUser"), "user");
        boolean onlineTimeGroupBy = "user".equals(onlineTimeGroupByUser);

        model.addAttribute("onlineTime", userSessionDao.findOnlineTimeStatsOfLastDays(onlineTimeGroupBy, nrOfLastDays));
        model.addAttribute("onlineTimeGroupByUser", onlineTimeGroupByUser);

        // An empty map serves as the form backing object named "command".
        Map<String, String> form = new HashMap<String, String>();
        model.addAttribute("command", form);

        return "/sysadmin/listLoggedinUsers.jsp";
    }
}
