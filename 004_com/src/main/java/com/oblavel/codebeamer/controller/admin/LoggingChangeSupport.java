package com.oblavel.codebeamer.controller.admin;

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
	
	/** The logger */
	private static final Logger logger = Logger.getLogger(LoggingChangeSupport.class);
	
	/**
	 * Performs the changes of the logger configuration using the provided LOG4J properties.
	 * Returns list of the changes w.r.t. the previous configuration.
	 * 
	 * @param log4jchanges
	 * 	The log4j properties
	 * @return
	 * 	 list of the changes w.r.t. the previous configuration
	 * 
	 * @throws IOException
	 */
	public Set<LoggerLevelChanges> changeLogging(String log4jchanges) throws IOException {
		logger.info("Configuring LOG4J for the changes using log4j properties:\n<" + log4jchanges + ">\n");
		Properties log4jprops = new Properties();
		// The text is encoded with the platform default charset and then read back by
		// Properties.load as ISO-8859-1, so non-ASCII characters may not come back as typed.
		log4jprops.load( new ByteArrayInputStream(log4jchanges.getBytes()) );

		LoggerRepository hierarchy = LogManager.getLoggerRepository();
		// The snapshot must be taken before doConfigure, because the diff below can only be
		// computed against the state as it was before.
		Map<Logger, Level> loggerLevelsBefore = getLoggerLevels(hierarchy);
		
		
		PropertyConfigurator propertyConfigurator = new PropertyConfigurator();
		// Only the keys present in the properties are applied, so loggers not named there keep
		// their levels and show up in no change.
		propertyConfigurator.doConfigure(log4jprops, hierarchy);
		
		Map<Logger, Level> loggerLevelsAfter = getLoggerLevels(hierarchy); 
		
		return computeChanges(loggerLevelsBefore, loggerLevelsAfter);
	}
	
	
	/**
	 * Performs the undo of the log level changes given by <code>changes</code> 
	 * and returns the list of changes w.r.t. <code>changes</code>. 
	 * 
	 * @throws IOException 
	 */
	public Set<LoggerLevelChanges> undo(Set<LoggerLevelChanges> changes) throws IOException {
		// Undo goes through changeLogging, so the returned set is the inverse of the given one and
		// can itself be undone.
		return changeLogging( buildUndoProperties(changes) );
		
	}
	
	/**
	 * Builds LOG4J properties reverting the given changes. 
	 */
	private String buildUndoProperties(Set<LoggerLevelChanges> changes) {
		StringBuilder buf = new StringBuilder();
		for ( LoggerLevelChanges change : changes ) {
			// The literal "null" is written so that log4j clears the explicit level again, letting
			// the logger inherit from its parent as before.
			String oldLevel = (change.getOldLevel() == null) ? "null" : change.getOldLevel().toString(); 
			buf.append("log4j.logger.").append(change.getLogger().getName())
				.append("=").append( oldLevel ).append("\n");
		}
		return buf.toString();
	}
	
	/**
	 * Computes the changes between the <code>loggerLevelsBefore</code> and <code>loggerLevelsAfter</code>
	 */
	private Set<LoggerLevelChanges> computeChanges(Map<Logger,Level> loggerLevelsBefore, Map<Logger,Level> loggerLevelsAfter) {
		Set<Logger> loggers = new HashSet<Logger>();
		loggers.addAll( loggerLevelsBefore.keySet() );
		loggers.addAll( loggerLevelsAfter.keySet() );
		
		// A TreeSet ordered by logger name gives the view a stable, sorted order; two changes for
		// the same logger name would collapse into one.
		Set<LoggerLevelChanges> changes = new TreeSet<LoggerLevelChanges>();
		
		for ( Logger aLogger : loggers ) {
			Level oldLevel = loggerLevelsBefore.get(aLogger);
			Level newLevel = loggerLevelsAfter.get(aLogger); 
			
			// A logger that loses its explicit level (old set, new null) counts as a change, while
			// null to null does not.
			boolean levelChanged = (oldLevel ==null && newLevel != null) || ( oldLevel != null && ! oldLevel.equals(newLevel) );
			if ( levelChanged ) {
				changes.add( new LoggerLevelChanges(
						aLogger, oldLevel, newLevel
				));
			}
		}
		
		return changes;
	}
	
	/**
	 * Retrieves the levels of all loggers in a map.
	 *  
	 * @return
	 * 	a map containing all defined loggers and their levels.
	 */
	private Map<Logger, Level> getLoggerLevels(LoggerRepository hierarchy) {
		Map<Logger, Level> loggerLevels = new HashMap<Logger, Level>();
		
		// getCurrentLoggers does not include the root logger, so root level changes never appear
		// in the result.
		Enumeration enumLoggers = hierarchy.getCurrentLoggers();
		while (enumLoggers.hasMoreElements()) {
			Logger aLogger = (Logger) enumLoggers.nextElement();
			Level level = aLogger.getLevel();
			// The value is null for loggers that inherit their level rather than setting one.
			loggerLevels.put(aLogger, level);
		}
		
		return loggerLevels;
	}
	
	
	/*------------------------------------------------------------------------------
	 * 
	 *      CLASSES 
	 *
	 *------------------------------------------------------------------------------*/
	
	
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

		/**
		 * The ordering uses only the logger name; it matches equality only while each name appears
		 * once in a set.
		 */
		public int compareTo(LoggerLevelChanges o) {
			return LoggerComparatorByName.compare( getLogger(), o.getLogger() );
		}

		@Override
		public String toString() {
			return "LoggerLevelChanges[logger=" + getLogger() + ", oldLevel=" + getOldLevel() + ", newLevel=" + newLevel + "]";
		}
		
	}
	
	/**
	 * It throws NullPointerException for a logger without a name.
	 */
	private static final Comparator<Logger> LoggerComparatorByName = new Comparator<Logger>() {
		public int compare(Logger o1, Logger o2) {
			return o1.getName().compareTo( o2.getName() );
		}
	};
}
