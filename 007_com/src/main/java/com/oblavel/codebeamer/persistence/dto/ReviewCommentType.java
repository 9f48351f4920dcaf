/*
 * Four kinds of review comment: Comment, Question, Problem, FeatureRequest.
 */
package com.oblavel.codebeamer.persistence.dto;

public enum ReviewCommentType {
	Comment,
	Question,
	Problem,
	FeatureRequest
}
