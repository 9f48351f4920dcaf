/*
 * Routes SVNKit's debug logging into log4j; setupSVNLog4jLogging installs an instance as SVNKit's
 * default log. Each message goes to a logger named "org.tmatesoft.svn" plus "." and the log type
 * name. java.util.logging levels are translated through a static table.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

class SvnLogAdapterForLog4j extends SVNDebugLogAdapter {
    private static Map<Level, Priority> julToLog4jLog = new LinkedHashMap<Level, Priority>();
    static {
    	julToLog4jLog.put(Level.OFF, org.apache.log4j.Level.OFF);
    	julToLog4jLog.put(Level.SEVERE, org.apache.log4j.Level.ERROR);
    	julToLog4jLog.put(Level.WARNING, org.apache.log4j.Level.WARN);
    	julToLog4jLog.put(Level.INFO, org.apache.log4j.Level.INFO);
    	julToLog4jLog.put(Level.CONFIG, org.apache.log4j.Level.INFO);
    	julToLog4jLog.put(Level.FINE, org.apache.log4j.Level.DEBUG);
    	julToLog4jLog.put(Level.FINER, org.apache.log4j.Level.TRACE);
    	julToLog4jLog.put(Level.FINEST, org.apache.log4j.Level.TRACE);
    	julToLog4jLog.put(Level.ALL, org.apache.log4j.Level.ALL);
    }
    private static final org.apache.log4j.Level DEFAULT_LOG_LEVEL = org.apache.log4j.Level.INFO;
    
    public static void setupSVNLog4jLogging() {
        SVNDebugLog.setDefaultLog(new SvnLogAdapterForLog4j());
    }
    
	private Priority log4jLogLevel(Level logLevel) {
		// CONFIG maps to INFO and FINER and FINEST both map to TRACE, while any level missing from
		// the table falls back to INFO.
		Priority log4jLogLevel = julToLog4jLog.get(logLevel);
		if (log4jLogLevel == null) {
			log4jLogLevel = DEFAULT_LOG_LEVEL;
		}
		return log4jLogLevel;
	}
	
	private Logger getLogger(SVNLogType logType) {
		// A null type gives plain "org.tmatesoft.svn"; a type named "network" gives
		// "org.tmatesoft.svn.network".
		return Logger.getLogger("org.tmatesoft.svn" + (logType == null ? "" : "." + logType.getName()));
	}
    
    public void log(SVNLogType logType, Throwable th, Level logLevel) {
        getLogger(logType).log(log4jLogLevel(logLevel), th.getMessage(), th);
    }

    public void log(SVNLogType logType, String message, Level logLevel) {
        getLogger(logType).log(log4jLogLevel(logLevel), message);
    }

    public void log(SVNLogType logType, String message, byte[] data) {
        // Only the message is logged, always at INFO; the byte data is not written.
        getLogger(logType).log(DEFAULT_LOG_LEVEL, message);
    }

}
