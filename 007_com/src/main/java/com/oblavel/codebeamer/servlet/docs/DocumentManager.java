/*
 * Provides document lookups and copy or move of documents into a directory, backed by an
 * ArtifactDao and an ArtifactManager that are injected through setters on the static singleton.
 * Lookups by project, path and name go through the per-user EntityCache under the key built by
 * getDocumentLookupName. getDirectoryContent also stores each listed child under that key, so a
 * later findDocument for the same project, scope and name can be answered from the cache.
 * pasteDocuments loads the referenced revisions, does nothing if one already sits in the target
 * project and directory, and otherwise moves or copies them with the DOCUMENTS type mapping. Both
 * setters must run before any instance method, since the fields start as null.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.Arrays;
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
	 * Constant for the report type, also used as a key of DOCUMENTS.
	 */
	public static final Integer REPORT = Integer.valueOf(5);

	/**
	 * Type ids passed to findChildRevisions when listing a directory; REPORT is not among them.
	 */
	public static final List<Integer> DOCUMENT_TYPES_TO_LIST =  Collections.unmodifiableList(Arrays.asList(
			new Integer[] {1, 2, 12}));//No reports

	/**
	 * Maps each type to itself and is handed to move and copy; the field is public and not final,
	 * and it is assigned an unmodifiable view once in the static block.
	 */
	public static Map<Integer, Integer> DOCUMENTS;
	static {
		Map<Integer, Integer> identityMapping = new HashMap<Integer, Integer>(4);
		identityMapping.put(ArtifactManager.DIR, ArtifactManager.DIR);
		identityMapping.put(ArtifactManager.FILE, ArtifactManager.FILE);
		identityMapping.put(REPORT, REPORT);
		identityMapping.put(16, 16);

		DOCUMENTS = Collections.unmodifiableMap(identityMapping);
	}

	private static final Logger log = Logger.getLogger(DocumentManager.class);

	/**
	 * Created eagerly when the class loads; its DAO and manager are set afterwards through the
	 * setters.
	 */
	private static final DocumentManager manager = new DocumentManager();

	private ArtifactDao artifactDao;

	private ArtifactManager artifactManager;

	public static DocumentManager getInstance() {
		return manager;
	}

	/**
	 * Builds projectId:path/name, e.g. (7, "docs", "a.txt") gives 7:docs/a.txt, (7, "docs", null)
	 * gives 7:docs, (7, null, "a.txt") gives 7:a.txt and (7, null, null) gives 7:; a null
	 * projectId is written as null.
	 */
	public static String getDocumentLookupName(Integer projectId, String path, String name) {
		StringBuilder builder = new StringBuilder(12 + StringUtils.length(path) + StringUtils.length(name));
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

	public ArtifactRevision<ArtifactDto> findDocument(UserDto user
			, Integer projectId, String path, String name, Collection<Integer> typeIds) {
		EntityCache cache = EntityCache.getInstance(user);
		String docName = getDocumentLookupName(projectId, path, name);
		ArtifactRevision<ArtifactDto> document = (ArtifactRevision<ArtifactDto>) cache.getResource(docName, ArtifactRevision.class);
		// A null from getResource can mean either nothing cached or a cached null; hasResource
		// tells them apart, so a lookup that found nothing is stored and not queried again.
		if (document == null && !cache.hasResource(docName)) {
			cache.addResource(docName, document = artifactDao.findRevision(user, projectId, path, name, typeIds));
		}
		return document;
	}

	public ArtifactRevision<ArtifactDto> getDocument(UserDto user
			, Object id) {
		// Goes straight to the DAO and neither reads nor fills the cache.
		return artifactDao.findRevision(user, id);
	}

	/**
	 * Loads the contents of the directory depending on the permissions
	 *
	 * @return the list of artifact which is in the directory
	 */
	public List<ArtifactRevision<ArtifactDto>> getDirectoryContent(UserDto user
			, Integer projectId
			, VersionReferenceDto<? extends ArtifactDto> directory) {
		// Only the types in DOCUMENT_TYPES_TO_LIST are listed, and names in
		// ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE are left out.
		List<ArtifactRevision<ArtifactDto>> children = artifactDao.findChildRevisions(user, projectId, directory, DOCUMENT_TYPES_TO_LIST, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE);
		if (children != null && 0 < children.size()) {
			EntityCache cache = EntityCache.getInstance(user);
			for (ArtifactRevision<ArtifactDto> child : children) {
				ArtifactDto document = child != null ? child.getDto() : null;
				if (document != null) {
					// The key uses the DAO scope of the child as its path, so it matches the key
					// findDocument builds for the same path and name; null children or DTOs are
					// skipped.
					cache.addResource(getDocumentLookupName(projectId, artifactDao.getScope(child), document.getName()), child);
				}
			}
		}
		return children;
	}

	/**
	 * Paste documents to the selected directory. Documents can belong to the different project
	 *
	 * @param request
	 *            the HTTP request
	 * @param overwrite
	 *            If true than overwrite existing document if any
	 */
	public void pasteDocuments(UserDto user, HttpServletRequest request, ProjectDto targetProject, ArtifactDto targetDir, Collection<? extends ReferenceDto<? extends ArtifactDto>> references, boolean cut, boolean overwrite)
			throws AccessRightsException, ArtifactNameConflictException {
		List<ArtifactRevision<ArtifactDto>> artifacts = artifactDao.findRevisions(user, references);
		// If any resolved document already lies in the target project and directory, the whole
		// paste returns without changes, even when other references sit elsewhere.
		for (ReferenceDto<? extends ArtifactDto> artifact : artifacts) {
			ArtifactDto document = artifact.getDto();
			if (document != null && IdentifiableDto.equals(document.getProject(), targetProject) &&
					IdentifiableDto.equals(document.getParent(), targetDir)) {
				log.info("Source and target directories are the same, do nothing.");
				return;
			}
		}

		ArtifactDto destination = targetDir;
		// A null directory with a project means the project root, shown by a new ArtifactDto that
		// carries only the project; when both are null, null is passed on as the destination.
		if (targetDir == null && targetProject != null) {
			//This is root element
			destination = new ArtifactDto();
			destination.setProject(targetProject);
		}

		// cut moves the artifacts; otherwise they are copied, with overwrite passed to either
		// call.
		if (cut) {
			artifactManager.move(request, user, artifacts, destination, overwrite, DOCUMENTS);
		} else {
			artifactManager.copy(request, user, artifacts, destination, overwrite, DOCUMENTS);
		}
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @return Returns the artifactManager.
	 */
	public ArtifactManager getArtifactManager() {
		return artifactManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

}
