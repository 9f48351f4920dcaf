package com.oblavel.codebeamer.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/** PID handling: store/load/delete the PID-file.
 */
public class PidFile
{
    private static final Logger logger = Logger.getLogger(PidFile.class);

    /**
     * The file is written with the platform line separator after the pid, so read() must trim.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    private File file;

    public PidFile(File file) {
        this.file = file;
    }

    /** The processId-file; may be null. */
    protected File getFile() {
    	return file;
    }

	/** Delete the PID-file. */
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

    /**
     * Stores the PID of this process in the PID-file.
     * @throws IOException
     */
    public void write() throws IOException {
    	write(OsUtils.getPid());
    }

    /**
     * Stores the given PID in the PID-file.
     * @throws IOException
     */
    protected void write(long pidToWrite) throws IOException {
    	File pidFile = getFile();
    	// Only the direct parent is created and the mkdir result is ignored; a missing grandparent
    	// makes the write fail.
    	File parent = pidFile.getParentFile();
    	if (parent != null) {
    		parent.mkdir();
    	}

        logger.info( "Writing pid: " + pidToWrite + " into <" + pidFile.getAbsolutePath() + ">");
        FileUtils.writeStringToFile(pidFile, Long.toString(pidToWrite) + lineSeparator);
    }

    /** Read the PID stored in the PID-file, or -1 if it cannot be read. */
	public long read() {
        // Any failure, including a null file, missing file or non-numeric content, yields -1 and
        // is logged only at debug.
        long pid = -1;
    	try {
    		String readPid = FileUtils.readFileToString(getFile()).trim();
        	pid = Long.parseLong(readPid);
        } catch (Throwable ex){
        	logger.debug(ex.toString(), ex);
        }
        return pid;
	}

	@Override
	public String toString() {
		return file == null ? null : file.toString();
	}
}
