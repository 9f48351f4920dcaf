/*
 * Indexes wiki pages, which are artifacts with type id 6 or 31. The finder criteria select those
 * rows, and filterUnindexed keeps the same two types from a given list. processContent passes each
 * page's stored file content to a shared blob indexer as "text/wiki".
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;

/**
 * Process and indexes all the wiki page ArtifactDto objects.
 */
public class WikiPageIndexer extends ArtifactIndexer {
	
	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	/**
	 * One static blob indexer for all instances, writing into the "text" and "description" fields;
	 * the content is loaded through the artifact DAO.
	 */
	private static final BlobIndexer<ArtifactDto> blobIndexer = new BlobIndexer<ArtifactDto>(Arrays.asList(new String[] {"text", "description"}), false) {
		@Override
		protected BinaryStreamDto fetchBlob(ArtifactDto artifact) throws Exception {
			return artifactDao.getFileContent(artifact);
		}
	};

	@Override
	protected Criteria getItemFinderCriteria() {
		Criteria criteria = new Criteria();
		// Raw SQL fragment whose type ids must match the checks in filterUnindexed.
		criteria.add(new Criterion("OBJ.type_id IN (6, 31)"));
		return criteria;
	} 

	@Override
	protected List<ArtifactDto> filterUnindexed(List<ArtifactDto> artifacts) {
        List<ArtifactDto> result = new ArrayList<ArtifactDto>();
		// A null list yields null, not an empty list.
		if (artifacts == null) {
			return null;
		}
        for (ArtifactDto artifact : artifacts) {
            // Comparing via Integer.valueOf(...).equals avoids unboxing, so an artifact with a
            // null type id is simply skipped.
            if (Integer.valueOf(6).equals(artifact.getTypeId()) ||
                    Integer.valueOf(31).equals(artifact.getTypeId())) {
                result.add(artifact);
            }
        }
        return result;
    }

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected void processContent(Document doc, ArtifactDto document, ServletContext servletContext) {
		String artifactTitle = StringUtils.defaultString(document.getName());
		String mimeType = "text/wiki";
		// Content is indexed only when the file size is known and positive; a null or zero size
		// skips the blob entirely.
		if (document.getFileSize() != null && document.getFileSize() > 0) {
			blobIndexer.indexBlob(doc, document, artifactTitle, document.getFileSize(), mimeType, servletContext);
		}		
	}
}
