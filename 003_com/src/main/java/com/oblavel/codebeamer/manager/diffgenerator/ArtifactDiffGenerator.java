/*
 * Compares two artifacts field by field and passes each old/new pair to the inherited
 * addIfModified, which collects the resulting EntityPropertyDifference entries. It covers name,
 * description, description format, kept versions, status name, keywords and owner. Additional info
 * may be null on either side, and its derived values then count as null. Neither artifact nor
 * either owner may be null, since both are dereferenced directly.
 */
package com.oblavel.codebeamer.manager.diffgenerator;

import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.ArrayList;
import java.util.List;

/**
 * DiffGenerator to get the differences of {@link ArtifactDto}s.
 */
public class ArtifactDiffGenerator extends AbstractEntityDiffGenerator implements DiffGenerator {

	/**
	 * Calculates the differences between the given artifacts.
	 * @param newArtifact
	 * @param oldArtifact
	 * @return
	 */
	public static List<EntityPropertyDifference> diff(final ArtifactDto newArtifact, final ArtifactDto oldArtifact) {
		final List<EntityPropertyDifference> modifications = new ArrayList<EntityPropertyDifference>();

		final ArtifactAdditionalInfoDto oldAdditionalInfo = oldArtifact.getAdditionalInfo();
		final ArtifactAdditionalInfoDto newAdditionalInfo = newArtifact.getAdditionalInfo();
		addIfModified(modifications, "name", oldArtifact.getName(), newArtifact.getName());
		addIfModified(modifications, "description", oldArtifact.getDescription(), newArtifact.getDescription());
		addIfModified(modifications, "description format", oldArtifact.getDescriptionFormat(), newArtifact.getDescriptionFormat());
		// A kept-history count of -1 is passed as null, just like a missing one. So an old value
		// of -1 and a new missing value give addIfModified the same pair, null and null.
		addIfModified(modifications, "kept versions",
				(oldAdditionalInfo != null && oldAdditionalInfo.getKeptHistoryEntries() != null && oldAdditionalInfo.getKeptHistoryEntries() != -1)
						? oldAdditionalInfo.getKeptHistoryEntries()
						: null,
				(newAdditionalInfo != null && newAdditionalInfo.getKeptHistoryEntries() != null && newAdditionalInfo.getKeptHistoryEntries() != -1)
						? newAdditionalInfo.getKeptHistoryEntries()
						: null);
		addIfModified(modifications, "status", (oldAdditionalInfo != null && oldAdditionalInfo.getStatus() != null) ? oldAdditionalInfo.getStatus()
				.getName() : null, (newAdditionalInfo != null && newAdditionalInfo.getStatus() != null) ? newAdditionalInfo.getStatus().getName()
				: null);
		addIfModified(modifications, "keywords", oldAdditionalInfo != null ? oldAdditionalInfo.getKeywords() : null, newAdditionalInfo != null ? newArtifact.getAdditionalInfo().getKeywords() : null);
		// Owners are compared by id, and the owner entry is added only when the ids differ, using
		// the owner names. Two owners with the same id but different names add nothing.
		if (!oldArtifact.getOwner().getId().equals(newArtifact.getOwner().getId())) {
			addIfModified(modifications, "owner", oldArtifact.getOwner().getName(), newArtifact.getOwner().getName());
		}

		return modifications;
	}

}
