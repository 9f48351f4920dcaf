package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * The JSON type of the merge information of a branch: per branch id, the last merged revisions
 * (item id to revision).
 */
class BranchDtoClosure extends TypeReference<Map<Integer, Map<Integer, Integer>>> {

	/**
	 * Subclassing TypeReference keeps the nested generic map type at runtime for Jackson, which
	 * Map.class alone cannot express.
	 */
	BranchDtoClosure(BranchDto branch) {
		// the branch whose merge information is read; the type does not depend on it
	}
}
