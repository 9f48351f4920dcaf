/*
 * Handles RTF documents: after the base class copies the temp file into contents, the bytes are
 * run through RTFTrimmer and the trimmed bytes replace contents and size. The copy constructor
 * takes over every field of an existing Document, sharing its contents array and temp file
 * reference.
 */
package com.oblavel.codebeamer.applet.document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.logging.Logger;

public class RTFDocument extends Document implements Serializable, Cloneable {
	private static Logger log = Logger.getLogger(RTFDocument.class.getName());
	private static final long serialVersionUID = 1L;

	public RTFDocument(final Document document) {
		this.artifact = document.artifact;
		this.contents = document.contents;
		this.editingInRtf = document.editingInRtf;
		this.globalModified = document.globalModified;
		this.id = document.id;
		this.mimeType = document.mimeType;
		this.name = document.name;
		this.size = document.size;
		this.timestamp = document.timestamp;
		this.tmpFile = document.tmpFile;
		this.originalChecksum = document.originalChecksum;
	}

	@Override
	public boolean updateContents() throws IOException {
		boolean success = super.updateContents();

		// Trimming runs only after a successful base copy; on failure contents is already null and
		// false is passed through.
		if (success) { // Trim RTF files
			log.info("RTF document will be trimmed (BMP images will be removed)");
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ByteArrayInputStream input = new ByteArrayInputStream(contents);
			try {
				RTFTrimmer.trimBMPBinaryInfo(input, byteOut);
			} finally {
				input.close();
				byteOut.close();
			}
			this.contents = byteOut.toByteArray();
			// size is reset to the trimmed byte count, so it no longer equals the file length the
			// base class recorded.
			this.size = contents.length;
			log.info("Document size after trim:" + NumberFormat.getInstance().format(this.size));
		}
		return success;
	}
}
