/*
 * Pairs each source with the targets judged most similar under the given similarity strategy.
 */
package com.oblavel.codebeamer.flow.importer.autoassign;

import java.util.List;
import java.util.Map;

public interface IAutoAssign<Source,Target> {

	public Map<Source, List<Target>> findClosestMatch(List<Source> columnNames, List<Target> fieldNames, ISimilarity<Source,Target> strategy);

}
