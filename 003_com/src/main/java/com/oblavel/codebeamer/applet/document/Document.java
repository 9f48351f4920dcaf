/*
 * Keeps a document's metadata, its bytes in memory and the local temporary file that holds the
 * same bytes on disk. setTmpFile records the file's last-modified time and length as a baseline.
 * isModified compares the file against that baseline. updateContents re-reads the file through a
 * copy and moves the baseline forward only when the file stayed unchanged during the read. Because
 * updateContents resets contents to null and the baseline fields change, it needs tmpFile to be
 * set first.
 */
package com.oblavel.codebeamer.applet.document;

import com.oblavel.codebeamer.applet.document.client.FileUtils;
import com.oblavel.codebeamer.applet.document.client.Utils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.logging.Logger;

public class Document implements Serializable, Cloneable {
	private static Logger log = Logger.getLogger(Document.class.getName()); 
	private static final long serialVersionUID = 1L;

	protected Integer id;
	protected String name;
	protected String mimeType;
	/**
	 * Bytes of the document; updateContents clears this to null first and leaves it null when the
	 * copy turns out to be inconsistent.
	 */
	protected byte[] contents;
	protected ArtifactDto artifact;
	protected File tmpFile;
	/**
	 * Last-modified time and length of tmpFile, taken by setTmpFile or by the last consistent
	 * updateContents; isModified checks the file against this pair.
	 */
	protected long timestamp;
	protected long size;
	protected boolean globalModified;
	
	protected boolean editingInRtf = false;
	
	public boolean isEditingInRtf() {
		return editingInRtf;
	}
	public void setEditingInRtf(boolean editingInRtf) {
		this.editingInRtf = editingInRtf;
	}
	public byte[] getContents() {
		return contents;
	}
	public void setContents(byte[] contents) {
		this.contents = contents;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArtifactDto getArtifact() {
		return artifact;
	}
	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}
	public File getTmpFile() {
		return tmpFile;
	}
	/**
	 * Dereferences tmpFile, so it must not be null, and the baseline is taken from the file as it
	 * is at this moment.
	 */
	public void setTmpFile(File tmpFile) {
		this.tmpFile = tmpFile;
		this.timestamp = tmpFile.lastModified();
		this.size = tmpFile.length();
	}

	public boolean updateContents() throws IOException {
		// Copies the temporary file and reads the copy. The contents are accepted only if
		// the timestamp and the length of the source file did not change during the copy
		// and the length of the read contents equals the original length.
		contents = null;
		long copyStartedTimestamp = tmpFile.lastModified();
		long copyStartedSize = tmpFile.length();
		
		// The copy goes into the same directory as tmpFile, and deleteOnExit removes it at JVM
		// exit even if a later step throws before the explicit delete.
		File clonedFile = File.createTempFile("cbdoc", ".tmp", tmpFile.getParentFile());
		clonedFile.deleteOnExit();
		
		// Destination comes first in FileUtils.copyFile.
		FileUtils.copyFile(clonedFile, tmpFile);

		contents = FileUtils.getFileContent(clonedFile);
		
		// Example: the file is 1000 bytes when the copy starts, and an editor grows it to 1200
		// during the copy; the length check fails, contents are dropped and false is returned so
		// the caller can try again.
		boolean consistent = copyStartedTimestamp == tmpFile.lastModified() 
			&& copyStartedSize == tmpFile.length()
			&& contents != null
			&& contents.length == copyStartedSize
			;
		if (consistent){
			// The baseline moves only on success, so isModified keeps reporting the change until a
			// consistent copy has been read.
			timestamp = copyStartedTimestamp;
			size = copyStartedSize;
			
			clonedFile.delete(); 
				
			log.info("Document <" + getName() + "> (id: " + getId() + ") content updated length: " + NumberFormat.getInstance().format(this.size));
			return true;
		} else {
			contents = null;
			log.warning(tmpFile.getAbsolutePath() + " has been modified during copy, trying it later.");
			clonedFile.delete();
			return false;
		}
	}

	public boolean isModified(){
		// A change in either time or length counts, and the contents are not compared, so a file
		// that is touched without being changed still reports true.
		boolean modified = timestamp != tmpFile.lastModified() || size != tmpFile.length();
		log.info("modified: " + modified + " timestamp: " + Utils.convertDateToTimeStampString(timestamp) + " last-modified: " + Utils.convertDateToTimeStampString(tmpFile.lastModified()) + " size: " + size + " tmpFile.length: " + tmpFile.length()); 
		return modified;
	}

	/**
	 * 
	 * @return the global "modified" flag
	 */
	public boolean isGlobalModified() {
		return globalModified;
	}
	
	public void setGlobalModified(boolean globalModified) {
		this.globalModified = globalModified;
	}
	
	/**
	 * Object.clone makes a shallow copy of the runtime class, so the clone shares the contents
	 * array, the artifact and tmpFile, and cloning an RTFDocument yields an RTFDocument.
	 */
	public static Document cloneDocument(Document document) throws CloneNotSupportedException	{
		Document clone = (Document)document.clone();
		return clone;
	}
}
