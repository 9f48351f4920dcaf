package com.oblavel.codebeamer.utils;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.collections.Closure;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;

/**
 * An {@link InputStream} to read a temporary {@link File} which automatically
 * closes the stream when {@link #read()} returns {@code -1} and optionally
 * removes the given file on close.
 * 
 */
public class AutoClosingInputStream extends InputStream {

	private static final Logger logger = Logger.getLogger(AutoClosingInputStream.class);
	
	private File file = null;
	private boolean deleteOnClosed = false;
	
	private transient Closure onDeleteFailed = null;

	/**
	 * The file is opened lazily. Only the first call to getInputStream creates a stream; later
	 * calls return the field, which close() sets to null.
	 */
	private boolean notReadYet = true;
	private FileInputStream fileInputStream;

	/**
	 * Creates an {@link InputStream} which automatically closes the stream when
	 * {@link #read()} returns {@code -1} and removes the given file on close
	 * optionally.
	 * 
	 * @param file
	 *            the file where to get the data the response body from
	 * @param deleteOnClosed
	 *            flag whether to remove the file on close
	 * @throws FileNotFoundException
	 *             if the specified file does not exist
	 */
	public AutoClosingInputStream(File file, boolean deleteOnClosed) throws FileNotFoundException {
		checkFileReadable(file);
		
		this.file = file;
		this.deleteOnClosed = deleteOnClosed;
	}

	@Override
	public int read() throws IOException {
		// After close() the field is null and notReadYet is false, so further reads return -1
		// instead of reopening the file.
		fileInputStream = getInputStream();
		int read = (fileInputStream == null ? -1 : fileInputStream.read());
		if (isEnded(read)) {
			close();
		}
		return read;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		fileInputStream = getInputStream();
		int read = (fileInputStream == null ? -1 : fileInputStream.read(b));
		if (isEnded(read)) {
			close();
		}
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		fileInputStream = getInputStream();
		int read = (fileInputStream == null ? -1 : fileInputStream.read(b, off, len));
		if (isEnded(read)) {
			close();
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		if (file != null) {
			logger.debug("Input stream of '" + file + "' was closed");
		}
		
		IOUtils.closeQuietly(fileInputStream);
		fileInputStream = null;
		cleanupFile();
	}
	
	@Override
	public int available() throws IOException {
		fileInputStream = getInputStream();
		return (fileInputStream == null ? 0 : fileInputStream.available());
	}
	
	/**
	 * Set the {@link Closure} to call when the temporary file couldn't be removed (like deadlocked)
	 * @param onDeleteFailed the {@link Closure} to call.
	 * Can be {@code null} when no handler is needed
	 */
	public void setOnDeleteFailed(final Closure onDeleteFailed) {
		this.onDeleteFailed = onDeleteFailed;
	}

	/**
	 * Reads the whole file through a separate stream, leaving this stream's position untouched.
	 * The result is the byte count after the decorator is applied.
	 */
	public Long getLength(Function<InputStream, InputStream> decorator) throws IOException {
		Long length;
		try (FileInputStream input = new FileInputStream(file)) {
			try (InputStream decorated = decorator.apply(input)) {
				length = Common.copyStream(decorated, new NullOutputStream());
			}
		}
		return length;
	}

	private boolean isEnded(int read) throws IOException {
		if (read == -1) {
			return true;
		}
		
		// A zero-byte read with nothing available also counts as end of data and closes the
		// stream. available() itself may open the stream.
		if (read == 0 && available() == 0) {
			return true;
		}
		
		return false;
	}

	private boolean isFileExists() {
		return file != null && file.exists();
	}
	
	private FileInputStream getInputStream() throws FileNotFoundException {
		if (notReadYet) {
			notReadYet = false;
			return new FileInputStream(file);
		} else {
			return fileInputStream;
		}
	}

	private static void checkFileReadable(File file) throws FileNotFoundException {
		if (file == null) {
			throw new NullPointerException("file mustn't be null");
		} else if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		} else if (!file.canRead()) {
			throw new FileNotFoundException(file.getPath() + " is not readable");
		}
	}

	/**
	 * Clearing file makes a second close() skip deletion. The failure handler receives this
	 * stream.
	 */
	private void cleanupFile() {
		if (deleteOnClosed && file != null) {
			boolean deleted = file.delete();
			if (!deleted && onDeleteFailed != null) {
				onDeleteFailed.execute(this);
			}
			file = null;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		// Before the first read there is nothing to rewind.
		if (notReadYet) return;

		if (isFileExists()) {
			IOUtils.closeQuietly(fileInputStream);
			fileInputStream = null;
			notReadYet = true;
		} else {
			throw new IOException("File has been removed, stream cannot be reset");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes only a stream that is still open.
		if (this.fileInputStream != null) {
			logger.warn("Input stream was closed in the finalize by the JVM");
			close();
		}
	}

	@Override
	public String toString() {
		return Objects.toString(getClass()) + "[file:" + file + ", deleteOnClose:" + deleteOnClosed + "]";
	}
}
