/*
 * Computes, for two trackers, how the incoming references of linked items differ between a branch
 * and the tracker it is compared with. makeIncomingReferenceDiff loads each tracker's incoming
 * references through the DAO and groups them by target item. getIncomingReferenceDiff pairs a
 * target on one side with a referrer on the other when a field 35 or 34 reference links them, and
 * turns unpaired groups into one-sided diffs. The master/origin references of the remaining
 * referrers are then loaded, clearDiff runs on each diff in both directions to strip filtered and
 * matching references, and diffs left with no references are discarded.
 */
package com.oblavel.codebeamer.controller.support.branch;

import com.oblavel.codebeamer.persistence.dao.impl.BranchDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BranchIncomingReferenceDiffDto;
import com.oblavel.codebeamer.persistence.dto.BranchReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranchMergeSupport {

	@Autowired
	BranchDaoImpl branchDao;
	
	/**
	 * If neither tracker is a branch, neither pass below runs and an empty list is returned.
	 */
	public List<BranchIncomingReferenceDiffDto> makeIncomingReferenceDiff(TrackerDto tracker1, TrackerDto tracker2) {
	    // builds list with reference diffs
	    List<BranchReferenceDto> incomingReferences1 = branchDao.getIncomingReferences(tracker1.getId());
        List<BranchReferenceDto> incomingReferences2 = branchDao.getIncomingReferences(tracker2.getId());

        // Keys are target item ids; getIncomingReferenceDiff removes paired keys from whichever
        // map it receives as its second argument.
        Map<Integer, List<BranchReferenceDto>> incomingReferencesGroup1 = groupIncomingReferencesByTarget(incomingReferences1);
        Map<Integer, List<BranchReferenceDto>> incomingReferencesGroup2 = groupIncomingReferencesByTarget(incomingReferences2);

        List<BranchIncomingReferenceDiffDto> diffs = new ArrayList<BranchIncomingReferenceDiffDto>();

        // Each direction runs only when the opposite tracker is a branch; when both are branches
        // only the second direction runs, as callers pass the merged branch as tracker1.
        if (tracker2.isBranch() && !tracker1.isBranch()) {
            // calculate incoming reference diff with tracker2 as target branch
            getIncomingReferenceDiff(incomingReferencesGroup1, incomingReferencesGroup2, diffs);
        }

        // Either pass alone covers both groups, so only one of them runs.
        if (tracker1.isBranch()) {
            // calculate incoming reference diff with tracker1 as target branch
            getIncomingReferenceDiff(incomingReferencesGroup2, incomingReferencesGroup1, diffs);
        }

        for (BranchIncomingReferenceDiffDto diff : diffs) {
            incomingReferencesGroup1.remove(diff.getFromId());
            incomingReferencesGroup2.remove(diff.getFromId());

            incomingReferencesGroup1.remove(diff.getToId());
            incomingReferencesGroup2.remove(diff.getToId());
        }

        // Holds the fromIds of every reference on either side whose field is set and is neither 34
        // nor 35; field 36 references still count here, although clearDiff drops them later.
        Set<Integer> referrerIds = new HashSet<Integer>();

        for (BranchIncomingReferenceDiffDto diff : diffs) {
            if (diff.getFromReferences() != null) {
                for (BranchReferenceDto branchIncomingReferenceDto : diff.getFromReferences()) {
                    if ((branchIncomingReferenceDto.getFieldId() != null) &&
                        (34 != branchIncomingReferenceDto.getFieldId().intValue()) &&
                        (35 != branchIncomingReferenceDto.getFieldId().intValue())) {

                        referrerIds.add(branchIncomingReferenceDto.getFromId());
                    }
                }
            }

            if (diff.getToReferences() != null) {
                for (BranchReferenceDto branchIncomingReferenceDto : diff.getToReferences()) {
                    if ((branchIncomingReferenceDto.getFieldId() != null) &&
                        (34 != branchIncomingReferenceDto.getFieldId().intValue()) &&
                        (35 != branchIncomingReferenceDto.getFieldId().intValue())) {

                        referrerIds.add(branchIncomingReferenceDto.getFromId());
                    }
                }
            }
        }

        Map<Integer, List<BranchReferenceDto>> masterOriginalReferencesByFrom = new HashMap<Integer, List<BranchReferenceDto>>();
        // The lookup runs only for a non-empty id set; otherwise the map stays empty and clearDiff
        // can match only on the same referrer and field.
        if (CollectionUtils.isNotEmpty(referrerIds)) {
            List<BranchReferenceDto> masterOriginReferences = branchDao.getBranchMasterAndOriginReferences(referrerIds);
            for (BranchReferenceDto masterOriginReference : masterOriginReferences) {
                List<BranchReferenceDto> currentRefs = masterOriginalReferencesByFrom.get(masterOriginReference.getFromId());
                if (currentRefs == null) {
                    masterOriginalReferencesByFrom.put(masterOriginReference.getFromId(), currentRefs = new ArrayList<BranchReferenceDto>());
                }
                currentRefs.add(masterOriginReference);
            }
        }

        // remove already processed original reference
		for (BranchIncomingReferenceDiffDto diff : diffs) {
		    List<BranchReferenceDto> toReferences = diff.getToReferences();
		    List<BranchReferenceDto> fromReferences = diff.getFromReferences();

		    // Each direction matters: the first call filters toReferences and prunes
		    // fromReferences against it, and the second filters fromReferences and prunes the
		    // toReferences entries still left.
		    clearDiff(masterOriginalReferencesByFrom,
		            toReferences, fromReferences);

		    // we compare each references data between the source and the target
            clearDiff(masterOriginalReferencesByFrom,
                    fromReferences, toReferences);
		}

		// An explicit Iterator allows removal while looping; a diff stays if either side keeps at
		// least one reference, so a one-sided diff with surviving fromReferences is returned.
		for (Iterator<BranchIncomingReferenceDiffDto> it = diffs.iterator(); it.hasNext();) {
            BranchIncomingReferenceDiffDto currentDiff = it.next();
            if (((currentDiff.getToReferences() == null) || currentDiff.getToReferences().isEmpty()) &&
                ((currentDiff.getFromReferences() == null) || currentDiff.getFromReferences().isEmpty())) {
                it.remove();
            }
        }

		return diffs;
	}

	/**
	 * Filters toReferences in place: entries with a null field or field 34, 35 or 36 are removed.
	 * For each surviving entry, fromReferences entries with a null or 34/35/36 field, or with the
	 * same referrer and field as currentRef, are removed while currentRef stays. If a
	 * fromReferences entry with the same field comes from the toId of a master/origin reference of
	 * currentRef's referrer, both are removed. Null toReferences does nothing; null fromReferences
	 * leaves only the field filter.
	 */
	private void clearDiff(Map<Integer, List<BranchReferenceDto>> masterOriginalReferencesByFrom,
	        List<BranchReferenceDto> toReferences, List<BranchReferenceDto> fromReferences) {
	    if (toReferences == null) {
	        return;
	    } else {
            for (Iterator<BranchReferenceDto> it = toReferences.iterator(); it.hasNext();) {
                BranchReferenceDto currentRef = it.next();
                // references without field and the branch/origin reference fields (34, 35, 36) are dropped
                if ((currentRef.getFieldId() == null) ||
                    (currentRef.getFieldId().intValue() == 35) ||
                    (currentRef.getFieldId().intValue() == 34) ||
                    (currentRef.getFieldId().intValue() == 36)) {
                    it.remove();
                    continue;
                }

                // Null when the referrer was not in referrerIds or has no master/origin
                // references; then only same-referrer matches remove entries.
                List<BranchReferenceDto> currentMasterOriginalRefs = masterOriginalReferencesByFrom.get(currentRef.getFromId());

                if (fromReferences != null) {
                    fromLoop:
                    for (Iterator<BranchReferenceDto> fromReferenceIt = fromReferences.iterator(); fromReferenceIt.hasNext();) {
                        BranchReferenceDto fromReference = fromReferenceIt.next();

                        if (fromReference.getFieldId() == null || currentRef.getFieldId() == null){
                            fromReferenceIt.remove();
                            continue;
                        }

                        if ((fromReference.getFieldId().intValue() == 35) ||
                                (fromReference.getFieldId().intValue() == 34) ||
                                (fromReference.getFieldId().intValue() == 36)) {
                            fromReferenceIt.remove();
                            continue;
                        }

                        // Example: currentRef from item 20 via field 7 and a fromReferences entry
                        // from item 20 via field 7; the latter is removed and currentRef remains.
                        if (currentRef.getFromId().equals(fromReference.getFromId()) &&
                                currentRef.getFieldId().equals(fromReference.getFieldId())) {
                            fromReferenceIt.remove();
                            continue;
                        }

                        // Example: currentRef comes from item 20 via field 7, and one
                        // master/origin reference of item 20 has toId 30; a fromReferences entry
                        // from item 30 via field 7 removes both entries.
                        if (currentMasterOriginalRefs != null) {
                            for (BranchReferenceDto currentMasterOriginalRef : currentMasterOriginalRefs) {
                                if (currentMasterOriginalRef.getToId().equals(fromReference.getFromId()) &&
                                        currentRef.getFieldId().equals(fromReference.getFieldId())) {
                                    fromReferenceIt.remove();
                                    // Removing currentRef while still iterating fromReferences is
                                    // followed by leaving the fromReferences loop; continuing would
                                    // call it.remove() twice on the same element.
                                    it.remove();
                                    break fromLoop;
                                }
                            }
                        }
                    }
                }
            }
	    }
    }

    /**
     * Builds a new map from target item id to the references pointing at it, in input order. Only
     * associations (assocId set) and references missing a fromId, toId or fieldId are kept;
     * references with a null toId share the null key.
     */
    private Map<Integer, List<BranchReferenceDto>> groupIncomingReferencesByTarget(
			List<BranchReferenceDto> incomingReferences) {
		Map<Integer, List<BranchReferenceDto>> result = new HashMap<Integer, List<BranchReferenceDto>>();

		for (BranchReferenceDto incomingReference : incomingReferences) {
		    if ((incomingReference.getFromId() != null) && (incomingReference.getToId() != null) &&
		            (incomingReference.getFieldId() != null) && (incomingReference.getAssocId() == null)) {
		        // skip complete field references that are not associations
		        continue;
		    }

			List<BranchReferenceDto> currentTargetReferences = result.get(incomingReference.getToId());
			if (currentTargetReferences == null) {
				result.put(incomingReference.getToId(),
						currentTargetReferences = new ArrayList<BranchReferenceDto>());
			}
			currentTargetReferences.add(incomingReference);
		}

		return result;
	}

	/**
	 * For each target, the first field 35 or 34 reference whose referrer is a key of
	 * fromReferencesGroup pairs the two into one diff. Targets without such a link give a to-only
	 * diff, and keys never claimed give from-only diffs. Example: target 10 has a field 35
	 * reference from item 20 and fromReferencesGroup holds key 20, giving diff(20, group[20], 10,
	 * group[10]). If two targets link to the same referrer, HashMap iteration order decides which
	 * one gets it.
	 */
	private void getIncomingReferenceDiff(
			Map<Integer, List<BranchReferenceDto>> toReferencesGroup,
			Map<Integer, List<BranchReferenceDto>> fromReferencesGroup,
			List<BranchIncomingReferenceDiffDto> diffs) {
		for (Map.Entry<Integer, List<BranchReferenceDto>> currentIncomingReferences : toReferencesGroup.entrySet()) {
			boolean foundMasterOrOriginRef = false;

			for (BranchReferenceDto currentReference : currentIncomingReferences.getValue()) {
				if(currentReference.getFieldId() == null){
					continue;
				}

				// 35: master reference, 34: original item reference
				if (currentReference.getFieldId().intValue() == 35) {
					List<BranchReferenceDto> branchToMasterReferences = fromReferencesGroup.get(currentReference.getFromId());
					// The key may already have been claimed by another target, so scanning of this
					// target's references continues.
					if (branchToMasterReferences == null) {
						continue;
					}

					BranchIncomingReferenceDiffDto diff = new BranchIncomingReferenceDiffDto(
							currentReference.getFromId(),
							branchToMasterReferences,
							currentReference.getToId(),
							currentIncomingReferences.getValue());

					diffs.add(diff);
					foundMasterOrOriginRef = true;

					// Removing the key stops a second target from pairing with it and keeps it out
					// of the from-only diffs built below.
					fromReferencesGroup.remove(currentReference.getFromId());
					break;
				} else if (currentReference.getFieldId().intValue() == 34) {
					List<BranchReferenceDto> originalItemReferences = fromReferencesGroup.get(currentReference.getFromId());
					if (originalItemReferences == null) {
						continue;
					}

					BranchIncomingReferenceDiffDto diff = new BranchIncomingReferenceDiffDto(
							currentReference.getFromId(),
							originalItemReferences,
							currentReference.getToId(),
							currentIncomingReferences.getValue());

					diffs.add(diff);
					foundMasterOrOriginRef = true;

					fromReferencesGroup.remove(currentReference.getFromId());
					break;
				}
			}

			if (!foundMasterOrOriginRef) {
				BranchIncomingReferenceDiffDto diff = new BranchIncomingReferenceDiffDto(
						null,
						null,
						currentIncomingReferences.getKey(),
						currentIncomingReferences.getValue());
				diffs.add(diff);
			}
		}

		if (!fromReferencesGroup.isEmpty()) {
			for (Map.Entry<Integer, List<BranchReferenceDto>> currentRemainingFromRef : fromReferencesGroup.entrySet()) {
				BranchIncomingReferenceDiffDto diff = new BranchIncomingReferenceDiffDto(
						currentRemainingFromRef.getKey(),
						currentRemainingFromRef.getValue(),
						null,
						null);
				diffs.add(diff);
			}
		}
	}
}
