/*
 * Diffs two metadata lists by matching each new entry to the old entry whose definition has the
 * same key. Changes are reported under the new definition's display name through the inherited
 * addIfModified.
 */
package com.oblavel.codebeamer.manager.diffgenerator;

import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * DiffGenerator to get the differences of {@link EntityMetadataDto}s.
 */
public class EntityMetadataDiffGenerator extends AbstractEntityDiffGenerator implements DiffGenerator {

	/**
	 * Calculates the differences between the given {@link EntityMetadataDto}s.
	 * @param newEntityMetadatas
	 * @param oldEntityMetadatas
	 * @return
	 */
	public static List<EntityPropertyDifference> diff(final List<EntityMetadataDto> newEntityMetadatas, final List<EntityMetadataDto> oldEntityMetadatas) {
		// If either list is null, no comparison is made and an empty immutable list is returned.
		if (newEntityMetadatas == null || oldEntityMetadatas == null)
			return Collections.emptyList();

		final List<EntityPropertyDifference> modifications = new ArrayList<EntityPropertyDifference>();
		for (EntityMetadataDto newMetadata : newEntityMetadatas) {
			final String dataKey = newMetadata.getDefinition().getKey();
			// Each new entry triggers a linear scan of the old list, so the cost is the size of
			// the new list times the size of the old one. With duplicate keys, only the first old
			// match is used. Old entries with no key in the new list are never reported.
			final EntityMetadataDto oldMetadata = (EntityMetadataDto) CollectionUtils.find(oldEntityMetadatas, new FindEntityMetadataByKeyPredicate(dataKey));

			addIfModified(modifications, newMetadata.getDefinition().getDisplayName(), (oldMetadata != null) ? oldMetadata.getValue() : null, newMetadata.getValue());
		}

		return modifications;
	}

	private static class FindEntityMetadataByKeyPredicate implements Predicate {
		private String dataKey;

		public FindEntityMetadataByKeyPredicate(String dataKey) {
			this.dataKey = dataKey;
		}

		@Override
		public boolean evaluate(Object object) {
			// Each old element is cast to EntityMetadataDto. The key taken from the new entry must
			// be non-null because equals is called on it.
			return dataKey.equals(((EntityMetadataDto) object).getDefinition().getKey());
		}
	}

}
