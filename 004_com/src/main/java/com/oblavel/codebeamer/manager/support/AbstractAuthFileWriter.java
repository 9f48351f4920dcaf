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

/**
 * General authentication file for different repositories
 * <li>the generation can happen in a separate thread, if an executor is set
 * <li>switchable by {@link #isWriteable()}
 * <li>the file content is written by the method implemented by the clients
 *
 */
public abstract class AbstractAuthFileWriter implements Runnable {
	private static final Logger logger = Logger.getLogger(AbstractAuthFileWriter.class);

	/** hold the executor bean */
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;

	/**
	 * Return the file to write into
	 * @return the file to write
	 */
	public abstract File getFile();

	/**
	 * Get the authentication file's encoding. If empty, the configured character encoding is used.
	 * @return the file encoding; null or empty if the configured one shall be used
	 */
	protected abstract String getEncoding();

	/**
	 * Write the content into the given BufferedWriter
	 * closing is done by the abstract class
	 * @param out into to write
	 * @return the number of lines written
	 * @throws Exception
	 */
	protected abstract long writeContent(BufferedWriter out) throws Exception;

	/**
	 * @return true, if the file shall be written
	 */
	protected abstract boolean isWriteable();

	/**
	 * @return the directory permission or <code>null</code>; example: 711
	 */
	protected String getDirectoryPermission() {
		return null;
	}

	/**
	 * Get the authentication file's permission.
	 * @return the file permission or <code>null</code>; example: 644
	 */
	protected String getFilePermission() {
		return null;
	}

	/**
	 * Write the content into the file, in an extra thread if an executor is set
	 */
	public void write() {
		// With an executor, the file is written on a pool thread and this returns at once. A
		// rejected task is logged at debug level and the write is skipped, not retried.
		if (isWriteable()) {
			try {
				if (threadPoolTaskExecutor != null) {
					threadPoolTaskExecutor.execute(this);
				}
				else {
					run();
				}
			}
			catch (TaskRejectedException ex) {
				logger.debug("Execution skipped", ex);
			}
			catch (RejectedExecutionException ex) {
				logger.debug("Execution skipped", ex);
			}
		}
	}

	/**
	 * Create if necessary
	 */
	public void createIfNotExists() {
		// Writes only when the file is missing, so an existing file keeps its content.
		if (getFile() != null && !getFile().exists()) {
			write();
		}
	}

	/**
	 * Do the file writing, may be called in separate thread
	 */
	@Override
	public void run() {
		final long beginTime = System.currentTimeMillis();
		final File authFile = getFile();

		if (authFile == null) {
			logger.debug("Unable to write to unknown file");
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Writing " + getFile().getAbsolutePath());
		}

		long writtenLines = 0;
		/*
		 * - create a new temp file, then the previous file will be deleted (if exists) and
		 * the new file renamed to the original
		 */
		File temp = null;
		try {
			File parentDir = authFile.getParentFile();
			// Permissions are applied only to a directory created here.
			if (parentDir != null && !parentDir.isDirectory()) {
				parentDir.mkdirs();
				Common.chmod(parentDir, getDirectoryPermission());
			}
			// The temp file sits in the target's directory, so the final rename stays within one
			// directory.
			temp = File.createTempFile("cbauthkey", null, parentDir);

			boolean done = false;

			// A null or empty subclass encoding falls back to the configured character encoding.
			String fileEncoding = StringUtils.isEmpty(getEncoding()) ? Config.getCharaterEncoding() : getEncoding();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), fileEncoding));
			try {
				writtenLines += writeContent(out);
				// Set only after writeContent returns; on an IOException the previous file is left
				// as it was.
				done = true;
			} catch (IOException ex) {
				logger.error("Writing " + authFile.getAbsolutePath() + " (" + temp.getAbsolutePath() + ") failed", ex);
			} finally {
				out.close();
			}
			if (done) {
				// The old file is deleted first, as renameTo may not replace an existing file on
				// every platform. If deletion fails, the old content stays.
				if (authFile.exists() && !authFile.delete()) {
					logger.error("<" + authFile.getAbsolutePath() + "> couldn't be deleted");
				}
				else {
					if (temp.renameTo(authFile)) {
						Common.chmod(authFile, getFilePermission());
					}
					else {
						logger.error("<" + temp.getAbsolutePath() + "> couldn't be renamed to <" + authFile.getAbsolutePath() + ">");
					}
				}
			}
		} catch (Throwable gex) {
			logger.error("Writing " + authFile.getAbsolutePath() + " failed", gex);
		} finally {
			// Removes the temp file whenever the rename did not happen, including after failures.
			if(temp != null && temp.exists()) {
				temp.delete();
			}
		}
		final long endTime = System.currentTimeMillis();
		NumberFormat numberFormat = NumberFormat.getInstance();
		logger.info("Wrote " + numberFormat.format(writtenLines) + " lines into: " + authFile.getAbsolutePath() + " elapsed: " + numberFormat.format(endTime - beginTime) + " ms.");
	}

	/**
	 * @param threadPoolTaskExecutor the threadPoolTaskExecutor to set
	 */
	public void setThreadPoolTaskExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
		this.threadPoolTaskExecutor = threadPoolTaskExecutor;
	}
}
