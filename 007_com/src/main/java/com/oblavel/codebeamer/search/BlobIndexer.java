package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 * Abstract Blob indexer.
 * 
 * @param <IdentifiableWithBlob>
 *            the indexed DTO type that carries a blob
 */
abstract class BlobIndexer<IdentifiableWithBlob extends IdentifiableDto> {

	private static final Logger logger = Logger.getLogger(BlobIndexer.class);

	private final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();

	/**
	 * One blob body is added once per name in this list.
	 */
	private List<String> fieldNames;

	/**
	 * When true, the file name without extension is added to each field alongside the body.
	 */
	private boolean indexFileName = true;

	public BlobIndexer(final String fieldName) {
		this.fieldNames = Collections.<String>singletonList(fieldName);
	}

	/**
	 * A null list is allowed; then no fields are added at all.
	 */
	public BlobIndexer(final List<String> fieldNames, boolean indexFileName) {
		this.fieldNames = fieldNames;
		this.indexFileName = indexFileName;
	}

	/**
	 * Creates and returns a Blob stream for a given IdentifiableDto object.
	 * 
	 * @param document
	 *            document to open for indexing.
	 * @return BinaryStreamDto containing the blob InputStream.
	 * @throws Exception
	 *             if the blob stream could not be obtained.
	 */
	protected abstract BinaryStreamDto fetchBlob(IdentifiableWithBlob document) throws Exception;

	/**
	 * The limit is read on every call, so a change in the search configuration applies to the next
	 * blob.
	 */
	protected boolean isTooLarge(final int length) {
		return (length > Config.getSearchConfig().getMaxDocumentLengthToIndex());
	}

	/**
	 * Indexes a {@link IdentifiableWithBlob} to lucene index
	 * 
	 * @param doc - Target lucene document
	 * @param document - Source dto
	 * @param fileName - Filename of the original document
	 * @param filesize - Filesize of the original document
	 * @param mimeType - Mime type of the original document
	 * @param servletContext - Servlet context for system objects
	 */
	public void indexBlob(Document doc, IdentifiableWithBlob document, final String fileName, final Number filesize,
			final String mimeType, ServletContext servletContext) {
		String filename = StringUtils.defaultString(fileName);
		try {
			// A null size becomes -1 and is treated as empty; intValue truncates sizes beyond the
			// int range.
			int length = (filesize == null ? -1 : filesize.intValue());
			if (isTooLarge(length)) {
				logger.warn("Skipping large document id: " + document.getId() + " <" + filename + "> size: "
						+ NumberFormat.getInstance().format(length));
				return;
			}
			// Sizes of 0 or 1 byte are skipped as empty.
			if (length <= 1) {
				logger.info("Empty document <" + filename + "> id: " + document.getId());
				return;
			}

			long start_time = System.currentTimeMillis();

			String _mimeType = mimeType;
			if (_mimeType == null) {
				// Lower-cased so the lookup by extension does not depend on case.
				_mimeType = servletContext.getMimeType(filename.toLowerCase());
			}
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Indexing id:%d (%s), title:%s, size:%d", document.getId(), document.getClass(),
						filename, filesize));
			}
			Document documentContent = null;

			BinaryStreamDto binaryStream = fetchBlob(document);
			if (binaryStream != null) {
				BufferedInputStream inputStream = new BufferedInputStream(binaryStream.getInputStream());
				// The stream is closed even when parsing fails; a failure on close is ignored.
				try {
					documentContent = mimeTypeDocumentHandler.getDocument(_mimeType, inputStream);
				} finally {

					try {
						inputStream.close();
					} catch (IOException e) {
					}

				}
			}

			if (documentContent != null) {
				String body = documentContent.get("text");
				// A blank extracted text adds nothing, not even the file name.
				if (StringUtils.isNotBlank(body) && fieldNames != null) {
					for (String fieldName : fieldNames) {
						if (indexFileName && StringUtils.isNotBlank(filename)) {
							doc.add(IdentifiableDtoIndexer.createField(fieldName,
									StringUtils.substringBeforeLast(filename, "."),
									new FieldTypeBuilder().store(false).analyzed(true).build(), 1.0F));
						}
						doc.add(IdentifiableDtoIndexer.createField(fieldName, body,
								new FieldTypeBuilder().store(false).analyzed(true).build(), 0.5F));
					}
				}
			}

			NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
			String elapsedTime = fmt.format(System.currentTimeMillis() - start_time);
			logger.info(String.format("Indexed document: %s (%s), id: %d, mime: %s, elapsed: %s ms.", document,
					document.getClass(), document.getId(), _mimeType, elapsedTime));
		} catch (DocumentHandlerException ex) {
			String msg = String.format("DocumentHandlerException id:%d (%s), title:%s", document.getId(),
					document.getClass(), filename);
			logger.warn(msg, ex);
		} catch (Throwable ex) {
			String msg = String.format("Exception indexing id:%d (%s), title:%s", document.getId(),
					document.getClass(), filename);
			logger.error(msg, ex);
		}
	}
}
