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
 * Abstract class for writing authentication files, ensures the following:<br>
 * a) file rotation<br>
 * b) logging<br>
 * c) creating the file before the rotation
 *
 */
public abstract class AbstractAuthFileWriter implements Runnable {

	/** Log4j logger */
	private final static Logger logger = Logger.getLogger(AbstractAuthFileWriter.class);

	/** Executes the file writing */
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;

	public AbstractAuthFileWriter() {
		super();
	}

	/**
	 * If not null will apply a {@link Common#chmod(File, String)} on the parent folders of the
	 * {@link AbstractAuthFileWriter#getFile()} when they have to be created
	 *
	 * @return null / non null string <code>chmod</code> like file access rights
	 */
	protected String getDirectoryPermission() {
		return null;
	}

	/**
	 * If not null will apply a {@link Common#chmod(File, String)} after new file created
	 *
	 * @return null / non null string <code>chmod</code> like file access rights
	 */
	protected String getFilePermission() {
		return null;
	}

	/**
	 * Runs on the executor when one is set, otherwise on the calling thread. When isWriteable() is
	 * false nothing happens.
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
				// rejected submissions are ignored
			} catch (RejectedExecutionException ex) {
			}
		}
	}

	/**
	 * Write file once, if not exists, this can be use when the system initialized firsttime, but after that never
	 */
	public void createIfNotExists() {
		// A null file is never written.
		if (getFile() != null && !getFile().exists()) {
			write();
		}
	}

	@Override
	public void run() {
		final long beginTime = System.currentTimeMillis();

		File authFile = getFile();
		if (authFile == null) {
			logger.debug("Unable to write to unknown file");
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Writing " + getFile().getAbsolutePath());
		}

		long writtenLines = 0;

		File temp = null;
		try {
			// create parent folders if they don't exists
			File parentDir = authFile.getParentFile();
			// Permissions are applied only to a directory created here, not to one that already
			// existed.
			if (parentDir != null && !parentDir.isDirectory()) {
				parentDir.mkdirs();
				Common.chmod(parentDir, getDirectoryPermission());
			}

			// createTempFile(PREFIX, SUFFIX, PARENT-FOLDER)
			temp = File.createTempFile("cbauthkey", null, parentDir);

			// The temp file sits in the target's own directory, so the later renameTo stays within
			// one file system. The target is replaced only once the content is fully written.
			boolean done = false;

			// A null or empty encoding from the subclass falls back to the configured character
			// encoding.
			String fileEncoding = (StringUtils.isEmpty(getEncoding())) ? Config.getCharaterEncoding() : getEncoding();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), fileEncoding));
			try {
				writtenLines += writeContent(out);
				// done stays false on any failure, so a partly written temp file never replaces
				// the existing one.
				done = true;
			} catch (IOException ex) {
				logger.error("Writing " + authFile.getAbsolutePath() + " failed", ex);
			} finally {
				out.close();
			}

			if (done) {
				// The old file is deleted first, as File.renameTo may fail on some platforms when
				// the target exists.
				if (!authFile.exists() || authFile.delete()) {
					if (temp.renameTo(authFile)) {
						Common.chmod(authFile, getFilePermission());
					} else {
						logger.error("<" + temp.getAbsolutePath() + "> couldn't be renamed to <" + authFile.getAbsolutePath() + ">");
					}
				} else {
					logger.error("<" + authFile.getAbsolutePath() + "> couldn't be deleted");
				}
				// Clearing temp keeps the finally block from deleting it.
				temp = null;
			}
		} catch (Throwable gex) {
			// In a general way catch throwable, since this may run in its own thread where nothing else would catch it
			logger.error("Writing " + authFile.getAbsolutePath() + " failed", gex);
		} finally {
			// temp is still set here only when writing failed, so the partial temp file is
			// removed.
			if (temp != null) {
				temp.delete();
			}
		}

		final long endTime = System.currentTimeMillis();
		NumberFormat numberFormat = NumberFormat.getInstance();

		// Logged even after a failure. If writeContent failed, writtenLines is 0.
		logger.info("Wrote " + numberFormat.format(writtenLines) + " lines into: " + authFile.getAbsolutePath() + " elapsed: " + numberFormat.format(endTime - beginTime) + " ms.");
	}

	public void setThreadPoolTaskExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
		this.threadPoolTaskExecutor = threadPoolTaskExecutor;
	}

	/**
	 * @return the file to be written, may be null, in which case nothing is written
	 */
	public abstract File getFile();

	/**
	 * @return null / encoding of the file to write
	 */
	protected abstract String getEncoding();

	/**
	 * Use {@link AbstractAuthFileWriter#write()} or {@link AbstractAuthFileWriter#createIfNotExists()} instead of calling this directly, as they do the rotation and output logging
	 *
	 * @param out writer will write cbfile
	 * @return written-lines
	 */
	protected abstract long writeContent(BufferedWriter out) throws Exception;

	protected abstract boolean isWriteable();
}
