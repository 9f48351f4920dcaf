/*
 * Builds a Lucene document for an artifact from the base indexer's fields, an exact-match type
 * field, the name as searchable text and, for files, wiki notes and wiki pages, the extracted
 * content. Content extraction goes to an anonymous BlobIndexer that loads the bytes through the
 * artifact DAO and appends the text to the same "text" field.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexer for artifact
 */
public class ArtifactIndexer extends IdentifiableDtoIndexer<ArtifactDto> {
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	/**
	 * Nothing is added to this list in this class, so the base indexer gets no property-to-field
	 * mappings for artifacts.
	 */
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		ArtifactDto artifact = (ArtifactDto)dto;
		// Not analyzed, so the type id is matched as one exact term.
		doc.add(createField("artifact_type", String.valueOf(artifact.getTypeId()), Field.Store.NO, Field.Index.NOT_ANALYZED, 1.0f));

		String name = artifact.getName();

		// Example: "report.pdf" indexes "report", while "notes." has a blank suffix and is indexed
		// whole.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(name, "."))) {
			// remove the extension if any.
			doc.add(createField("text", StringUtils.substringBeforeLast(name, "."), Field.Store.NO, Field.Index.ANALYZED, 1.0f));
		}
		else {
			doc.add(createField("text", name, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
		}

		if (artifact.isFile() || artifact.isWikiNotes() || artifact.isWikiPage()) {
			// Other artifact kinds get only the type and name fields.
			processContent(doc, artifact, servletContext);
		}
		return doc;
	}

	/**
	 * subclasses can override this method
	 */
	protected void processContent(Document doc, ArtifactDto document, ServletContext servletContext) {
		final String artifactTitle = StringUtils.defaultString(document.getName());

		String mimeType = null;
		// Type ids 6, 7 or 8 force the text/wiki mime type; otherwise it stays null and
		// BlobIndexer derives it from the name's extension.
		if (document.getTypeId() != null && (document.getTypeId() == 6 || document.getTypeId() == 7 || document.getTypeId() == 8)) {
			mimeType = "text/wiki";
		}

		BlobIndexer<ArtifactDto> blobIndexer = new BlobIndexer<ArtifactDto>("text") {

			@Override
			protected BinaryStreamDto fetchBlob(ArtifactDto artifact)
					throws Exception {
				BinaryStreamDto binaryStream = artifactDao.getFileContent(artifact);

				return binaryStream;
			}
		};

		blobIndexer.indexBlob(doc, document, artifactTitle, document.getFileSize(), mimeType, servletContext);
	}
}
