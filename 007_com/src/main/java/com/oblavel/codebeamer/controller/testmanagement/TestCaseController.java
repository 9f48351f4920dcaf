/*
 * Serves an AJAX GET that renders the bugs reported against one test case since a start date.
 * Request parameters bind into the nested TestCaseReportedBugsCommand, and for a logged-in user
 * dates are parsed with that user's date format. checkBindErrors runs first, turning off caching
 * and rejecting any binding errors. The handler then loads the test case and collects its reported
 * bugs, plus all related bugs if asked, into one sorted set for the JSP.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.i18n.UserDateFormatPropertyEditor;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRunCriteriaBuilder;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class TestCaseController {

    private static Logger logger = Logger.getLogger(TestCaseController.class);

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Binding target for the reported-bugs request; the start date is either given explicitly or
     * derived from a count of months.
     */
    public static class TestCaseReportedBugsCommand {

        private Integer testCaseId;

        /**
         * Default look-back of six months, also used again when fromMonths is bound as null.
         */
        private static final Integer FROM_MONTHS_DEFAULT = 6;

        private Integer fromMonths = FROM_MONTHS_DEFAULT;

        private Date from = null;

        private boolean allRelatedBugs = false;

        /**
         * @return the testCaseId
         */
        public Integer getTestCaseId() {
            return testCaseId;
        }

        /**
         * @param testCaseId the testCaseId to set
         */
        public void setTestCaseId(Integer testCaseId) {
            this.testCaseId = testCaseId;
        }

        /**
         * @return the fromMonths
         */
        public Integer getFromMonths() {
            return fromMonths;
        }

        /**
         * @param fromMonths the fromMonths to set
         */
        public void setFromMonths(Integer fromMonths) {
            this.fromMonths = fromMonths;
        }

        /**
         * An explicit from always wins; otherwise the date is computed anew on each call and is
         * not stored.
         */
        public Date getFrom() {
            if (from == null) {
                // The getter resets a null fromMonths back to the default as a side effect.
                if (fromMonths == null) {
                    fromMonths = FROM_MONTHS_DEFAULT;
                }
                // Subtracts whole months from the current moment and truncates to midnight, so a
                // call at 14:30 with 6 months gives midnight on the same day of the month six
                // months earlier (Joda clamps day 31 to the last day of a shorter month).
                return new DateTime().minusMonths(fromMonths).withTimeAtStartOfDay().toDate();
            } else {
                return from;
            }
        }

        public void setFrom(Date from) {
            this.from = from;
        }

        public boolean isAllRelatedBugs() {
            return allRelatedBugs;
        }

        public void setAllRelatedBugs(boolean allRelatedBugs) {
            this.allRelatedBugs = allRelatedBugs;
        }

       
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }

    }

    /**
     * Anonymous requests get no custom Date editor and fall back to Spring's default Date
     * conversion.
     */
    @InitBinder
    protected void initBinder(WebDataBinder binder, HttpServletRequest request) {
        if (request != null) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            if (user != null) {
                binder.registerCustomEditor(Date.class, new UserDateFormatPropertyEditor(user, true));
            }
        }
    }

    /**
     * Renders the reported bugs of test cases for the hoverflyover
     * 
     * @param command
     *            {@link TestCaseReportedBugsCommand} seeded from the request params
     */
    @RequestMapping(value = "/ajax/testCaseReportedBugs.spr", method = RequestMethod.GET)
    public String testCaseReportedBugs(TestCaseReportedBugsCommand command, BindingResult bindingResult, Model model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Fails before any lookup, so a malformed parameter never reaches the data layer.
        checkBindErrors(bindingResult, response);

        logger.info("Getting reported bugs of " + command);
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        model.addAttribute("command", command);

        TrackerItemDto item = trackerItemManager.findById(currentUser, command.getTestCaseId());
        // A test case that cannot be found for this user is reported as an access rights failure.
        if (item == null) {
            throw new AccessRightsException();
        }
        TestCase<?> testCase = new TestCase<>(item, currentUser, applicationContext);
        model.addAttribute("testCase", testCase);

        TestRunCriteriaBuilder filter = new TestRunCriteriaBuilder().setFrom(command.getFrom());
        // The TreeSet orders bugs by REPORTED_BUGS_COMPARATOR and drops any that the comparator
        // deems equal, so bugs that are both reported and related appear once.
        TreeSet<TrackerItemDto> reportedBugs = new TreeSet<>(TestCase.REPORTED_BUGS_COMPARATOR);
        reportedBugs.addAll(testCase.getReportedBugs(filter));
        if (command.isAllRelatedBugs()) {
            // Related bugs are filtered by the same start date as the reported bugs.
            reportedBugs.addAll(testCase.getAllRelatedBugs(command.getFrom()));
        }
        model.addAttribute("reportedBugs", reportedBugs);
        // The start date is shown in the current user's own date format.
        String fromDateFormatted = command.getFrom() == null ? "" : currentUser.getDateFormat().format(command.getFrom());
        model.addAttribute("fromDateFormatted", fromDateFormatted);
        return "/testmanagement/reportedBugs.jsp";
    }

    /**
     * Package-private static helper; no-cache is set before the error check, so even a rejected
     * request's response is not cached.
     */
    static void checkBindErrors(BindingResult bindingResult, HttpServletResponse response) {
        ControllerUtils.setNoCache(response);
        if (bindingResult.hasErrors()) {
            logger.info("Binding errors:" + bindingResult);
            throw new IllegalArgumentException(bindingResult.toString());
        }
    }

}
