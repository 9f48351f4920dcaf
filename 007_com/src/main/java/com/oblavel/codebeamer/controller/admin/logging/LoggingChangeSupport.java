/*
 * Applies log4j logger settings, given as properties text, to the running logger hierarchy and
 * reports which loggers changed their level. changeLogging records every current logger's own
 * level, runs PropertyConfigurator on the parsed text, records the levels again and compares the
 * two maps into a set sorted by logger name. undo turns such a set back into properties that
 * restore each old level and sends them through changeLogging. Its result is therefore the set of
 * changes the undo itself made.
 */
package com.oblavel.codebeamer.controller.admin.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;

public class LoggingChangeSupport {
    private static final Logger logger = Logger.getLogger(LoggingChangeSupport.class);

    public Set<LoggerLevelChanges> changeLogging(String log4jchanges) throws IOException {
        logger.info("Configuring LOG4J for the changes using log4j properties:\n<" + log4jchanges + ">\n");

        // build properties from string
        Properties log4jprops = new Properties();
        log4jprops.load(new ByteArrayInputStream(log4jchanges.getBytes()));

        LoggerRepository hierarchy = LogManager.getLoggerRepository();

        // make a snapshot of logger levels to compute the changes
        Map<Logger, Level> loggerLevelsBefore = getLoggerLevels(hierarchy);

        // apply the changes
        new PropertyConfigurator().doConfigure(log4jprops, hierarchy);

        // make a snapshot of logger levels again
        Map<Logger, Level> loggerLevelsAfter = getLoggerLevels(hierarchy);

        // Loggers that the new configuration created appear only in the second snapshot, so they
        // are reported with a null old level.
        return computeChanges(loggerLevelsBefore, loggerLevelsAfter);
    }

    public Set<LoggerLevelChanges> undo(Set<LoggerLevelChanges> changes) throws IOException {
        return changeLogging(buildUndoProperties(changes));
    }

    private String buildUndoProperties(Set<LoggerLevelChanges> changes) {
        StringBuilder buf = new StringBuilder();
        for (LoggerLevelChanges change : changes) {
            // A null old level means the logger had no level of its own; writing "null" makes
            // log4j clear the level again, so the logger goes back to inheriting.
            String oldLevel = (change.getOldLevel() == null) ? "null" : change.getOldLevel().toString();
            buf.append("log4j.logger.")
                .append(change.getLogger().getName())
                .append("=")
                .append(oldLevel)
                .append("\n");
        }

        return buf.toString();
    }

    private Set<LoggerLevelChanges> computeChanges(Map<Logger, Level> loggerLevelsBefore, Map<Logger, Level> loggerLevelsAfter) {
        Set<Logger> loggers = new HashSet<Logger>();
        loggers.addAll(loggerLevelsBefore.keySet());
        loggers.addAll(loggerLevelsAfter.keySet());

        // The TreeSet orders entries through compareTo, which compares logger names; the names in
        // one repository are distinct, so no entry is dropped.
        Set<LoggerLevelChanges> changes = new TreeSet<LoggerLevelChanges>();
        for (Logger aLogger : loggers) {
            Level oldLevel = loggerLevelsBefore.get(aLogger);
            Level newLevel = loggerLevelsAfter.get(aLogger);
            // Null to null counts as unchanged. A level that goes from set to null counts as a
            // change, because equals(null) is false.
            boolean levelChanged = (oldLevel == null && newLevel != null) || (oldLevel != null && !oldLevel.equals(newLevel));
            if (levelChanged) {
                changes.add(new LoggerLevelChanges(aLogger, oldLevel, newLevel));
            }
        }

        return changes;
    }

    private Map<Logger, Level> getLoggerLevels(LoggerRepository hierarchy) {
        Map<Logger, Level> loggerLevels = new HashMap<Logger, Level>();

        // getCurrentLoggers does not include the root logger, so changes to the root level are
        // never reported.
        Enumeration enumLoggers = hierarchy.getCurrentLoggers();
        while (enumLoggers.hasMoreElements()) {
            Logger aLogger = (Logger)enumLoggers.nextElement();

            // getLevel gives only a level set directly on the logger, not the inherited one. A
            // child that inherits from a changed parent is therefore not listed.
            Level level = aLogger.getLevel();
            loggerLevels.put(aLogger, level);
        }
        return loggerLevels;
    }

    // returns >0 if o1>o2, 0 if o1=o2, <0 if o1<o2
    private final static Comparator<Logger> LoggerComparatorByName = new Comparator<Logger>() {
        @Override
        public int compare(Logger o1, Logger o2) {
            // Sorts by plain String order of the full dotted names, so "a.b" comes before "a.c".
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Holds one logger whose own level differs between the two snapshots; either level may be
     * null.
     */
    public static class LoggerLevelChanges implements Comparable<LoggerLevelChanges> {
        private Logger theLogger;
        private Level oldLevel;
        private Level newLevel;

        public LoggerLevelChanges(Logger logger, Level oldLevel, Level newLevel) {
            this.theLogger = logger;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }

        public Logger getLogger() {
            return theLogger;
        }

        public Level getOldLevel() {
            return oldLevel;
        }

        public Level getNewLevel() {
            return newLevel;
        }

        @Override
        public int compareTo(LoggerLevelChanges o) {
            return LoggerComparatorByName.compare(this.getLogger(), o.getLogger());
        }

        @Override
        public String toString() {
            return "LoggerLevelChanges[logger=" + getLogger() + ", oldLevel=" + getOldLevel() + ", newLevel=" + newLevel + "]";
        }
    }
}
