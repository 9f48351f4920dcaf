package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Contains a set of reference replacements, keyed by the reference type id.
 * It is suitable for reference replacements implementing the {@link RegexpUtils.IReplacementLogic}
 * for reference patterns.
 */
public abstract class ReferenceReplacements implements RegexpUtils.IReplacementLogic {

	private static final Logger logger = Logger.getLogger(ReferenceReplacements.class);

	/** The pattern for referencing items in Wiki text as {@code <type.id>-<item.id>}. */
	public static final Pattern REF_ID_PATTERN = Pattern.compile("(\\d+)-(\\d+)");

	/** @return {@code true} if the is any replacement mapping at all. Returns {@code false} otherwise. */
	public abstract boolean hasReplacements();

	/** @return {@code true} if the is any replacement mapping at all for the given reference type. Returns {@code false} otherwise. */
	public abstract boolean hasReplacements(Integer referenceTypeId);

	/**
	 * @return the replacement {@link ReferenceDto} for the given reference type id and old, to-be-replaced database identifier.
	 * If there is no replacement set up for the combination of the supplied ids, returns {@code null} instead.
	 */
	public abstract ReferenceDto<?> getReplacement(Integer referenceTypeId, Integer id);

	/**
	 * @return the replacement {@link ReferenceDto} for the replaced {@link ReferableDto} reference
	 * which contains the JDBC ids the properties for reference the {@link ReferableDto} for a given reference.
	 * If there is no replacement mapping set up for the combination of the items ids, returns {@code null} instead.
	 */
	public <T extends ReferableDto> ReferenceDto<T> getReplacement(ReferenceDto<T> reference) {
		// Only the type id and item id of the argument are passed on, so the result is whatever
		// the two-argument lookup returns. The cast is unchecked and relies on the replacement
		// having the same referable type.
		return reference != null ? (ReferenceDto<T>)getReplacement(reference.getTypeId(), reference.getId()) : null;
	}

	/** {@inheritDoc} */
	@Override
	public String getReplacement(Matcher matcher) {
		// Group 1 is the reference type id and group 2 is the item id, as in REF_ID_PATTERN. A
		// digit run too long for an int throws NumberFormatException, so that match is left
		// unreplaced.
		try {
			final Integer typeId = Integer.valueOf(matcher.group(1));
			final Integer id = Integer.valueOf(matcher.group(2));
			final ReferenceDto<?> replacementReference = getReplacement(typeId, id);
			// Returning null keeps the matched text as it is. A found replacement is written back
			// in the reference's own string form.
			return (replacementReference == null) ? null : replacementReference.toString();
		}
		catch (NumberFormatException ex) {
			logger.warn("Could not decode Reference: " + matcher.group());
			return null;
		}
	}

	/**
	 * @return the default implementation, which looks up the source item for a replacement based on the references,
	 * which use the database identifier of the items to compare.<br>
	 * The added target {@link ReferableDto} is serialized into the returned {@link ReferenceDto}'s
	 * {@link ReferenceDto#getDto()} property, because the source is irrelevant after replacing it
	 * with the target (they are supposed to be different objects).<br>
	 * The {@link Map} of source-target should still contain the {@link ReferableDto} for which
	 * the source should be replaced.
	 */
	public static ReferenceReplacements byReferences(Map<Integer/* referenceTypeId */, Map<ReferenceDto<?>/* source */, ReferableDto/* target */>> replacements) {
		return new RefBased(replacements);
	}

	/** Returns an {@link ReferenceReplacements} which returns a new {@link ReferenceDto}, which reference the old source by {@code typeId-id} pairs. */
	public static ReferenceReplacements byIds(Map<Integer, Map<Integer, Integer>> replacements) {
		return new IdBased(replacements);
	}

	/**
	 * Holds one reusable ReferenceDto as the lookup key and result. Instances are therefore not
	 * safe for concurrent use, and a returned reference is overwritten by the next lookup.
	 */
	public static class RefBased extends ReferenceReplacements {

		private ReferenceDto<ReferableDto> reference;
		private Map<Integer, Map<ReferenceDto<?>, ReferableDto>> replacements;

		public RefBased(Map<Integer, Map<ReferenceDto<?>, ReferableDto>> replacements) {
			this.replacements = replacements;
			this.reference = new ReferenceDto<ReferableDto>();
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasReplacements() {
			return replacements != null && replacements.size() > 0;
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasReplacements(Integer referenceTypeId) {
			final Map<ReferenceDto<?>, ReferableDto> replacementsPerReferenceType = (replacements != null && referenceTypeId != null)
					? replacements.get(referenceTypeId) : null;

			return replacementsPerReferenceType != null && replacementsPerReferenceType.size() > 0;
		}

		/** {@inheritDoc} */
		@Override
		public ReferenceDto<?> getReplacement(Integer referenceTypeId, Integer id) {
			final Map<ReferenceDto<?>, ReferableDto> replacementsPerReferenceType = (replacements != null && referenceTypeId != null && id != null)
					? replacements.get(referenceTypeId) : null;

			// An absent or empty map for the type means no replacement, and the shared reference
			// is not touched.
			if (replacementsPerReferenceType == null || replacementsPerReferenceType.size() <= 0) return null;

			// The shared reference is filled in as a lookup key. This relies on ReferenceDto
			// equality and hash being based on type id and id.
			reference.setTypeId(referenceTypeId);
			reference.setId(id);

			final ReferableDto replacementReferable = replacementsPerReferenceType.get(reference);
			if (replacementReferable != null) {
				// The target referable travels inside the returned reference. Its type id and id
				// stay those of the source.
				reference.setDto(replacementReferable);
				return reference;
			}

			return null;
		}
	}

	/**
	 * Like RefBased, this reuses one ReferenceDto for every result. A caller must copy it before
	 * making another lookup.
	 */
	public static class IdBased extends ReferenceReplacements {
		private ReferenceDto<ReferableDto> reference;
		private Map<Integer, Map<Integer, Integer>> replacements;

		public IdBased(Map<Integer, Map<Integer, Integer>> replacements) {
			this.replacements = replacements;
			this.reference = new ReferenceDto<ReferableDto>();
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasReplacements() {
			return replacements != null && replacements.size() > 0;
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasReplacements(Integer referenceTypeId) {
			final Map<Integer, Integer> replacementsPerReferenceType = (replacements != null && referenceTypeId != null)
					? replacements.get(referenceTypeId) : null;

			return replacementsPerReferenceType != null && replacementsPerReferenceType.size() > 0;
		}

		/** {@inheritDoc} */
		@Override
		public ReferenceDto<?> getReplacement(Integer referenceTypeId, Integer id) {
			final Map<Integer, Integer> replacementsPerReferenceType = (replacements != null && referenceTypeId != null && id != null)
					? replacements.get(referenceTypeId) : null;

			if (replacementsPerReferenceType == null || replacementsPerReferenceType.size() <= 0) return null;

			reference.setTypeId(referenceTypeId);
			// The replacement id comes from the map. An unmapped id yields null here, and the
			// method then returns null.
			reference.setId(replacementsPerReferenceType.get(id));  // get the replacement Id from the map

			return (reference.getId() != null) ? reference : null;
		}
	}
}
