package com.oblavel.codebeamer.search.handler;

import java.io.InputStream;

import org.apache.lucene.document.Document;

/**
 * Extracts the indexable text of one kind of document (by mime type, see MimeTypeDocumentHandler) into a Lucene
 * document.
 */
public interface DocumentHandler {

	/**
	 * @return the document with the extracted text, or null if there is no text
	 */
	Document getDocument(InputStream is) throws DocumentHandlerException;

	String getEncoding();

	void setEncoding(String encoding);
}
