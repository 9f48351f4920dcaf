package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

/**
 * A multipart file which has an exclusive temporary file to have it even after container send response to the client
 */
public class FlowPersistedMultipartFile implements Serializable, MultipartFile {

	private static final Logger logger = Logger.getLogger(FlowPersistedMultipartFile.class);
	private static final String defaultFilePath = "cbflowpersistedfile";

	private File persistedFile;
	private String contentType;
	private String name;
	private String originalFileName;
	private long size;
	private InputStream inputStream;

	private Throwable initException = null;

	/**
	 * Constructor using the default temporary file prefix for the uploaded file
	 * @param upload the original MultipartFile
	 */
	public FlowPersistedMultipartFile(MultipartFile upload) {

		// Null or empty uploads leave every field unset, so isEmpty() reports true and isValid()
		// stays true.
		if (upload != null && !upload.isEmpty()) {

			// Any failure is kept instead of thrown, so callers must check isValid() after
			// construction.
			try {
				createPersistentStorage(upload, defaultFilePath);
				this.contentType = upload.getContentType();
				this.size = upload.getSize();
				this.name = upload.getName();
				this.originalFileName = upload.getOriginalFilename();
			} catch (Throwable throwable) {

				logger.error(throwable.getMessage());
				this.initException = throwable;
			}

		}
	}

	/**
	 * Constructor if you want to specify your own temporary file prefix for uploaded file
	 * @param upload the original MultipartFile
	 * @param pathToFile the prefix of the temporary file
	 */
	public FlowPersistedMultipartFile(MultipartFile upload, String pathToFile) {

		if (upload != null && !upload.isEmpty()) {

			try {
				createPersistentStorage(upload, pathToFile);
				this.contentType = upload.getContentType();
				this.size = upload.getSize();
				this.name = upload.getName();
				this.originalFileName = upload.getOriginalFilename();
			} catch (Throwable throwable) {

				logger.error(throwable.getMessage());
				this.initException = throwable;
			}

		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	/**
	 * Closes any open stream, deletes the temporary file and resets the metadata; afterwards
	 * isEmpty() is true.
	 */
	public void destroy(){
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ex) {
				// The reference is cleared only when close fails; a normal close clears it through
				// the overriding close().
				inputStream = null;
			}

		}

		if (persistedFile != null) {
		persistedFile.delete();
		persistedFile = null;
		}

		contentType = null;
		size = 0;
		name = null;
		originalFileName = null;
	}

	/**
	 * Create custom persistent storage for the current upload
	 * @param upload input MultipartFile
	 * @param storageName temp storage name
	 * @return always false
	 * @throws IOException
	 */
	protected boolean createPersistentStorage(MultipartFile upload, String storageName)
			throws IOException {

		// Drops a previous temporary file so repeated calls do not leave orphaned files behind.
		if (persistedFile != null && persistedFile.isFile()) {

			persistedFile.delete();
			persistedFile = null;
		}
		// A null suffix gives the temporary file a ".tmp" ending; storageName must be at least
		// three characters or File.createTempFile throws.
		persistedFile = File.createTempFile(storageName, null);

		if (persistedFile.isFile() && !upload.isEmpty()) {
			upload.transferTo(persistedFile);
		}
		return false;
	}

	public File getPersistedFile() {
		return persistedFile;
	}

	public void setPersistedFile(File persistedFile) {
		this.persistedFile = persistedFile;
	}

	/**
	 * Attention: only one input stream should be open
	 * Callers are responsible to close the stream after use
	 */
	public InputStream getInputStream() throws IOException {

		if (this.persistedFile != null) {

			if (this.inputStream != null) {

				throw new IOException("Input stream has been already opened.");
			} else {

				// Overriding close() clears the field, so a new stream can be opened once this one
				// is closed.
				inputStream = new FileInputStream(this.persistedFile) {

					@Override
					public void close() throws IOException {

						super.close();
						inputStream = null;
					}

				};

				return this.inputStream;
			}

		} else
			return null;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public long getSize(){
		return this.size;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getOriginalFilename() {
		return this.originalFileName;
	}

	@Override
	public boolean isEmpty() {

		// Treated as empty when either the recorded size or the file on disk is zero, or when no
		// file exists.
		return size == 0 || persistedFile == null || (persistedFile != null && persistedFile.length() == 0);
	}

	public boolean isValid() {

		return this.initException == null ? true : false;
	}

	@Override
	public byte[] getBytes() throws IOException {

		return Common.readFileToByteArray(this.persistedFile);
	}

	@Override
	public void transferTo(File dest) throws IOException, IllegalStateException {

		Common.copyFile(this.persistedFile, dest);

	}

}
