/*
 * Narrows artifact indexing to artifacts with type id 5, both in the query criteria and when
 * filtering a fetched list, and indexes each match wrapped in a ReportDto.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.manager.search.ReportDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.ArrayList;
import java.util.List;

public class ReportIndexer extends ArtifactIndexer {

	public static final String REPORT = "report";

	public ReportIndexer() {
		super();
	}

	@Override
	protected Criteria getItemFinderCriteria() {
		Criteria criteria = new Criteria();
		
		criteria.add(new Criterion("OBJ.type_id IN (5)"));
		
		return criteria;
	}

	@Override
	protected List<ArtifactDto> filterUnindexed(List<ArtifactDto> artifacts) {
		List<ArtifactDto> result = new ArrayList<ArtifactDto>();
		
		// Null input gives null; otherwise a new list, empty when nothing matches. An artifact
		// with a null type id is dropped, because equals is called on the constant.
		if (artifacts == null)
			return null;
		
		for(ArtifactDto artifact : artifacts) {
			if (Integer.valueOf(5).equals(artifact.getTypeId())) {
				result.add(new ReportDto(artifact));
			}
		}
		
		return result;
	}
}
