package com.oblavel.codebeamer.persistence.dao;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Artifact file DAO interface.
 */
public interface ArtifactFileDao {
	/**
	 * Puts the given id to the store associating it with the given content DTO
	 * @param artifact the artifact record.
	 * @param content the file content to be saved.
	 * @throws IOException if file handling failed.
	 */
	void put(ArtifactDto artifact, BinaryStreamDto content) throws IOException;

	/**
	 * Copies the content of an existing artifact.
	 * @param source the source artifact reference.
	 * @param target the target artifact record.
	 */
	void copy(VersionReferenceDto<? extends ArtifactDto> source, ArtifactDto target) throws IOException;

	/**
	 * Updates the given artifacts in the database.
	 * @param oldArtifact the old artifact record.
	 * @param newArtifact the new artifact data.
	 * @param content the optional binary stream to store.
	 * @throws IOException if file handling failed.
	 */
	void update(ArtifactDto oldArtifact, ArtifactDto newArtifact, BinaryStreamDto content) throws IOException;

	/**
	 * Returns the current timestamped version of the given id's content from the store
	 * @param artifact the artifact record.
	 * @return the stored content DTO associated with the given id, populated with the current version of the backend store
	 * @throws IOException if file handling failed.
	 */
	BinaryStreamDto get(ArtifactDto artifact) throws IOException;

	/**
	 * Removes the content of the given artifact from the optional store.
	 * @param artifact the record to be removed.
	 */
	void remove(ArtifactDto artifact) throws IOException;

	/**
	 * Removes the content of the given artifact from the optional store.
	 * @param artifact the record to be removed.
	 * @param revisions the revisions to remove.
	 */
	void removeRevisions(ArtifactDto artifact, Collection<Integer> revisions) throws IOException;

	/**
	 * This method is called to automatically clean up certain file types inside trackers.
	 * e.g. TestRun
	 *
	 * @param project the project where to remove the revisions from
	 * @param artifactIds the artifact ids to have their revisions removed
	 * @param retainRevisions the artifact revisions to be kept for each artifactId given
	 * @throws IOException if file handling failed.
	 */
	void remove(ProjectDto project, Collection<Integer> artifactIds, Map<Integer, Set<Integer>> retainRevisions) throws IOException;

	/**
	 * Deletes all the binary streams from the file store which pass through the given predicate.
	 *
	 * @param filter the filtering predicate. Delete the record if the predicate returns true, otherwise false.
	 */
	void remove(Predicate<BinaryStreamDto> filter);
}
