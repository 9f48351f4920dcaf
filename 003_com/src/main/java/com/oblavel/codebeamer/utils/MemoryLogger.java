package com.oblavel.codebeamer.utils;

import java.util.TimerTask;

/**
 * Prints JVM memory usage. Should be scheduled to run regularly using java.util.Timer.
 */
public class MemoryLogger extends TimerTask {

	/**
	 * Shared by every scheduled instance of this task.
	 */
	private static final JVMLog jvmLog = new JVMLog();
	
	@Override
	public void run() {
		jvmLog.info();
	}
}
