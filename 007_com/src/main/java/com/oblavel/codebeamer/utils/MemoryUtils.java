/*
 * Looks for a JVM heap dump of the current process, a file named java_pid<pid>.hprof, first in the
 * install directory and then in the JVM working directory. Both public methods walk the same
 * two-entry candidate list in that order. isOutMemoryExceptionOccurred counts only a dump newer
 * than Config.getStartDate(). getMemoryDumpLocation returns the first existing file whatever its
 * age.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MemoryUtils {
	private static final Logger logger = Logger.getLogger(MemoryUtils.class);

	public static boolean isOutMemoryExceptionOccurred() {
		List<String> possibleDumpLocations = getPossibleDumpLocations();
		for (String dumpLocation : possibleDumpLocations) {
			if (logger.isDebugEnabled()) {
				logger.debug("Check dump exists: " + dumpLocation);
			}
			File dumpFile = new File(dumpLocation);
			// An existing file that is not newer than Config.getStartDate() is skipped, so a
			// file's presence alone does not give true.
			if (dumpFile.exists() && FileUtils.isFileNewer(dumpFile, Config.getStartDate())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Heap dump exists: " + dumpLocation);
				}
				return true;
			}
		}
		return false;
	}
	
	/** @return the name and location of the heap dump (if any). */
	public static String getMemoryDumpLocation() {
		List<String> possibleDumpLocations = getPossibleDumpLocations();
		for (String dumpLocation : possibleDumpLocations) {
			File dumpFile = new File( dumpLocation );
			// No age check here, so an older dump is returned too; null only when neither
			// candidate exists.
			if (dumpFile.exists()) {
				return dumpFile.getAbsolutePath();
			}
		}
		return null;
	}
	
	private static List<String> getPossibleDumpLocations() {
		List<String> filePathList = new ArrayList<String>();
		
		String cbHomePath = CBPaths.getInstance().getCbInstallDir();
		String vmWorkDirectory = System.getProperty("user.dir");
		// If the pid lookup failed, getPid returns -1 and the name becomes java_pid-1.hprof.
		long pid = OsUtils.getPid();
		String fileName = "java_pid" + pid + ".hprof";
		// The install directory is joined without adding a separator, unlike the working directory
		// on the next line, so its value is used as a prefix exactly as returned.
		filePathList.add(new String(cbHomePath + fileName));
		filePathList.add(new String(vmWorkDirectory + File.separator + fileName));

		return filePathList;
	}
}
