package com.oblavel.codebeamer.applet.document;

import com.oblavel.codebeamer.applet.document.client.FileUtils;
import com.oblavel.codebeamer.applet.document.client.Utils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.utils.StreamDigester;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.logging.Logger;

/**
 * Tracks a client-side temp file and detects local edits by comparing its last-modified time and
 * length against the values remembered at the last read.
 */
public class Document implements Serializable, Cloneable {
	private static Logger log = Logger.getLogger(Document.class.getName());

	private static final long serialVersionUID = 1L;

	/** Primary key value. */
	protected Integer id;
	/** File name of the document. */
	protected String name;
	/** MIME type of the document. */
	protected String mimeType;
	/** File content as byte array. */
	protected byte[] contents;
	/**
	 * true if the document opened with RTF editing mode used
	 */
	protected boolean editingInRtf = false;
	/** The artifact associated with the document. */
	protected ArtifactDto artifact;
	/** The java.io.File instance which points to the client side file. */
	protected File tmpFile;

	/**
	 * The last time when the content of the document has ben checked (or has been read).
	 */
	protected long timestamp;

	/**
	 * The last size when the content of the document has ben checked (or has been read).
	 */
	protected long size;

	/** Flag signal that the document reloaded by other componnent. */
	protected boolean globalModified;

	/**
	 * The remembered checksum of the document contents.
	 */
	protected String originalChecksum;

	public boolean isEditingInRtf() {
		return editingInRtf;
	}

	public void setEditingInRtf(boolean editingInRtf) {
		this.editingInRtf = editingInRtf;
	}

	/**
	 * Returns the real file content as byte array.
	 *
	 * @return
	 */
	public byte[] getContents() {
		return contents;
	}

	/**
	 * Sets the file content as byte array.
	 *
	 * @param contents
	 */
	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * MIME type of the document.
	 *
	 * @return
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type of the document.
	 *
	 * @param mimeType
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * The name of the document.
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the file name of the document.
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The document's associated artifact instance.
	 *
	 * @return
	 */
	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	public void setTmpFile(File tmpFile) {
		this.tmpFile = tmpFile;
		// Setting the file also resets the modification baseline, so isModified starts out false
		// for it.
		this.timestamp = tmpFile.lastModified();
		this.size = tmpFile.length();
	}

	public boolean updateContents() throws IOException {
		// Contents stay null whenever the update fails, so a failed read never leaves stale bytes
		// behind.
		this.contents = null;

		/*
		 * 1. Copy the temp file into a new temp file.  
		 * 2. Put the copied one into the contents field
		 */
		long copyStartedTimestamp = tmpFile.lastModified();
		long copyStartedSize = tmpFile.length();

		// The copy is made in the same directory as the temp file and is also removed at JVM exit
		// if a delete below is skipped.
		File clonedFile = File.createTempFile("cbdoc", ".tmp", tmpFile.getParentFile());
		clonedFile.deleteOnExit();

		FileUtils.copyFile(clonedFile, tmpFile);
		this.contents = FileUtils.getFileContent(clonedFile);

		// Sign only if we could get the whole doc without modification
		if (copyStartedTimestamp != tmpFile.lastModified() || copyStartedSize != tmpFile.length() || contents == null
				|| contents.length != copyStartedSize) {
			this.contents = null;
			log.warning(tmpFile.getAbsolutePath() + " has been modified during copy, trying it later.");
			clonedFile.delete();
			return false;
		}
		// The baseline records the state from before the copy, which the checks above proved
		// unchanged during it.
		this.timestamp = copyStartedTimestamp;
		this.size = copyStartedSize;

		clonedFile.delete();

		log.info("Document <" + getName() + "> (id: " + getId() + ") content updated length: " + NumberFormat.getInstance().format(size));
		return true;
	}

	/**
	 * Checks if the document was modified locally (in the client side) since the last time when the content has been read
	 * or the temp file set. Use the timestamp and file size to detect the modification.
	 *
	 * @return true if the file modified.
	 */
	public boolean isModified() {
		// Only time and length are compared, so an edit keeping both the same is not detected.
		boolean modified = timestamp != tmpFile.lastModified() || size != tmpFile.length();
		log.info("modified: " + modified + " timestamp: " + Utils.convertDateToTimeStampString(timestamp) + " last-modified: "
				+ Utils.convertDateToTimeStampString(tmpFile.lastModified()) + " size: " + size + " tmpFile.length: " + tmpFile.length());

		return modified;
	}

	/**
	 * @return the globalModified
	 */
	public boolean isGlobalModified() {
		return globalModified;
	}

	/**
	 * @param globalModified the globalModified to set
	 */
	public void setGlobalModified(boolean globalModified) {
		this.globalModified = globalModified;
	}

	/**
	 * Calculates and returns a checksum for the contents byte array. In general, the document is considered different
	 * if its checksum is different otherwise usually considered identical.
	 */
	public String calculateChecksum() {
		try {
			// Hashes the current contents, so the result depends on updateContents or setContents
			// having run first.
			return new StreamDigester().createCheckSum(contents);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the revision of the document, which is the version of the associated artifact.
	 *
	 * @return the document revision
	 */
	public String getRevision() {
		// Throws NullPointerException if no artifact is set; toString calls this too.
		return String.valueOf(this.getArtifact().getVersion());
	}

	/**
	 * Calculates and remembers the checksum from the current contents.
	 */
	public void rememberOriginalChecksum() {
		this.originalChecksum = calculateChecksum();
	}

	/**
	 * Returns the remembered checksum of the document contents.
	 *
	 * @return the original checksum
	 */
	public String getOriginalChecksum() {
		return originalChecksum;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Document[").append("id=").append(id).append(",").append("name: <").append(name).append(">, ").append(
				"revision: <").append(getRevision()).append(">,").append("mimeType: <").append(mimeType).append(">, ").append("size: <").append(
						NumberFormat.getInstance().format(size)).append(">").toString();
	}

}
