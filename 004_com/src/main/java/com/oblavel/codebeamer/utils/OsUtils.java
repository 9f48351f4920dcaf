/*
 * Finds the current JVM's process id once and caches it in a static field.
 */
package com.oblavel.codebeamer.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.log4j.Logger;

public abstract class OsUtils {
	private static final Logger logger = Logger.getLogger(OsUtils.class);
	
	private static long pid = -1;
	
	public static long getPid() {
		if (pid == -1) {
			try {
				RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

				String name = runtimeBean.getName();
				// The runtime name is parsed as the text before '@'; any failure is logged and
				// leaves pid at -1, so the next call tries again.
				String[] ids = name.split("@");
				pid = Long.parseLong(ids[0].trim());
				logger.debug("Pid: " + pid);
			} catch (Throwable ex) { 
				logger.error(ex.toString(), ex);
			}
		}
		return pid;
	}
	
}
