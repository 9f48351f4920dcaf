package com.oblavel.codebeamer.persistence.util.exception;

import org.apache.log4j.Level;

/**
 * An exception that tells at which level it is to be logged.
 */
public interface IExceptionWithLogLevel {

	/**
	 * @return the log level, or null to use the default one
	 */
	Level getLogLevel();
}
