/*
 * Writes a file whose content, location, encoding and enablement come from a subclass, while the
 * file is never left half written. write() checks isWriteable(), then hands this Runnable to the
 * thread pool when one is set, or runs it on the caller's thread. run() writes the content into a
 * temp file beside the target, deletes the old target and renames the temp into its place, then
 * applies the file permission. Any temp file still left over is removed at the end, whatever the
 * outcome.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class AbstractAuthFileWriter implements Runnable {
	private static final Logger logger = Logger.getLogger(AbstractAuthFileWriter.class);

	private ThreadPoolTaskExecutor threadPoolTaskExecutor;

	/**
	 * Get the permission applied to the parent directory when it is created.
	 *
	 * @return the directory permission, or null for none
	 */
	protected String getDirectoryPermission() {
		return null;
	}

	/**
	 * Get the permission applied to the written file.
	 *
	 * @return the file permission, or null for none
	 */
	protected String getFilePermission() {
		return null;
	}

	/**
	 * Without an executor the whole write blocks the caller. A task the pool refuses is logged at
	 * debug level and dropped, so that call writes nothing and is not retried.
	 */
	public void write() {
		if (isWriteable()) {
			try {
				if (threadPoolTaskExecutor != null) {
					threadPoolTaskExecutor.execute(this);
				} else {
					run();
				}
			} catch (TaskRejectedException ex) {
				logger.debug("Execution skipped", ex);
			} catch (RejectedExecutionException ex) {
				logger.debug("Execution skipped", ex);
			}
		}
	}

	/**
	 * Writes only when a file is known and missing. getFile() is called twice here, so a subclass
	 * should return the same file each time.
	 */
	public void createIfNotExists() {
		if (getFile() != null && !getFile().exists()) {
			write();
		}
	}

	@Override
	public void run() {
		long beginTime = System.currentTimeMillis();

		File authFile = getFile();
		if (authFile == null) {
			logger.debug("Unable to write to unknown file");
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Writing " + getFile().getAbsolutePath());
		}

		// Stays 0 when writing fails, and the closing info log still reports it.
		long writtenLines = 0;
		File temp = null;
		try {
			File parentDir = authFile.getParentFile();
			// The directory permission is applied only when this method has to create the
			// directory.
			if (parentDir != null && !parentDir.isDirectory()) {
				parentDir.mkdirs();
				Common.chmod(parentDir, getDirectoryPermission());
			}

			// Creating the temp file in the target's own directory keeps the later rename inside
			// one directory; with no parent, createTempFile uses the system temp directory.
			temp = File.createTempFile("cbauthkey", null, parentDir);

			boolean done = false;
			// A null or empty subclass encoding falls back to the configured character encoding.
			String fileEncoding = StringUtils.isEmpty(getEncoding()) ? Config.getCharaterEncoding() : getEncoding();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), fileEncoding));
			try {
				// Only IOException is handled here. Other exceptions from writeContent reach the
				// outer Throwable catch, so done stays false and the target is left untouched.
				writtenLines += writeContent(out);
				done = true;
			} catch (IOException ex) {
				logger.error("Writing " + authFile.getAbsolutePath() + " (" + temp.getAbsolutePath() + ") failed", ex);
			} finally {
				out.close();
			}

			// The old target is deleted first because File.renameTo may fail when the destination
			// already exists.
			if (done) {
				// move the temp to the original file
				if (authFile.exists() && !authFile.delete()) {
					logger.error("<" + authFile.getAbsolutePath() + "> couldn't be deleted");
				} else {
					if (temp.renameTo(authFile)) {
						Common.chmod(authFile, getFilePermission());
					} else {
						logger.error("<" + temp.getAbsolutePath() + "> couldn't be renamed to <" + authFile.getAbsolutePath() + ">");
					}
				}
			}
		} catch (Throwable gex) {
			logger.error("Writing " + authFile.getAbsolutePath() + " failed", gex);
		} finally {
			// After a successful rename the temp name no longer exists, so this only removes a
			// temp file left by a failed write.
			if (temp != null && temp.exists()) {
				temp.delete();
			}
		}

		long endTime = System.currentTimeMillis();

		NumberFormat numberFormat = NumberFormat.getInstance();
		logger.info("Wrote "+numberFormat.format(writtenLines)+" lines into: "+authFile.getAbsolutePath()+" elapsed: "+numberFormat.format(endTime-beginTime) + " ms.");
	}

    /**
     * @param threadPoolTaskExecutor The threadPoolTaskExecutor to set.
     */
    public void setThreadPoolTaskExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
        this.threadPoolTaskExecutor = threadPoolTaskExecutor;
    }

	/**
	 * The file to write.
	 */
	public abstract File getFile();

	/**
	 * The encoding of the file.
	 */
	protected abstract String getEncoding();

	/**
	 * @param out
	 * @return the number of written lines
	 */
	protected abstract long writeContent(BufferedWriter out) throws Exception;

	/**
	 * Whether this writer can run, or not.
	 */
	protected abstract boolean isWriteable();

}
