/*
 * Holds the reference and association rewrite options for a new branch, both as raw strings of two
 * hyphen-separated numbers and as parsed maps. Setting the incoming raw list parses it at once
 * into incomingReferencesToRewrite. The outgoing raw list is parsed only when
 * calcuateOutgoingReferencesToRewrite runs with the outgoing reference fields, so its raw setter
 * must be called first. The two WithNewBranches raw lists and maps are only stored. Calling a
 * parsed-map setter after parsing overwrites the parsed result.
 */
package com.oblavel.codebeamer.controller.support.branch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class BranchReferenceModel {

	/**
	 * Maps a field id to the tracker ids given for it in the incoming raw list.
	 */
	private Map<Integer, List<Integer>> incomingReferencesToRewrite;

    private Map<Integer, List<BranchDto>> incomingReferencesToRewriteWithNewBranches;

	/**
	 * Maps a field id to a map from each referred tracker id to the second number of the outgoing
	 * raw entry.
	 */
	private Map<Integer, Map<Integer,Integer>> outgoingReferencesToRewrite;

    private Map<Integer, Map<Integer, BranchDto>> outgoingReferencesToRewriteWithNewBranches;

    private List<String> incomingReferencesToRewriteRaw;

    private List<String> outgoingReferencesToRewriteRaw;

    private List<String> incomingReferencesToRewriteWithNewBranchesRaw;

    private List<String> outgoingReferencesToRewriteWithNewBranchesRaw;

    /**
     * This flag and the three below default to false until their setters are called.
     */
    private boolean replaceIncomingReferences;

    private boolean copyIncomingAssociations;

    private boolean copyOutgoingAssociations;

    private boolean replaceAssociations;

    public Map<Integer, List<Integer>> getIncomingReferencesToRewrite() {
		return incomingReferencesToRewrite;
	}

	public void setIncomingReferencesToRewrite(Map<Integer, List<Integer>> incomingReferencesToRewrite) {
		this.incomingReferencesToRewrite = incomingReferencesToRewrite;
	}
	
	public boolean isReplaceIncomingReferences() {
		return replaceIncomingReferences;
	}
	
	public void setReplaceIncomingReferences(boolean replaceIncomingReferences) {
		this.replaceIncomingReferences = replaceIncomingReferences;
	}

	public List<String> getIncomingReferencesToRewriteRaw() {
		return incomingReferencesToRewriteRaw;
	}

	/**
	 * Replaces any map set earlier through setIncomingReferencesToRewrite; a null or empty list
	 * yields an immutable empty map.
	 */
	public void setIncomingReferencesToRewriteRaw(List<String> incomingReferencesToRewriteRaw) {
		this.incomingReferencesToRewriteRaw = incomingReferencesToRewriteRaw;
	    setIncomingReferencesToRewrite(fromList(incomingReferencesToRewriteRaw));
	}

	/**
	 * Reads each entry as trackerId-fieldId and groups tracker ids by field id, keeping input
	 * order and duplicates. Entries without a hyphen, or with a part that tryToCreateInteger turns
	 * into null, are skipped. Only the first two parts are read, so "3-7-9" counts as "3-7".
	 * Example: ["3-7", "4-7", "3-8"] gives {7: [3, 4], 8: [3]}.
	 */
	public Map<Integer, List<Integer>> fromList(List<String> fieldDefinitions){
        if (CollectionUtils.isEmpty(fieldDefinitions)) {
           return Collections.emptyMap();
        }
        Multimap<Integer, Integer> trackersPerField = ArrayListMultimap.create();
        for (String  fieldDefinition: fieldDefinitions) {
           if (!fieldDefinition.contains("-")) {
               continue;
           }
           String[] parts = fieldDefinition.split("-");
           Integer trackerId = Common.tryToCreateInteger(parts[0]);
           Integer fieldId = Common.tryToCreateInteger(parts[1]);
           if (trackerId == null || fieldId == null) {
               continue;
           }
           trackersPerField.put(fieldId,trackerId);
       }
       Map<Integer,List<Integer>> fieldsAsList = new HashMap<Integer, List<Integer>>();
       // Copies each group into a new ArrayList, so the result is a plain HashMap of lists.
       for (Map.Entry<Integer,Collection<Integer>> entry : trackersPerField.asMap().entrySet()) {
           fieldsAsList.put(entry.getKey(), new ArrayList<>(entry.getValue()));
       }
       return fieldsAsList;
    }

	public Map<Integer, Map<Integer, Integer>> getOutgoingReferencesToRewrite() {
        return outgoingReferencesToRewrite;
    }

    public void setOutgoingReferencesToRewrite(Map<Integer, Map<Integer, Integer>> outgoingReferencesToRewrite) {
        this.outgoingReferencesToRewrite = outgoingReferencesToRewrite;
    }




    public List<String> getOutgoingReferencesToRewriteRaw() {
        return outgoingReferencesToRewriteRaw;
    }

    /**
     * Only stores the list; outgoingReferencesToRewrite stays unchanged until
     * calcuateOutgoingReferencesToRewrite runs.
     */
    public void setOutgoingReferencesToRewriteRaw(List<String> outgoingReferencesToRewriteRaw) {
        this.outgoingReferencesToRewriteRaw = outgoingReferencesToRewriteRaw;

    }

    /**
     * Reads raw entries in the reverse order of fromList, as fieldId-trackerId, and maps every
     * tracker the field refers to onto that id. Example: raw ["12-99"] with field 12 referring to
     * trackers 5 and 6 gives {12: {5: 99, 6: 99}}. A later entry for the same field replaces an
     * earlier one, and a null raw list stores an empty map, replacing any earlier value.
     */
    public void calcuateOutgoingReferencesToRewrite(Map<TrackerLayoutLabelDto,Set<TrackerDto>> outgoingReferenceFields){
        Map<Integer,  Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer, Integer>>();
        if(outgoingReferencesToRewriteRaw!=null){
            // Re-keys the fields by label id, because each raw entry carries only the field id.
            Map<Integer, Set<TrackerDto>> trackersByFieldId = new HashMap<Integer, Set<TrackerDto>>();
            for(Map.Entry<TrackerLayoutLabelDto, Set<TrackerDto>> entry : outgoingReferenceFields.entrySet()){
                trackersByFieldId.put(entry.getKey().getId(), entry.getValue());
            }
            for(String fieldDefinition : outgoingReferencesToRewriteRaw){
                if(!fieldDefinition.contains("-")){
                    continue;
                }
                String[] parts = fieldDefinition.split("-");
                Integer fieldId = Common.tryToCreateInteger(parts[0]);
                Integer trackerId = Common.tryToCreateInteger(parts[1]);

                Set<TrackerDto> trackersReferredByField = trackersByFieldId.get(fieldId);
                Map<Integer, Integer> trackerTobranchMap = new HashMap<Integer, Integer>();

                for(TrackerDto tracker : trackersReferredByField){
                    trackerTobranchMap.put(tracker.getId(), trackerId);
                }

                result.put(fieldId, trackerTobranchMap);
            }

        }
        this.outgoingReferencesToRewrite = result;
    }

    public Map<Integer, List<BranchDto>> getIncomingReferencesToRewriteWithNewBranches() {
        return incomingReferencesToRewriteWithNewBranches;
    }

    public void setIncomingReferencesToRewriteWithNewBranches(Map<Integer, List<BranchDto>> incomingReferencesToRewriteWithNewBranches) {
        this.incomingReferencesToRewriteWithNewBranches = incomingReferencesToRewriteWithNewBranches;
    }

    public Map<Integer, Map<Integer, BranchDto>> getOutgoingReferencesToRewriteWithNewBranches() {
        return outgoingReferencesToRewriteWithNewBranches;
    }

    public void setOutgoingReferencesToRewriteWithNewBranches(Map<Integer, Map<Integer, BranchDto>> outgoingReferencesToRewriteWithNewBranches) {
        this.outgoingReferencesToRewriteWithNewBranches = outgoingReferencesToRewriteWithNewBranches;
    }

    public List<String> getIncomingReferencesToRewriteWithNewBranchesRaw() {
        return incomingReferencesToRewriteWithNewBranchesRaw;
    }

    public void setIncomingReferencesToRewriteWithNewBranchesRaw(List<String> incomingReferencesToRewriteWithNewBranchesRaw) {
        this.incomingReferencesToRewriteWithNewBranchesRaw = incomingReferencesToRewriteWithNewBranchesRaw;
    }

    public List<String> getOutgoingReferencesToRewriteWithNewBranchesRaw() {
        return outgoingReferencesToRewriteWithNewBranchesRaw;
    }

    public void setOutgoingReferencesToRewriteWithNewBranchesRaw(List<String> outgoingReferencesToRewriteWithNewBranchesRaw) {
        this.outgoingReferencesToRewriteWithNewBranchesRaw = outgoingReferencesToRewriteWithNewBranchesRaw;
    }


    public boolean isCopyIncomingAssociations() {
        return copyIncomingAssociations;
    }

    public void setCopyIncomingAssociations(boolean copyIncomingAssociations) {
        this.copyIncomingAssociations = copyIncomingAssociations;
    }

    public boolean isCopyOutgoingAssociations() {
        return copyOutgoingAssociations;
    }

    public void setCopyOutgoingAssociations(boolean copyOutgoingAssociations) {
        this.copyOutgoingAssociations = copyOutgoingAssociations;
    }


    public boolean isReplaceAssociations() {
        return replaceAssociations;
    }

    public void setReplaceAssociations(boolean replaceAssociations) {
        this.replaceAssociations = replaceAssociations;
    }
}
