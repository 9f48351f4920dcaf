/*
 * Routes Velocity log messages to Log4j and downgrades errors to warnings on any thread that has
 * turned suppression on.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.template;

import org.apache.velocity.runtime.log.Log4JLogChute;

/**
 * Logs supressed velocity logs with different log level.
 */
public class VelocityLog4jLogger extends Log4JLogChute {

	/**
	 * Per-thread flag, so suppression on one thread never affects another; a thread that never
	 * called the setter reads as false.
	 */
	private static ThreadLocal<Boolean> supressErrors = new ThreadLocal<>();

	public static boolean isSupressErrors() {
		return Boolean.TRUE.equals(supressErrors.get());
	}

	public static void setSupressErrors(boolean supress) {
		supressErrors.set(supress);
	}

	/**
	 * Only ERROR becomes WARN, and only while the flag is set; other levels pass through
	 * unchanged.
	 */
	private int logAsWarningInsteadOfError(int level) {
		if (level==ERROR_ID && isSupressErrors()) {
			level = WARN_ID;
		}
		return level;
	}

	@Override
	public void log(int level, String message) {
		level = logAsWarningInsteadOfError(level);
		super.log(level, message);
	}

	@Override
	public void log(int level, String message, Throwable t) {
		level = logAsWarningInsteadOfError(level);
		super.log(level, message, t);
	}

}
