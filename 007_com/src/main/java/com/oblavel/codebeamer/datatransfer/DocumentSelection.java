package com.oblavel.codebeamer.datatransfer;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Collection;

/**
 * Transferable selection of documents (artifact revisions) of a project.
 */
@SuppressWarnings("serial")
public class DocumentSelection extends ResourceSelection<VersionReferenceDto<ArtifactDto>> {

	private final Integer projectId;

	/**
	 * The items are copied by ResourceSelection, and a null collection gives an empty selection.
	 */
	public DocumentSelection(Integer projectId, Collection<? extends VersionReferenceDto<ArtifactDto>> artifacts) {
		super(artifacts);
		this.projectId = projectId;
	}

	/**
	 * @return the id of the project the documents were selected in
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * @return the artifact as it is selected: the artifact id with the version of a revision, or no version for the head
	 */
	public static VersionReferenceDto<ArtifactDto> cast(IdentifiableDto artifact) {
		// Normalizes any artifact to a reference. It keeps the version only for a
		// VersionReferenceDto; null stays null. E.g. a plain artifact with id 5 becomes a
		// reference with id 5 and no version.
		return artifact != null ? new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, artifact.getId(),
				artifact instanceof VersionReferenceDto ? ((VersionReferenceDto<?>) artifact).getVersion() : null) : null;
	}

	@Override
	public boolean contains(Object object) {
		// Each candidate is normalized first, so an artifact matches when id and version agree,
		// even if it is a different object type.
		return object instanceof IdentifiableDto && getItems().contains(cast((IdentifiableDto) object));
	}
}
