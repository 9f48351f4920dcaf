package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.manager.search.BaselineDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexes baseline artifacts.
 */
public class BaselineIndexer extends ArtifactIndexer {
	/**
	 * Name used for baseline search entries.
	 */
	public static final String BASELINE = "baseline";

	/**
	 * Gets artifacts which could be processed as baselines
	 * 
	 * @return - Base search criteria for baselines
	 */
	@Override
	protected Criteria getItemFinderCriteria() {
		Criteria criteria = new Criteria();
		// Selects only type 12, in contrast to the parent criteria, which exclude it.
		criteria.add(new Criterion("OBJ.type_id IN (12)"));
		return criteria;
	}

	/**
	 * Keeps only the baselines of the artifact list, wrapped as baseline DTOs
	 * 
	 * @param artifacts - Artifact list
	 * @return Modified list of artifacts
	 */
	@Override
	protected List<ArtifactDto> filterUnindexed(List<ArtifactDto> artifacts) {
		// Allocated before the null check, so a null input returns null rather than an empty list.
		List<ArtifactDto> result = new ArrayList<ArtifactDto>();

		if (artifacts == null) {
			return null;
		}

		for (ArtifactDto artifact : artifacts) {
			// Every kept artifact is wrapped, so the result holds only BaselineDto instances of
			// type 12.
			if (Integer.valueOf(12).equals(artifact.getTypeId())) {
				result.add(new BaselineDto(artifact));
			}
		}

		return result;
	}

}
