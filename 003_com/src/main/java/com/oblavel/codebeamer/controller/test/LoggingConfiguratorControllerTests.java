/*
 * Posts log4j property lines to the logging configurator controller and checks both the live
 * logger levels and the "loggingChanges" set the controller puts in its model. Two distinct
 * loggers are used: one named after this test class and one named after the controller class. The
 * first request changes only this test's logger, so the other must keep its level and be absent
 * from the change set. The second request sends two newline-separated lines changing both loggers,
 * and each reported old level is the level left by the previous step. The shared _request and
 * _response objects come from the base class and are reused for both calls.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.admin.LoggingChangeSupport;
import com.oblavel.codebeamer.controller.admin.LoggingConfiguratorController;
import com.oblavel.codebeamer.test.AbstractControllerTests;

import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * LoggingConfiguratorController test
 */
public class LoggingConfiguratorControllerTests extends AbstractControllerTests {

    /**
     * Logger named after this test class; its level is the one the first request targets.
     */
    private Logger logger = Logger.getLogger(LoggingConfiguratorControllerTests.class);
    private LoggingConfiguratorController controller;

    public void testChangingLog4jConfiguration() throws Exception {
        Logger otherLogger = Logger.getLogger(LoggingConfiguratorController.class);
        assertNotNull(otherLogger);
        assertTrue(logger != otherLogger);

        // ensure that the 'other' logger's current level != DEBUG
        otherLogger.setLevel(Level.TRACE);

        // current log4j level must not be DEBUG
        logger.setLevel(Level.ERROR);

        _request.setMethod("POST");

        // update the log4j configuration
        String log4jchanges = "log4j.logger." + logger.getName() + "=" + Level.DEBUG;
        _request.setParameter("log4jchanges", log4jchanges);

        ModelAndView mav = controller.handleRequest(_request, _response);

        assertEquals("Logging level must have changed to DEBUG", Level.DEBUG, logger.getLevel());
        assertEquals("Logging level of the other logger is not changed", Level.TRACE, otherLogger.getLevel());

        assertLogLevelChanged(mav, logger, Level.ERROR, Level.DEBUG);
        // otherLogger is not named in the submitted line, so it must have no entry in
        // "loggingChanges".
        assertNoLogLevelChange(mav, otherLogger);

        // update the log4j configuration
        log4jchanges = "log4j.logger." + otherLogger.getName() + "=" + Level.INFO;
        log4jchanges += "\n";
        log4jchanges += "log4j.logger." + logger.getName() + "=" + Level.INFO;
        _request.setParameter("log4jchanges", log4jchanges);

        mav = controller.handleRequest(_request, _response);

        // verify the log levels again
        assertEquals("Logging level must have changed to INFO", Level.INFO, logger.getLevel());
        assertEquals("Logging level must have changed to INFO", Level.INFO, otherLogger.getLevel());

        // Old levels come from the previous step: DEBUG set by the first request for this logger,
        // TRACE set at the start for the other.
        assertLogLevelChanged(mav, logger, Level.DEBUG, Level.INFO);
        assertLogLevelChanged(mav, otherLogger, Level.TRACE, Level.INFO);
    }

    /**
     * Casts the "loggingChanges" model entry; the assertion fails if the controller did not put it
     * there.
     */
    @SuppressWarnings("unchecked")
    private Set<LoggingChangeSupport.LoggerLevelChanges> getLogLevelChanges(ModelAndView mav) {
        Set<LoggingChangeSupport.LoggerLevelChanges> logLevelChanges = (Set<LoggingChangeSupport.LoggerLevelChanges>)mav.getModel().get("loggingChanges");
        assertNotNull(logLevelChanges);
        return logLevelChanges;
    }

    /**
     * Linear search by equals on getLogger; returns null when the logger has no change entry.
     */
    private LoggingChangeSupport.LoggerLevelChanges findLogLevelChange(Set<LoggingChangeSupport.LoggerLevelChanges> changes, Logger theLogger) {
        for (LoggingChangeSupport.LoggerLevelChanges loggerLevelChange : changes) {
            if (loggerLevelChange.getLogger().equals(theLogger)) {
                return loggerLevelChange;
            }
        }
        return null;
    }

    private void assertNoLogLevelChange(ModelAndView mav, Logger theLogger) {
        assertNull(findLogLevelChange(getLogLevelChanges(mav), theLogger));
    }

    /**
     * Requires an entry for the logger whose old and new levels both match the expected values.
     */
    private void assertLogLevelChanged(ModelAndView mav, Logger theLogger, Level expectedOldLevel, Level expectedNewLevel) {
        LoggingChangeSupport.LoggerLevelChanges change = findLogLevelChange(getLogLevelChanges(mav), theLogger);
        assertNotNull(change);
        assertEquals(theLogger, change.getLogger());
        assertEquals(expectedOldLevel, change.getOldLevel());
        assertEquals(expectedNewLevel, change.getNewLevel());
    }

    public void setController(LoggingConfiguratorController controller) {
        this.controller = controller;
    }
}
