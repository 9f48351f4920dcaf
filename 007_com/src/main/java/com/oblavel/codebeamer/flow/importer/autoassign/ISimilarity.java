/*
 * Scores how alike a source and a target are. Null means there is no score.
 */
package com.oblavel.codebeamer.flow.importer.autoassign;

public interface ISimilarity<Source,Target> {

	public Double getScore(Source source, Target target);

}
