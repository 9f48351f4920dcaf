/*
 * Builds Lucene documents for artifacts, adding the artifact type, the name without its extension,
 * attribute values, file or wiki content and attachment text to each one. findDtosToIndex loads a
 * page of artifacts, filters them, and groups that page's attachments by parent id into
 * documentAttachments. createDocument then reads from that map, so it sees only the attachments of
 * the most recently loaded page. index clears the map when it ends, even if indexing fails.
 * Content is extracted through two static BlobIndexer instances that read through the same DAO
 * call and write to different fields.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.IndexedDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexWriter;

/**
 * Artifact indexer.
 */
public class ArtifactIndexer extends IdentifiableDtoIndexer<ArtifactDto> {

	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	/**
	 * A single static list shared by every instance; getDtoPropertiesToFields returns it as it is.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<>();

	/**
	 * Writes extracted file content and the file name without its extension into the "text" field,
	 * because the single-field constructor leaves file-name indexing on.
	 */
	private static final BlobIndexer<ArtifactDto> blobIndexer = new BlobIndexer<ArtifactDto>("text") {

		@Override
		protected BinaryStreamDto fetchBlob(ArtifactDto artifact) throws Exception {
			return artifactDao.getFileContent(artifact);
		}
	};

	/**
	 * Writes attachment content into "attachment", so attachment text stays apart from the
	 * artifact's own "text".
	 */
	private static final BlobIndexer<ArtifactDto> attachmentIndexer = new BlobIndexer<ArtifactDto>("attachment") {

		@Override
		protected BinaryStreamDto fetchBlob(ArtifactDto attachment) throws Exception {
			return artifactDao.getFileContent(attachment);
		}
	};

	/**
	 * Per-instance state that runs from findDtosToIndex to createDocument. It starts as an
	 * immutable empty map and is replaced by a HashMap only when a page has attachments.
	 */
	private transient Map<Integer, List<ArtifactDto>> documentAttachments = Collections.emptyMap();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected void index(IndexWriter indexWriter, boolean onlyNotIndexed, IndexedDao dao, ServletContext servletContext)
			throws IOException {
		try {
			super.index(indexWriter, onlyNotIndexed, dao, servletContext);
		} finally {
			// The size check leaves the initial empty map untouched, and the clear in finally
			// releases the last page's attachments even when indexing throws.
			if (documentAttachments.size() > 0) {
				documentAttachments.clear();
			}
		}
	}

	@Override
	protected boolean isDeleted(ArtifactDto dto) {
		return dto.isDeleted();
	}

	@Override
	protected List<ArtifactDto> findDtosToIndex(IndexedDao dao, boolean onlyNotIndexed, Date fromDate, Date toDate,
			int page, Criteria criteria) {
		if (documentAttachments.size() > 0) {
			documentAttachments.clear();
		}
		// The criteria argument is not passed on. The query always uses getItemFinderCriteria(),
		// so a subclass picks its artifact types by overriding that method.
		List<ArtifactDto> artifacts = filterUnindexed(super.findDtosToIndex(dao, onlyNotIndexed, fromDate, toDate, page,
				getItemFinderCriteria()));

		if (artifacts != null && artifacts.size() > 0) {
			List<ArtifactDto> attachments = artifactDao.findAttachmentsToIndex(artifacts);
			if (attachments != null && attachments.size() > 0) {
				// Sized by the number of artifacts, since each artifact on the page can be at most
				// one parent key.
				documentAttachments = new HashMap<Integer, List<ArtifactDto>>(artifacts.size());
				for (ArtifactDto attachment : attachments) {
					// Attachments that have no parent id are dropped and are never indexed.
					if (attachment != null && attachment.getParent() != null && attachment.getParent().getId() != null) {
						List<ArtifactDto> parent = documentAttachments.get(attachment.getParent().getId());
						if (parent == null) {
							documentAttachments.put(attachment.getParent().getId(), parent = new ArrayList<ArtifactDto>());
						}
						parent.add(attachment);
					}
				}
			}
		}
		return artifacts;
	}

	protected Criteria getItemFinderCriteria() {
		Criteria criteria = new Criteria();
		criteria.add(new Criterion("OBJ.type_id NOT IN (6, 31, 36, 16, 12, 5)"));
		return criteria;
	}

	/**
	 * Filter artifacts to only work with the ones we want to index.
	 * 
	 * @param artifacts - Artifact list
	 * 
	 * @return A filled array list with the wanted artifacts, or null if the input list is null
	 */
	protected List<ArtifactDto> filterUnindexed(List<ArtifactDto> artifacts) {
		// A null input returns null rather than this empty list, and the caller guards against
		// that.
		List<ArtifactDto> result = new ArrayList<ArtifactDto>();

		if (artifacts == null) {
			return null;
		}

		for (ArtifactDto artifact : artifacts) {
			// Type 6 is skipped here even though it is already excluded by the finder criteria.
			if (Integer.valueOf(6).equals(artifact.getTypeId())) {
				continue;
			}
			if (artifact.isA(29)) {
				result.add(CbQLManager.narrow(artifact));
			} else if (artifact.isA(36)) {
				result.add(artifact);
			} else {
				result.add(artifact);
			}
		}

		return result;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		ArtifactDto artifact = (ArtifactDto) dto;

		FieldType artifactTypeFieldType = new FieldTypeBuilder().store(true).analyzed(false).build();
		// Stored and not analysed, so the type id stays one exact term, for example "3".
		doc.add(createField("artifact_type", String.valueOf(artifact.getTypeId()), artifactTypeFieldType, 1.0F));

		String name = artifact.getName();

		FieldType nameType = new FieldTypeBuilder().store(false).analyzed(true).build();
		// For "report.pdf" the text gets "report". For "README" or "notes.", whatever follows the
		// last dot is blank, so the whole name is used.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(name, "."))) {
			doc.add(createField("text", StringUtils.substringBeforeLast(name, "."), nameType, 1.0F));
		} else {
			doc.add(createField("text", name, nameType, 1.0F));
		}

		Map<String, Object> attributes = artifact.getAttributes();
		if (attributes != null && attributes.size() > 0) {
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				indexProperyObject(doc, attribute.getValue(), attribute.getKey(), "text", 1.0F);
			}
		}

		// Only files, wiki notes and wiki pages have a body to read; other artifacts are indexed
		// on their metadata alone.
		if (artifact.isFile() || artifact.isWikiNotes() || artifact.isWikiPage()) {
			processContent(doc, artifact, servletContext);
		}

		// An artifact whose page was not loaded by findDtosToIndex finds no entry here and gets no
		// attachment fields.
		final List<ArtifactDto> attachments = documentAttachments.get(artifact.getId());
		if (attachments != null && attachments.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (ArtifactDto attachment : attachments) {
				if (attachment.getDescription() != null) {
					builder.append(attachment.getDescription()).append(" ");
				}
				// Empty or CSV attachments still add their description but skip content
				// extraction.
				if (attachment.getFileSize() != null && attachment.getFileSize() > 0
						&& !StringUtils.endsWith(attachment.getName(), ".csv")) {
					attachmentIndexer.indexBlob(doc, attachment, attachment.getName(), attachment.getFileSize(), null,
							servletContext);
				}
			}
			// Descriptions are joined with trailing spaces, so "A" and "B" become "A B " in a
			// single analysed field.
			doc.add(createField("comment", builder.toString(), new FieldTypeBuilder().store(false).analyzed(true).build(),
					1.0F));
		}

		return doc;

	}

	protected void processContent(Document doc, ArtifactDto document, ServletContext servletContext) {
		String artifactTitle = StringUtils.defaultString(document.getName());

		String mimeType = null;
		// Types 6, 7 and 8 are forced to "text/wiki". Otherwise mimeType stays null and
		// BlobIndexer works it out from the file name through the servlet context.
		if (document.getTypeId() != null
				&& (document.getTypeId().intValue() == 6 || document.getTypeId().intValue() == 7
						|| document.getTypeId().intValue() == 8)) {
			mimeType = "text/wiki";
		}
		// Blobs with no size, or whose name ends in .csv, are never fetched from the DAO.
		if (document.getFileSize() != null && document.getFileSize() > 0
				&& !StringUtils.endsWith(document.getName(), ".csv")) {
			blobIndexer.indexBlob(doc, document, artifactTitle, document.getFileSize(), mimeType, servletContext);
		}
	}

}
