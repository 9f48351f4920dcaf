/*
 * Loads a binary blob for a DTO, converts it to text through the MIME-type document handler and
 * adds that text as an analyzed field on an existing Lucene document. Subclasses supply only
 * fetchBlob. indexBlob filters by size first, then resolves the MIME type, reads the stream and
 * copies the handler's text under the configured field name.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.NumberFormat;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Blob fetcher and indexer.
 */
abstract class BlobIndexer<IdentifiableWithBlob extends IdentifiableDto> {
	private static final Logger logger = Logger.getLogger(BlobIndexer.class);
	private final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();
	private String fieldName;

	public BlobIndexer(final String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Subclasses may override this limit; the default compares against the configured maximum
	 * document length.
	 */
	protected boolean isTooLarge(int length) {
		return length > Config.getSearchConfig().getMaxDocumentLengthToIndex();
	}

	/**
	 * @param mimeType optional mime type
	 */
	public void indexBlob(Document doc, IdentifiableWithBlob document, String fileName, Number filesize,
			String mimeType, ServletContext servletContext) {
		fileName = StringUtils.defaultString(fileName);

		try {
			// A null size becomes -1, which the length <= 1 check below treats as empty and skips.
			final int length = filesize == null ? -1 : filesize.intValue();

			if (isTooLarge(length)) {
				logger.warn("Skipping large document id: " + document.getId() + " <" + fileName + "> size: "
						+ NumberFormat.getInstance().format(length));
				return;
			}

			if (length <= 1) {
				logger.info("Empty document: " + fileName + " id: " + document.getId());
				return;
			}

			final long start_time = System.currentTimeMillis();

			if (mimeType == null) {
				// Without an explicit type, the servlet container maps the lower-cased file name's
				// extension, and the result can be null.
				mimeType = servletContext.getMimeType(fileName.toLowerCase()); // implies extension
			}

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Indexing id:%d (%s), title:%s, size:%d", document.getId(), document.getClass(), fileName, filesize));
			}

			Document documentContent = null;
			BinaryStreamDto binaryStream = fetchBlob(document);

			if (binaryStream != null) {
				final BufferedInputStream inputStream = new BufferedInputStream(binaryStream.getInputStream());

				try {
					documentContent = mimeTypeDocumentHandler.getDocument(mimeType, inputStream);
				}
				finally {
					if (inputStream != null) {
						try {
							// Close failures are ignored so text already extracted is still added.
							inputStream.close();
						}
						catch (IOException ex) {
							// do nothing
						}
					}
				}
			}

			if (documentContent != null) {
				final String body = documentContent.get("text");
				// Only the handler's "text" field is copied; a null or empty body adds nothing.
				if (body != null && body.length() != 0) {
					doc.add(IdentifiableDtoIndexer.createField(fieldName, body, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
				}
			}

			final long end_time = System.currentTimeMillis();
			logger.info(String.format("Indexing document: %s (%s), id:%d, mime: %s, time: %5.1f s", document, document.getClass(), document.getId(), mimeType, (end_time - start_time) / 1000f));
		}
		catch (DocumentHandlerException ex) {
			// Every failure is logged and never rethrown, so doc keeps whatever fields it already
			// had and the caller carries on.
			String msg = String.format("DocumentHandlerException id:%d (%s), title:%s", document.getId(), document.getClass(), fileName);
			logger.warn(msg, ex);
		}
		catch (Throwable ex) {
			String msg = String.format("Exception indexing id:%d (%s), title:%s", document.getId(), document.getClass(), fileName);
			logger.error(msg, ex);
		}
	}

	protected abstract BinaryStreamDto fetchBlob(IdentifiableWithBlob document) throws Exception;
}
