package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

/**
 * Describes a mapping of field IDs from one {@link TrackerLayoutDto} to another.
 */
public class TrackerItemFieldMapping {

	/**
	 * Fields that never copied from the origin to the target tracker item,
	 * including the {@link TrackerLayoutLabelDto#pseudoFields}.
	 */
	public static final Set<Integer> doNotCopyFromOrigin =
			Collections.unmodifiableSet(PersistenceUtils.grabIdSet(new Collection[]{TrackerLayoutLabelDto.pseudoFields,
																   Arrays.asList(new Integer[]{Integer.valueOf(72),
                                                                                 Integer.valueOf(1),
                                                                                 Integer.valueOf(76),
                                                                                 Integer.valueOf(79)})}));

	private TrackerLayoutDto source;
	private TrackerLayoutDto target;

	private TreeMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping;
	private TreeMap<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>> possible;
	private Set<TrackerLayoutLabelDto> lost;
	private Set<Integer> doNotCopy = new HashSet<Integer>();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[mapping=" + mapping + "]";
	}

	public TrackerItemFieldMapping(TrackerLayoutDto source, TrackerLayoutDto target) {
		this.source = source;
		this.target = target;

		mapping = new TreeMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();

		// With a null layout or the same tracker on both sides, possible and lost stay null, so
		// isLossless() returns true and getMapping() returns this empty map unchanged.
		if (source == null || target == null) return; // left empty

		if (IdentifiableDto.equals(source.getTracker(), target.getTracker())) {
			return; // same tracker, left empty
		}

		Map<Integer, TrackerLayoutLabelDto> possibleTargets;
		List<TrackerLayoutLabelDto> sourceFields = source.getFlatFieldList();

		// mandatory fields
		possibleTargets = new HashMap<Integer, TrackerLayoutLabelDto>(target.getMapTable());
		possibleTargets.keySet().removeAll(doNotCopyFromOrigin);

		// Every not-mappable field always gets an entry, even when neither layout has it: a new
		// label built from the bare ID stands in for the source, and the source label is reused as
		// the target when the target has none.
		for (Integer notMappableField : TrackerLayoutLabelDto.notMapableFields) {
			if (doNotCopyFromOrigin.contains(notMappableField)) continue;

			TrackerLayoutLabelDto sourceField = source.getField(notMappableField);
			// Removing from possibleTargets reserves the target field, so the later name and
			// compatibility steps can never hand it to a second source field.
			TrackerLayoutLabelDto targetField = possibleTargets.remove(notMappableField);

			if (sourceField == null) sourceField = new TrackerLayoutLabelDto(notMappableField.intValue());
			if (targetField == null) targetField = sourceField;

			mapping.put(sourceField, targetField);
		}

		// step 1: name mapping
		if (possibleTargets.size() > 0) {
			for (TrackerLayoutLabelDto sourceField : sourceFields) {
				// skip tables as they can't be mapped in general
				if (sourceField.isTable()) continue;
				if (doNotCopyFromOrigin.contains(sourceField.getId())) continue;
				if (mapping.containsKey(sourceField)) continue;

				if (possibleTargets.size() <= 0) break;

				TrackerLayoutLabelDto targetField = target.getMatchingField(sourceField);
				if (targetField == null) continue;

				// getMatchingField may return a field that is excluded or already taken; only a
				// target still present in possibleTargets is mapped, so each target is used at
				// most once.
				targetField = possibleTargets.remove(targetField.getId());
				if (targetField == null) continue;

				mapping.put(sourceField, targetField);
			}
		}

		// step 2: collect the compatible target candidates
		if (possibleTargets.size() > 0) {
			for (TrackerLayoutLabelDto sourceField : sourceFields) {
				// skip tables as they can't be mapped in general
				if (sourceField.isTable()) continue;
				if (doNotCopyFromOrigin.contains(sourceField.getId())) continue;
				if (mapping.containsKey(sourceField)) continue;

				if (possibleTargets.size() <= 0) break;

				List<TrackerLayoutLabelDto> targetCandidates = null;

				// Candidates are collected but not removed, so one target may appear in the lists
				// of several source fields until resolveMapping assigns it.
				for (TrackerLayoutLabelDto targetField : possibleTargets.values()) {
					if (!targetField.isCompatible(sourceField)) continue; // not compatible fields can't be assigned

					// The initial capacity is capped at 4; the list still grows past that if more
					// targets are compatible.
					if (targetCandidates == null) targetCandidates = new ArrayList<TrackerLayoutLabelDto>(Math.min(4, possibleTargets.size()));

					targetCandidates.add(targetField);
				}

				if (targetCandidates == null || targetCandidates.size() <= 0) continue;

				if (possible == null) possible = new TreeMap<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>>();

				possible.put(sourceField, targetCandidates);
			}
		}

		// step 3: lost labels
		for (TrackerLayoutLabelDto sourceField : sourceFields) {
			// skip tables as they can't be mapped in general
			if (sourceField.isTable()) continue;
			if (doNotCopyFromOrigin.contains(sourceField.getId())) continue;
			if (mapping.containsKey(sourceField)) continue;
			// A source field ends up in exactly one of mapping, possible or lost, unless it is a
			// table or excluded by doNotCopyFromOrigin.
			if (possible != null && possible.containsKey(sourceField)) continue;

			if (lost == null) lost = new TreeSet<TrackerLayoutLabelDto>();

			lost.add(sourceField);
		}
	}

	public void resolveMapping(Integer sourceFieldId, Integer targetFieldId) {
		resolveMapping((source != null ? source.getField(sourceFieldId) : null),
					   (target != null ? target.getField(targetFieldId) : null));
	}

	public void resolveMapping(TrackerLayoutLabelDto sourceField, TrackerLayoutLabelDto targetField) {
		if (sourceField == null || sourceField.getId() == null || targetField == null || targetField.getId() == null) return;

		if (possible == null) return;

		List<TrackerLayoutLabelDto> possibleTargets = possible.get(sourceField);
		// Only a pair offered by the constructor's candidate lists is accepted; any other pair is
		// ignored silently and nothing changes.
		if (possibleTargets == null || !possibleTargets.contains(targetField)) return;

		if (mapping != null && !mapping.containsKey(sourceField)) {
			// do mapping only
			// if the source field not yet mapped (e.g. pseudo field)

			mapping.put(sourceField, targetField);
		}

		// After the source field is resolved, its target is removed from every other candidate
		// list, and entries whose list becomes empty are dropped, so those fields are neither
		// mapped nor reported lost.
		possible.remove(sourceField);
		if (possible.size() <= 0) return;

		// remove assigned target from the possible assignments
		for (Iterator<Entry<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>>> iter = possible.entrySet().iterator();
				 iter.hasNext();) {

			Entry<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>> entry = iter.next();

			List<TrackerLayoutLabelDto> candidates = entry.getValue();
			if (candidates != null && candidates.size() > 0) {
				candidates.remove(targetField);
			}

			if (candidates == null || candidates.isEmpty()) {
				iter.remove();
			}
		}
	}

	public TrackerLayoutDto getSource() {
		return source;
	}

	public TrackerLayoutDto getTarget() {
		return target;
	}

	/**
	 * <b>Caution:</b> If for the source label there is no mapping is found by the engine,
	 * the result map will contain for the labels with ID 8 and 9 (Name and Description) automatic mapping from the source to
	 * the target tracker. This may confuse the mapping engine as this automatic mapping result needs also to be
	 * resolved by the user to the proper field if not automatically assigned.
	 *
	 * @return resolved mapping array
	 */
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getMapping() {
		if (source == null || target == null) return mapping; // either null
		if (IdentifiableDto.equals(source.getTracker(), target.getTracker())) return mapping; // same tracker
		if (mapping == null || mapping.size() <= 0) return mapping; // nothing is mapped

		Map<Integer, TrackerLayoutLabelDto> possibleTargets = new HashMap<Integer, TrackerLayoutLabelDto>(target.getMapTable());
		possibleTargets.keySet().removeAll(doNotCopyFromOrigin);
		// Targets that already have a source are taken out, so only the still unused target fields
		// remain to be filled.
		possibleTargets.keySet().removeAll(PersistenceUtils.grabIdSet(new Collection[]{mapping.values()}));

		if (possibleTargets.size() <= 0 && CollectionUtils.isEmpty(doNotCopy)) return mapping; // everything is mapped

		// still something to map...

		// step 1
		if (possibleTargets.size() > 0 && possible != null && possible.size() > 0) {
			// Pairs are collected first and resolved afterwards because resolveMapping changes
			// possible, which must not happen while it is being iterated.
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> defaultMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>(possible.size());
			for (Entry<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>> entry : possible.entrySet()) {
				TrackerLayoutLabelDto sourceField = entry.getKey();
				// This prefers a target with the same ID as the source field, provided it is
				// unused and among that source's candidates.
				TrackerLayoutLabelDto targetField = possibleTargets.get(sourceField.getId());
				List<TrackerLayoutLabelDto> candidates = entry.getValue();

				if (mapping.containsKey(sourceField)) continue;
				if (targetField == null) continue;
				if (candidates == null || !candidates.contains(targetField)) continue;

				defaultMapping.put(sourceField, targetField);
				possibleTargets.remove(targetField.getId());
			}

			for (Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> entry : defaultMapping.entrySet()) {
				resolveMapping(entry.getKey(), entry.getValue());
			}

			// step 2
			while (possible.size() > 0) {
				TrackerLayoutLabelDto sourceField = possible.firstKey(); // not the fastest way for big data...
				List<TrackerLayoutLabelDto> candidates = possible.get(sourceField);

				do { // fake loop, break in any cases
					// take the first possible

					if (candidates == null || candidates.size() <= 0) break;

					for (TrackerLayoutLabelDto targetField : candidates) {
						if (targetField == null) continue;
						// Removing from possibleTargets both checks that the target is still free
						// and reserves it before resolveMapping runs.
						if (possibleTargets.remove(targetField.getId()) == null) continue; // e.g. already mapped

						resolveMapping(sourceField, targetField);
						break;
					}
				} while (false);

				possible.remove(sourceField); // removing... bye bye
			}
		}

		// step 3
		if (possibleTargets.size() > 0) {
			for (Iterator<Entry<Integer, TrackerLayoutLabelDto>> iter = possibleTargets.entrySet().iterator(); iter.hasNext();) {
				TrackerLayoutLabelDto targetField = iter.next().getValue();

				// A field is assignable to itself when it is compatible with itself, or always for
				// IDs 8 and 9.
				if (!isAssignable(targetField, targetField)) continue; // can't assigned to itself
				if (targetField.isTable()) continue; // try only fix field mapping
				if (TrackerLayoutLabelDto.pseudoFields.contains(targetField.getId())) continue;
				if (mapping.containsKey(targetField)) continue;

				// Target fields that are still unused and assignable map to themselves, so their
				// values can be carried over when the same field exists in the source.
				mapping.put(targetField, targetField);
				iter.remove();
			}
		}

		// Fields registered through doNotCopyField are filtered out of the returned map on every
		// call. The entries are removed from the stored mapping, so the filtering lasts.
		if (CollectionUtils.isNotEmpty(doNotCopy)) {
			for (Iterator<Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto>> iter = mapping.entrySet().iterator(); iter.hasNext();) {
				final Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapEntry = iter.next();
				if (doNotCopy.contains(mapEntry.getKey().getId())) {
					iter.remove();
				}
			}
		}

		return mapping;
	}

	/**
	 * @return list of possible target candidates keyed by their source field
	 */
	public Map<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>> getPossible() {
		// An empty immutable map is returned when the constructor found no candidates, or when
		// every entry has been resolved.
		return (possible != null ? possible : Collections.<TrackerLayoutLabelDto, List<TrackerLayoutLabelDto>>emptyMap());
	}

	/**
	 * @return labels (Array&lt;LayoutLabel&gt;) should not exists potentially, but if exists will be lost
	 */
	public Set<TrackerLayoutLabelDto> getLost() {
		return (lost != null ? lost : Collections.<TrackerLayoutLabelDto>emptySet());
	}

	/**
	 * @return true if there is no possibly (discrete or no data loss)
	 */
	public boolean isLossless() {
		// This is true when no source field is waiting for a choice and none would be dropped; it
		// says nothing about mandatory fields that were paired with themselves.
		return
				(possible == null || possible.isEmpty()) &&
				(lost == null || lost.isEmpty());
	}

	protected boolean isAssignable(TrackerLayoutLabelDto sourceField, TrackerLayoutLabelDto targetField) {
		if (sourceField == null || targetField == null) return false;

		if (IdentifiableDto.equals(sourceField, targetField)) {
			// Auto-unboxing the ID throws a NullPointerException when it is null.
			switch (sourceField.getId()) {
			case 8:
			case 9:
				return true;

				default:
			}
		}
		return sourceField.isCompatible(targetField);
	}

	public void doNotCopyField(final Integer fieldId) {
		doNotCopy.add(fieldId);
	}

}
