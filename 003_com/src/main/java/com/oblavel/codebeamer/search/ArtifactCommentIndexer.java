/*
 * Builds the Lucene document for an artifact comment. It starts from the base indexer's document
 * and adds the parent artifact's term as a stored, unanalyzed field, so comments can be matched by
 * artifact. It then adds the attachment file name without its extension as searchable text.
 * Finally, processAttachment loads the comment's blob, picks a parser by the servlet container's
 * mime type for the file name, and adds the extracted "text" as an unstored, analyzed field.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class ArtifactCommentIndexer extends IdentifiableDtoIndexer {

	private static final Logger logger = Logger.getLogger(ArtifactCommentIndexer.class);

	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();
	private static final BinaryContentDao binaryContentDao = BinaryContentDaoImpl.getInstance();

	/**
	 * Empty and never filled, so no extra property-to-field mappings are added beyond the base
	 * indexer's.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);
		ArtifactCommentDto comment = (ArtifactCommentDto) dto;
		Term artifactTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(comment.getArtifact());
		//Store the id of the parent record as an unanalyzed field
		doc.add(createField(artifactTerm.field(), artifactTerm.text(), Field.Store.YES,
				Field.Index.NOT_ANALYZED, 1.0f));

		String attachmentName = comment.getFilename();
		// Adds the stem only when the name has a non-blank extension: "report.pdf" adds "report",
		// while "README", "notes." or a null name add nothing.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(attachmentName, "."))) {
			doc.add(createField("text", StringUtils.substringBeforeLast(attachmentName, "."), Field.Store.NO,
					Field.Index.ANALYZED, 1.0f));
		}
		processAttachment(doc, comment, servletContext);
		return doc;
	}

	protected void processAttachment(Document doc, ArtifactCommentDto comment, ServletContext servletContext) {
		Long blobLength = comment.getDataLength();
		// A missing length becomes -1, so neither branch below runs; a zero length is skipped the
		// same way.
		int length = (blobLength == null) ? -1 : blobLength.intValue();
		Integer commentId = comment.getId();
		String fileName = StringUtils.defaultString(comment.getFilename());

		InputStream inputStream = null;

		// Uses the size limit inherited from the base indexer; oversized attachments are only
		// logged.
		if (isTooLarge(length)) {
			logger.warn("Skipping large comment id: " + commentId + " <" + fileName + "> size: "
					+ NumberFormat.getInstance().format(length));
		} else if (length > 0) {
			try {
				// The mime type comes from the lower-cased file name and may be null for unknown
				// extensions.
				String mimeType = servletContext.getMimeType(fileName.toLowerCase());
				if (logger.isDebugEnabled()) {
					logger.debug("Comment id: " + commentId + " <" + fileName + "> size: "
							+ NumberFormat.getInstance().format(length));
				}

				BinaryStreamDto binaryStream = binaryContentDao.loadArtifactCommentBlob(comment);
				if (binaryStream != null) {
					inputStream = new BufferedInputStream(binaryStream.getInputStream());

					Document attachmentDoc = mimeTypeDocumentHandler.getDocument(mimeType, inputStream);
					if (attachmentDoc != null) {
						String content = attachmentDoc.get("text");
						doc.add(createField("text", content, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
					}
				}
			} catch (Throwable ex) {
				String msg = "Exception comment: " + commentId + " name: " + fileName;
				logger.error(msg, ex);
			} finally {
				// Closes the stream whenever one was opened; errors on close are swallowed.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}
}
