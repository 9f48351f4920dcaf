/*
 * Holds the request values for reporting a bug: the bug template id, the target tracker and the
 * test case. From these it builds the add-bug URL, fetches the prepared bug data from the session,
 * and reads and writes the user's default tracker setting. The template id does double duty, as a
 * URL parameter and as the session attribute name under which the prepared data is stored.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Form command bound from the bug-reporting request.
 */
public class ReportBugCommand {

    private final static Logger logger = Logger.getLogger(ReportBugCommand.class);

    /**
     * Also serves as the session attribute name in getPreparedBugTemplate.
     */
    private String bugTemplateId = null;
    private Integer tracker_id;
    private Integer testCaseId = null;


    public Integer getTracker_id() {
        return tracker_id;
    }

    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    public Integer getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(Integer testCaseId) {
        this.testCaseId = testCaseId;
    }

    public String getBugTemplateId() {
        return bugTemplateId;
    }

    public void setBugTemplateId(String bugTemplateId) {
        this.bugTemplateId = bugTemplateId;
    }
    
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    public String createAddBugUrl(final String baseUrl, boolean addTracker) {
        
        // baseUrl must not carry its own query string, because "?" is always appended; for example
        // baseUrl "/add.spr", template "t1", tracker 5 and test case 7 give
        // "/add.spr?bugTemplateId=t1&tracker_id=5&testCaseId=7".
        String url = new StringBuilder().append(baseUrl).append("?").append("bugTemplateId").append("=").append(bugTemplateId).toString();
        if (addTracker) {
            if (tracker_id != null) {
                url += "&tracker_id=" + tracker_id;
            } else {
                // The tracker parameter is simply left out and only a warning is logged.
                logger.warn("No tracker is selected where the bug should be added to!");
            }
        }
        if (testCaseId != null) {
            url += "&testCaseId=" + testCaseId;
        }
        
        return url;
    }


    /**
     * Gets the bug data what is saved into the session based on the template ID selected previously for this session 
     */
    protected TestRunnerAddBugData getPreparedBugTemplate(HttpServletRequest request) {
        // Any failure, including one from the autowiring step, is logged and turned into a null
        // result.
        try {
            ControllerUtils.autoWire(this, request);
            
            // gets the data of a bug from the session 
            HttpSession session = request.getSession();
            // A missing attribute returns null, and an attribute of another type fails the cast,
            // which the catch below handles.
            return (TestRunnerAddBugData) session.getAttribute(bugTemplateId);
        } catch (Throwable th) {
            logger.warn("Failed to get bug data from session, probably session is expired?", th);
        }
        return null;
    }

    public void loadSelectedTrackerFromUserSettings(UserDto user) {
        if (user != null) {
            // Without a saved setting the default is null, and the current tracker_id is left
            // unchanged.
            Integer previousTrackerId = UserSetting.TESTRUNNER_REPORT_BUG_DEFAULT_TRACKER_ID.getInteger(user, null);
            if (previousTrackerId != null) {
                this.tracker_id = previousTrackerId;
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Using previously selected tracker:" + tracker_id);
                }
            }
        }
    }

    /**
     * Nothing is stored unless both a tracker and a user are present.
     */
    public void saveSelectedTrackerToUserSettings(UserDto user) {
        if (getTracker_id() != null && user != null) {
            // save the tracker of the bug into the user settings
            UserSetting.TESTRUNNER_REPORT_BUG_DEFAULT_TRACKER_ID.setInteger(user, getTracker_id());
        }
    }

}
