/*
 * Document-tree service over ArtifactDao and ArtifactManager: it looks up documents by project,
 * path and name through a per-user EntityCache, lists directory contents while seeding that cache
 * under the same keys, and pastes documents by moving or copying them. getDocumentLookupName
 * builds the key that findDocument and getDirectoryContent both use, so a listed document can
 * later be found without a query. The DAO and manager arrive through setters and must be set
 * before any instance method runs.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DocumentManager {

	/**
	 * Added together with DIR and FILE to the DOCUMENTS type mapping.
	 */
	public static final Integer REPORT = Integer.valueOf(5);

	/**
	 * Document type ids used when moving or copying documents
	 */
	public static Map<Integer, Integer> DOCUMENTS;

	static {
		// Maps each of the three pastable type ids to itself; the map is passed to move and copy
		// and is wrapped as unmodifiable.
		Map<Integer, Integer> identityMapping = new HashMap<Integer, Integer>(4);
		identityMapping.put(ArtifactManager.DIR, ArtifactManager.DIR);
		identityMapping.put(ArtifactManager.FILE, ArtifactManager.FILE);
		identityMapping.put(REPORT, REPORT);
		DOCUMENTS = Collections.unmodifiableMap(identityMapping);
	}

	private static final Logger log = Logger.getLogger(DocumentManager.class);
	/**
	 * Eager singleton whose DAO and manager stay null until the setters are called on it.
	 */
	private static final DocumentManager manager = new DocumentManager();

	public static DocumentManager getInstance() {
		return manager;
	}

	public static String getDocumentLookupName(Integer projectId, String path, String name) {
		StringBuilder builder = new StringBuilder(12 + StringUtils.length(path) + StringUtils.length(name));
		// Keys take the form projectId:path/name. For example, (3, "docs", "a.txt") gives
		// "3:docs/a.txt", (3, null, "a.txt") gives "3:a.txt" and (3, "docs", null) gives "3:docs",
		// and a null project id is appended as "null".
		builder.append(projectId).append(":");

		if (StringUtils.isNotBlank(path)) {
			builder.append(path);
			if (StringUtils.isNotBlank(name)) {
				builder.append("/").append(name);
			}
		} else if (StringUtils.isNotBlank(name)) {
			builder.append(name);
		}

		return builder.toString();
	}

	private ArtifactDao artifactDao;

	private ArtifactManager artifactManager;

	/**
	 * Finds a document by project, path and name, caching the result for the user
	 */
	@SuppressWarnings("unchecked")
	public ArtifactRevision<ArtifactDto> findDocument(UserDto user, Integer projectId, String path, String name, Collection<Integer> typeIds) {
		// The cache instance is obtained for the given user.
		EntityCache cache = EntityCache.getInstance(user);

		String docName = getDocumentLookupName(projectId, path, name);
		ArtifactRevision<ArtifactDto> document = cache.getResource(docName, ArtifactRevision.class);

		// The DAO is queried only when the cache returns nothing and holds no entry under the key,
		// and the result is stored even when null. typeIds is not part of the key, so a cached
		// entry is returned whatever type ids a later call passes.
		if (document == null && !cache.hasResource(docName)) {
			cache.addResource(docName, document = (artifactDao.findRevision(user, projectId, path, name, typeIds)));
		}

		return document;
	}

	public ArtifactRevision<ArtifactDto> getDocument(UserDto user, Object id) {
		// Reads the revision straight from the DAO, bypassing the cache.
		ArtifactRevision<ArtifactDto> document = (ArtifactRevision<ArtifactDto>) artifactDao.findRevision(user, id);
		return document;
	}

	public List<ArtifactRevision<ArtifactDto>> getDirectoryContent(UserDto user, Integer projectId,
			VersionReferenceDto<? extends ArtifactDto> directory) {
		// Children are filtered by the document types to list and the names to ignore from
		// ArtifactConstants.
		List<ArtifactRevision<ArtifactDto>> children = artifactDao.findChildRevisions(user, projectId, directory,
				ArtifactConstants.DOCUMENT_TYPES_TO_LIST, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE);

		if (children != null && children.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			for (ArtifactRevision<ArtifactDto> child : children) {
				ArtifactDto document = (child != null ? child.getDto() : null);
				if (document != null) {
					// Each listed child is cached under its scope name and name so that a later
					// findDocument for it skips the query, and null entries are skipped.
					cache.addResource(getDocumentLookupName(projectId, document.getScopeName(), document.getName()), child);
				}
			}
		}

		return children;
	}

	public void pasteDocuments(UserDto user, HttpServletRequest request, ProjectDto targetProject, ArtifactDto targetDir,
			Collection<? extends ReferenceDto<? extends ArtifactDto>> references, boolean cut, boolean overwrite) throws AccessRightsException {
		// find revisions of existing documents
		List<ArtifactRevision<ArtifactDto>> artifacts = artifactDao.findRevisions(user, references);

		/*
		 * paste into a different directory
		 */
		for (ArtifactRevision<ArtifactDto> artifact : artifacts) {
			// If any one reference already lies in the target project and directory, the whole
			// paste is abandoned and nothing is moved or copied.
			ArtifactDto document = artifact.getDto();

			/*
			 * Don't allow paste into the same project/directory
			 */
			if (document != null && IdentifiableDto.equals(document.getProject(), targetProject) && IdentifiableDto.equals(document.getParent(), targetDir)) {
				log.info("Source and target directories are the same, do nothing.");
				return;
			}
		}

		ArtifactDto destination = targetDir;
		// With no target directory the destination is a new ArtifactDto carrying only the target
		// project; with neither a directory nor a project, the destination stays null.
		if (targetDir == null && targetProject != null) {
			destination = new ArtifactDto();
			destination.setProject(targetProject);
		}

		if (cut) {
			// cut moves the revisions and otherwise they are copied, and both calls pass overwrite
			// and the DOCUMENTS type mapping.
			artifactManager.move(user, artifacts, destination, overwrite, DOCUMENTS);
		} else {
			artifactManager.copy(user, request, artifacts, destination, overwrite, DOCUMENTS);
		}
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public ArtifactManager getArtifactManager() {
		return artifactManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
}
