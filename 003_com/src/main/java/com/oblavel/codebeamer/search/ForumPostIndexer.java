/*
 * Builds Lucene documents for forum posts. On top of the base document it adds the thread id, the
 * attachment's base file name and the text extracted from the attachment content. The content is
 * loaded from the binary store and converted by a handler chosen from the MIME type of the file
 * name; any failure there is logged and the post is still indexed without that text.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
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

public class ForumPostIndexer extends IdentifiableDtoIndexer {
	private static final Logger logger = Logger.getLogger(ForumPostIndexer.class);

	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();
	private static final BinaryContentDao binaryContentDao = BinaryContentDaoImpl.getInstance();

	/**
	 * Stays empty; nothing in this class adds mappings.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);
		ForumPostDto post = (ForumPostDto) dto;

		// The thread id goes under the same field name as the post's identifying term, so that
		// field holds both values; null and non-positive thread ids are skipped.
		if (post.getThreadId() != null && post.getThreadId() > 0) {
			Term term = getTermByIdentifiableDto(dto);
			doc.add(createField(term.field(), post.getThreadId().toString(), Field.Store.NO, Field.Index.ANALYZED, Fields.DEFAULT_BOOST));
		}

		String attachmentName = post.getAttachmentFileName();
		// Only names with a non-blank extension qualify: "report.pdf" adds "report", while
		// "README", "notes." or a null name add nothing.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(attachmentName, "."))) {
			doc.add(createField(Fields.ATTACHMENT, StringUtils.substringBeforeLast(attachmentName, "."), Field.Store.NO, Field.Index.ANALYZED, Fields.DEFAULT_BOOST));
		}


		processAttachment(doc, post, servletContext);

		return doc;
	}

	/**
	 * Null length becomes -1, so neither branch runs; a length of zero is skipped too, and the
	 * size limit is checked before any loading.
	 */
	protected void processAttachment(Document doc, ForumPostDto post, ServletContext servletContext) {
		Integer blobLength = post.getAttachmentLength();
		int length = blobLength == null ? -1 : blobLength;
		InputStream inputStream = null;

		if (isTooLarge(length)) {
			logger.warn("Skipping large attachment id: " + post.getId() + "> size: " + NumberFormat.getInstance().format(length));
		} else if (length > 0) {
			try {
				String fileName = StringUtils.defaultString(post.getAttachmentFileName());
				// The servlet container returns null for an unknown extension, and that value is
				// passed on to the handler as is.
				String mimeType = servletContext.getMimeType(fileName.toLowerCase());

				if (logger.isDebugEnabled()) {
					logger.debug("Post id: " + post.getId() + " <" + fileName + "> size: " + NumberFormat.getInstance().format(length));
				}

				BinaryStreamDto binaryStream = binaryContentDao.loadForumPostBlob(post);

				// With no stored blob, only the fields added earlier remain.
				if (binaryStream != null) {
					inputStream = new BufferedInputStream(binaryStream.getInputStream());
					Document attachmentDoc = mimeTypeDocumentHandler.getDocument(mimeType, inputStream);

					if (attachmentDoc != null) {
						// The handler's extracted text is added as a second attachment field, next
						// to the base file name.
						String content = attachmentDoc.get(Fields.TEXT);
						doc.add(createField(Fields.ATTACHMENT, content, Field.Store.NO, Field.Index.ANALYZED, Fields.DEFAULT_BOOST));
					}

				}
			} catch (Throwable ex) {
				// Throwable is caught so that one unreadable attachment cannot stop the indexing
				// run; the stream is still closed in finally.
				String msg = "Exception attachment: " + post.getId() + " name: " + post.getAttachmentFileName();
				logger.error(msg, ex);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
						// ignore
					}
				}
			}
		}
	}
}
