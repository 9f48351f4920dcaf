/*
 * Builds the Lucene document for a forum post by extending the generic identifiable-entity
 * document with three additions: the thread id under the same field as the post's own id term, the
 * attachment file name without its extension, and the attachment contents read through a blob
 * indexer. The static property-to-field list is always empty and shared by all instances.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class ForumPostIndexer extends IdentifiableDtoIndexer<ForumPostDto> {

	private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();

	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		ForumPostDto post = (ForumPostDto) dto;
		// Only a positive thread id is added; it goes under the field name of the post's own id
		// term, so the document can be matched by its thread id as well as by its own id.
		if (post.getThreadId() != null && post.getThreadId().intValue() > 0) {
			Term term = getTermByIdentifiableDto(dto);
			doc.add(createField(term.field(), post.getThreadId().toString(), Field.Store.NO, Field.Index.ANALYZED,
					Fields.DEFAULT_BOOST));
		}

		// full-text search for attachment names without extensions
		String attachmentName = post.getAttachmentFileName();
		// Requires non-blank text after the last dot: report.final.pdf is indexed as report.final,
		// while a name without a dot, a name ending in a dot, or null adds nothing.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(attachmentName, "."))) {
			doc.add(createField(Fields.ATTACHMENT, StringUtils.substringBeforeLast(attachmentName, "."), Field.Store.NO,
					Field.Index.ANALYZED, Fields.DEFAULT_BOOST));
		}

		processAttachment(doc, post, servletContext);

		return doc;
	}

	protected void processAttachment(Document doc, ForumPostDto post, ServletContext servletContext) {
		// The anonymous subclass fetches the attachment bytes through the DAO by post id;
		// indexBlob receives the name, length and context and writes into the attachment field.
		BlobIndexer<ForumPostDto> blobIndexer = new BlobIndexer<ForumPostDto>(Fields.ATTACHMENT) {

			@Override
			protected BinaryStreamDto fetchBlob(ForumPostDto document) throws Exception {
				return forumPostDao.getAttachment(null, document.getId());
			}
		};
		blobIndexer.indexBlob(doc, post, post.getAttachmentFileName(), post.getAttachmentLength(), null, servletContext);
	}
}
