/*
 * Specializes Document for RTF content. The copy constructor turns an existing Document into an
 * RTFDocument with the same state. updateContents follows the parent's copy-and-verify steps, but
 * it streams the copy through RTFTrimmer, so the stored bytes lack the "{\nonshppict" groups.
 * Consistency is then judged only by the source file's time and length.
 */
package com.oblavel.codebeamer.applet.document;

import com.oblavel.codebeamer.applet.document.client.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.logging.Logger;

public class RTFDocument extends Document implements Serializable, Cloneable {
	private static Logger log = Logger.getLogger(Document.class.getName()); 
	private static final long serialVersionUID = 1L;
	
	/**
	 * Copies field references and not data, so both objects share the contents array, the artifact
	 * and tmpFile, and the copied timestamp and size keep isModified's baseline.
	 */
	public RTFDocument(Document document){
		this.artifact = document.artifact;
		this.contents = document.contents;
		this.editingInRtf = document.editingInRtf;
		this.globalModified= document.globalModified;
		this.id = document.id;
		this.mimeType = document.mimeType; 
		this.name = document.name;
		this.size = document.size;
		this.timestamp = document.timestamp;
		this.tmpFile = document.tmpFile;
	}
	
	@Override
	public boolean updateContents() throws IOException {
		contents = null;
		
		long copyStartedTimestamp = tmpFile.lastModified();
		long copyStartedSize = tmpFile.length();
		
		File clonedFile = File.createTempFile("cbdoc", ".tmp", tmpFile.getParentFile());
		clonedFile.deleteOnExit();
		
		FileUtils.copyFile(clonedFile, tmpFile);

		//For RTF we can not use the parent's updateContents, because of the BMPs in the content.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// The input stream is closed in finally even if trimming throws; byteOut is in memory and
		// needs no closing.
		FileInputStream input = new FileInputStream(clonedFile);
		try {
			RTFTrimmer.trimBMPBinaryInfo(input, byteOut);
		}finally{
			input.close();
		}
		contents = byteOut.toByteArray();
		
		// Unlike Document there is no contents-length check, since the trimmed bytes are shorter
		// than the file whenever a group was removed.
		boolean consistent = copyStartedTimestamp == tmpFile.lastModified() 
			&& copyStartedSize == tmpFile.length()
			&& contents != null
			;
		if (consistent){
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

	/**
	 * Shallow clone through Object.clone, with the same sharing as Document.cloneDocument.
	 */
	public static RTFDocument cloneDocument(RTFDocument rtfDocument) throws CloneNotSupportedException	{
		RTFDocument clone = (RTFDocument)rtfDocument.clone();
		return clone;
	}


}
