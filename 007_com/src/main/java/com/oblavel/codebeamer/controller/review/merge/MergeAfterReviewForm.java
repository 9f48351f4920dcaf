/*
 * Holds the form data for merging after a completed review. On top of the inherited
 * review-completion fields it adds a map from integer ids to integer id sets, a list of ids to
 * copy to the target, field-mapping strings and a conclusion text. Every accessor stores or
 * returns its field as is, so unset values are null.
 */
package com.oblavel.codebeamer.controller.review.merge;

import com.oblavel.codebeamer.controller.review.complete.CompleteReviewForm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeAfterReviewForm extends CompleteReviewForm{
	/**
	 * Null until set; the getter hands back the same map instance that was stored.
	 */
	private Map<Integer, Set<Integer>> updatedFields;
	private List<Integer> copyToTarget;
	private List<String> fieldMappings;
	private String conclusion;

	public Map<Integer, Set<Integer>> getUpdatedFields() {
		return updatedFields;
	}

	public void setUpdatedFields(Map<Integer, Set<Integer>> updatedFields) {
		this.updatedFields = updatedFields;
	}

	public List<Integer> getCopyToTarget() {
		return copyToTarget;
	}

	public void setCopyToTarget(List<Integer> copyToTarget) {
		this.copyToTarget = copyToTarget;
	}

	public List<String> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(List<String> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

}
