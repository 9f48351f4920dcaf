/*
 * Writes the running process's id to cb.pid in the Tomcat directory when the manager is built, and
 * deletePidFile removes that file. A file already holding this process's pid is kept without
 * rewriting, while one holding another pid is overwritten with a warning. A missing path container
 * or an I/O failure throws RuntimeException, so construction fails.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.OsUtils;
import com.oblavel.codebeamer.utils.PidFile;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PidManager {

	private static Logger logger = Logger.getLogger(PidManager.class);
	private PidFile cbPidFile;
	
	public PidManager() {
		cbPidFile = createPidFile();
	}

	public PidFile createPidFile() throws RuntimeException {

		CBPaths paths = CBPaths.getInstance();
		PidFile pidFile = null;

		if (paths == null) {
			logger.fatal("Path container is null!");
			throw new RuntimeException(new com.sun.star.lang.NullPointerException("Path container is null!"));
		}

		try {
			File file = new File(paths.getTomcatDir(), "cb.pid");
			pidFile = new PidFile(file);

			if (file.exists()) {
				long pidInFile = pidFile.read();
				if (OsUtils.getPid() == pidInFile) {
					logger.info("The PID file already exists with same process id: " + pidInFile);
					return pidFile;
				} else {
					logger.warn(pidFile.getAbsolutePath() + " contains pid: " + pidInFile + ", overwriting");
				}
			}
			pidFile.write();
		} catch (IOException ex) {
			logger.fatal(ex.toString(), ex);
			throw new RuntimeException(ex);
		}
		return pidFile;
	}
	
	public void deletePidFile() {
		if (cbPidFile != null ) {
			logger.info("Remove PID file: " + cbPidFile.getAbsolutePath() + " exists: " + cbPidFile.exists());
			cbPidFile.delete();
		} 
	}
}
