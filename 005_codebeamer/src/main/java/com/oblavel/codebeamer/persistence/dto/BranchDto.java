/*
 * Represents a branch as a tracker whose branch data lives in the inherited attribute map under
 * fixed keys. That data covers the owning tracker id, parent branch, baseline, group id,
 * description and merge information. Getters cast stored values directly, so a value of another
 * type fails with ClassCastException. Merge information is a JSON string that the parse methods
 * turn into nested maps with Jackson.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Special Tracker implementation that persist branch-specific data in attributes.
 */
public class BranchDto extends TrackerDto {

	private static final String BRANCH_DESCRIPTION_ATTR = "branchDescription";
	
	public static final String BRANCH_TRACKER_ID_ATTR = "trackerId";
	public static final String BRANCH_BRANCH_ID_ATTR = "parentBranchId";

	/** Contains information about branch merging */
	private static final String MERGE_INFORMATION_ATTR = "mergeReferenceInformation";

	/** Reference to baseline of branch */
	private static final String BRANCH_BASELINE_ATTR = "branchBaseline";
	
	/** Reference to Group Id of branch */
	private static final String GROUP_ID_ATTR = "groupId";

	public BranchDto() {
		super(Integer.valueOf(36));
	}

	public BranchDto(TrackerDto tracker) {
		super(tracker);
		// Sets type id 36 after copying, so a tracker of any type becomes a branch type; the
		// no-argument constructor passes the same 36 to the tracker constructor.
		setTypeId(36);
	}

	public BranchDto(BranchDto tracker, ArtifactAdditionalInfoDto info, Map<String, Object> attributes) {
		super(tracker, info, attributes);
	}

	public static Integer getTrackerIdOfBranch(ArtifactDto branch) {
		// Returns null when the attribute is unset; the Integer cast fails if the key holds
		// another type.
		return (Integer)(branch.getAttribute(BRANCH_TRACKER_ID_ATTR));
	}

	/** @return trackerId of this branch */
	public Integer getTrackerIdOfBranch() {
		return BranchDto.getTrackerIdOfBranch((ArtifactDto)this);
	}
	
	/** Sets trackerId of this branch */
	public void setTrackerIdOfBranch(Integer trackerId) {
		this.setAttribute(BRANCH_TRACKER_ID_ATTR, trackerId);
	}

	public static BranchDto narrow(TrackerDto tracker) {
		// Returns the argument itself when it already is a branch; otherwise it builds a new
		// BranchDto from it with type id 36.
		return tracker instanceof BranchDto ? (BranchDto)tracker : new BranchDto(tracker);
	}

	@Override
	public String getUrlLink() {
		if (getId() == null) {
			return getMasterUrlLink();
		}

		// Without an id this falls back to the master link. Example: tracker id 12 and branch id
		// 34 give "/tracker/12?branchId=34"; an unset tracker id is formatted as "null".
		return String.format("/tracker/%d?branchId=%d", getTrackerIdOfBranch(), getId());
	}

	public String getMasterUrlLink() {
		return String.format("/tracker/%d", getTrackerIdOfBranch());
	}
	
	public String getMergeInformation() {
		return (String) this.getAttribute(MERGE_INFORMATION_ATTR);
	}

	public Map<Integer, Map<Integer, Integer>> parseLastMergeInformation() throws JsonParseException, JsonMappingException, IOException {
		Map<Integer, Map<Integer, Integer>> lastMergeInformation = new HashMap<Integer, Map<Integer, Integer>>();
		final String LastInformation = getMergeInformation();
		if (LastInformation != null) {
			ObjectMapper mapper = new ObjectMapper();
			// A new ObjectMapper reads the stored JSON with BranchDtoClosure as the target type,
			// and malformed JSON throws the declared exceptions. With no stored information, the
			// empty map is returned.
			lastMergeInformation = (Map) mapper.readValue(LastInformation, new BranchDtoClosure(this));
		}

		return lastMergeInformation;
	}

	public Map<Integer, Integer> parseLastMergeInformation(Integer branchId) throws JsonParseException, JsonMappingException, IOException {
		Map<Integer, Map<Integer, Integer>> lastMergeInformationMap = parseLastMergeInformation();

		// A branch with no entry gets a new empty map that is not stored anywhere.
		if (lastMergeInformationMap.containsKey(branchId)) {
			return lastMergeInformationMap.get(branchId);
		}

		return new HashMap<Integer, Integer>();
	}

	public void setMergeInformation(String mergeInformation) {
		this.setAttribute(MERGE_INFORMATION_ATTR, mergeInformation);
	}

	public String getBranchDescription() {
		return (String) this.getAttribute(BRANCH_DESCRIPTION_ATTR);
	}

	public void setBranchDescription(final String branchDescription) {
		this.setAttribute(BRANCH_DESCRIPTION_ATTR, branchDescription);
	}

	public void setParentBranch(Integer parentBranch) {
		this.setAttribute(BRANCH_BRANCH_ID_ATTR, parentBranch);
	}

	public Integer getParentBranch() {
		return (Integer) this.getAttribute(BRANCH_BRANCH_ID_ATTR);
	}

	public void setBaselineId(Integer baselineId) {
		// A null id is ignored, so this setter never clears a baseline that was already set.
		if (baselineId != null) {
			this.setAttribute(BRANCH_BASELINE_ATTR, baselineId);
		}
	}

	public Integer getBaselineId() {
		return (Integer) this.getAttribute(BRANCH_BASELINE_ATTR);
	}
	
	public void setGroupId(String groupId) {
		this.setAttribute(GROUP_ID_ATTR, groupId);
	}
	
	public String getGroupId() {
		return (String) this.getAttribute(GROUP_ID_ATTR);
	}
	
	/**
	 * Copy fields from aTracker to this BranchDto object.
	 */
	public void copyBranchSpecificData(TrackerDto aTracker) {
		// Copies only these six tracker settings; branch attributes such as tracker id, parent
		// branch and merge information are not set here.
		setIssueTypeId(aTracker.getIssueTypeId());
		setGenericReferenceId(aTracker.getGenericReferenceId());
		setDefaultLayout(aTracker.getDefaultLayout());
		setUsingWorkflow(aTracker.isUsingWorkflow());
		setProject(aTracker.getProject());
		setDescriptionFormat(aTracker.getDescriptionFormat());
	}
}
