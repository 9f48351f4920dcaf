/*
 * Narrows artifact indexing to artifacts with type id 16 or 36, both in the query criteria and
 * when filtering a fetched list; matching artifacts are kept as they are.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.ArrayList;
import java.util.List;

public class TrackerIndexer extends ArtifactIndexer {

	public TrackerIndexer() {
		super();
	}
	
	@Override
	protected Criteria getItemFinderCriteria() {
		Criteria criteria = new Criteria();
		
		criteria.add(new Criterion("OBJ.type_id IN (16, 36)"));
		
		return criteria;
	}
	
	@Override
	protected List<ArtifactDto> filterUnindexed(List<ArtifactDto> artifacts) {
		List<ArtifactDto> result = new ArrayList<ArtifactDto>();
		
		// Null input gives null rather than an empty list, and a null type id never matches.
		if (artifacts == null)
			return null;
		
		for(ArtifactDto artifact : artifacts) {
			if (Integer.valueOf(16).equals(artifact.getTypeId()) || Integer.valueOf(36).equals(artifact.getTypeId())) {
				result.add(artifact);
			}
		}
		
		return result;
	}

}
