/*
 * Writes the current process id, taken from OsUtils.getPid, to a file as one line and reads it
 * back. The query methods answer false or null for a null file instead of failing.
 */
package com.oblavel.codebeamer.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PidFile {
	
	private static final Logger logger = Logger.getLogger(PidFile.class);
	
	private static final String lineSeparator = System.getProperty("line.separator");
	
	private File file;
	
	public PidFile(File file) { 
		this.file = file;
	}
	
	protected File getFile() {
		return this.file;
	}
	
	public boolean delete() {
		return getFile() == null ? false : getFile().delete();
	}
	
	public boolean exists() {
		return getFile() == null ? false : getFile().exists();
	}
	
	public String getName() {
		return getFile() == null ? null : getFile().getName();
	}
	
	public String getAbsolutePath() { 
		return getFile() == null ? null : getFile().getAbsolutePath();
	}
	
	public void write() throws IOException {
		long pidToWrite = OsUtils.getPid();
		write(pidToWrite);
	}
	
	protected void write(long pidToWrite) throws IOException {
		File pidFile = getFile();
		File parent = pidFile.getParentFile();
		// a bare file name has no parent directory to create
		if (parent != null) {
			// mkdir creates only the immediate parent, not missing ancestors.
			parent.mkdir();
		}
		
		logger.info("Writing pid: " + pidToWrite + " into <" + pidFile.getAbsolutePath() + ">");
		// The id is followed by the platform line separator; read trims it off again.
		FileUtils.writeStringToFile(pidFile, Long.toString(pidToWrite) + lineSeparator);
	}
	
	/**
	 * Returns -1 when the file is missing, unreadable or holds no parsable number, logging the
	 * cause only at debug level.
	 */
	public long read() {
		long pid = -1;
		try {
			String readPid = FileUtils.readFileToString(getFile()).trim();
			pid = Long.parseLong(readPid);
		} catch (Throwable ex) {
			logger.debug(ex.toString(), ex);
		}
		
		return pid;
	}
	
	@Override
	public String toString() {
		return file == null? null : file.toString();
	}
	
}
