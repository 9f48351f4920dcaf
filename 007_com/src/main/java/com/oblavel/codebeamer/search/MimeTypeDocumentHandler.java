/*
 * Turns a file's input stream into a Lucene Document by choosing a DocumentHandler from a map
 * keyed by MIME type string, held in one shared instance. The constructor fills the map with
 * built-in handlers, and setHandlers can swap the whole map. getDocument closes every non-null
 * stream it receives, whether it returns null, returns a document or throws.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.search.handler.types.html.NekoHTMLHandler;
import com.oblavel.codebeamer.search.handler.types.msdoc.DocxHandler;
import com.oblavel.codebeamer.search.handler.types.msdoc.POIHandler;
import com.oblavel.codebeamer.search.handler.types.msdoc.PptxHandler;
import com.oblavel.codebeamer.search.handler.types.pdf.PDFBoxPDFHandler;
import com.oblavel.codebeamer.search.handler.types.text.PlainTextHandler;
import com.oblavel.codebeamer.search.handler.types.text.WikiTextHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 * MimeTypeDocumentHandler.
 *
 */
public class MimeTypeDocumentHandler {
	private static final Logger logger = Logger.getLogger(MimeTypeDocumentHandler.class);

	static private final MimeTypeDocumentHandler instance = new MimeTypeDocumentHandler();

	static public MimeTypeDocumentHandler getInstance() {
		return instance;
	}

	private Map<String, DocumentHandler> handlers = new HashMap<String, DocumentHandler>();

	private MimeTypeDocumentHandler() {
		super();
		// the built-in handlers; the search configuration's mime-mappings add, replace or remove them
		handlers.put("text/plain", new PlainTextHandler());
		handlers.put("text/wiki", new WikiTextHandler());
		handlers.put("text/html", new NekoHTMLHandler());
		handlers.put("application/pdf", new PDFBoxPDFHandler());
		// Each of the three older Office formats gets its own POIHandler instance.
		for (String office : new String[] { "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint" }) {
			handlers.put(office, new POIHandler());
		}
		handlers.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new DocxHandler());
		handlers.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", new PptxHandler());
	}

	/**
	 * The IOException is swallowed so that a failed close cannot replace the handler's result or
	 * exception.
	 */
	protected void close(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// not very important
			}
		}
	}

	/**
	 * Get a Lucene document by a mime type
	 *
	 * @param mimeType The mime type of the file
	 * @param inputStream The input stream
	 * @return {@link Document}
	 * @throws DocumentHandlerException Error
	 */
	public Document getDocument(String mimeType, InputStream inputStream)
		throws DocumentHandlerException {
		if (inputStream == null) {
			return null;
		}

		if (mimeType == null) {
			close(inputStream);
			return null;
		}

		// The lookup is an exact, case-sensitive key match, so a value like "text/html;
		// charset=utf-8" or "TEXT/HTML" finds no handler and the method returns null.
		DocumentHandler handler = handlers.get(mimeType);
		if (logger.isDebugEnabled()) {
			if (handler == null) {
				logger.info("No handler available for mime-type <" + mimeType + ">");
			} else if (logger.isDebugEnabled()) {
				logger.debug("mimeType: <" + mimeType + "> class: <" + handler.getClass().getName() + "> encoding: " + handler.getEncoding());
			}
		}

		if (handler == null) {
			close(inputStream);
			return null;
		}

		// Any Throwable from the handler, including Errors, is wrapped in
		// DocumentHandlerException, and the finally block closes the stream before that exception
		// leaves the method.
		try {
			return handler.getDocument(inputStream);
		} catch (Throwable e) {
			throw new DocumentHandlerException(e);
		} finally {
			close(inputStream);
		}
	}

	/**
	 * Returns the live map, so entries added or removed through it change later lookups.
	 */
	public Map<String, DocumentHandler> getHandlers() {
		return handlers;
	}

	/**
	 * Replaces the whole map, so built-in handlers are dropped unless the new map contains them.
	 */
	public void setHandlers(Map<String, DocumentHandler> handlers) {
		this.handlers = handlers;
	}
}
