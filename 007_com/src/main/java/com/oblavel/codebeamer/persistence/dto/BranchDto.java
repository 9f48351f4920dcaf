package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class BranchDto.
 */
public class BranchDto extends TrackerDto {

	private static final String BRANCH_DESCRIPTION_ATTR = "branchDescription";

	/** The Constant BRANCH_TRACKER_ID_ATTR. */
	public static final String BRANCH_TRACKER_ID_ATTR = "trackerId";

	public static final String BRANCH_BRANCH_ID_ATTR = "parentBranchId";

	private static final String MERGE_INFORMATION_ATTR = "mergeReferenceInformation";

	private static final String BRANCH_BASELINE_ATTR = "branchBaseline";

	private static final String GROUP_ID_ATTR = "groupId";

	/**
	 * Instantiates a new branch DTO.
	 */
	public BranchDto() {
		// Type id 36 is shared with the copy-from-tracker constructor so both kinds of branch
		// report the same type.
		super(Integer.valueOf(36));
	}

	/**
	 * Instantiates a new branch DTO.
	 *
	 * @param tracker the tracker
	 */
	public BranchDto(TrackerDto tracker) {
		super(tracker);
		setTypeId(36);
	}

	/**
	 * copy ctor.
	 *
	 * @param tracker the branch
	 * @param additional the additional info
	 * @param attributes the attributes
	 */
	public BranchDto(BranchDto tracker, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(tracker, additional, attributes);
	}

	/**
	 * Gets the tracker id from the attribute "trackerId".
	 *
	 * @param branch the branch
	 * @return the tracker id of branch
	 */
	public static Integer getTrackerIdOfBranch(ArtifactDto branch) {
		// Throws ClassCastException if the stored attribute is not an Integer.
		return (Integer) branch.getAttribute(BRANCH_TRACKER_ID_ATTR);
	}

	/**
	 * Gets the tracker id of branch.
	 *
	 * @return the tracker id of branch
	 */
	public Integer getTrackerIdOfBranch() {
		return getTrackerIdOfBranch(this);
	}

	/**
	 * Sets the tracker id of branch.
	 *
	 * @param trackerId the new tracker id of branch
	 */
	public void setTrackerIdOfBranch(Integer trackerId) {
		setAttribute(BRANCH_TRACKER_ID_ATTR, trackerId);
	}

	/**
	 * Narrow.
	 *
	 * @param tracker the tracker
	 * @return the branch DTO
	 */
	public static BranchDto narrow(TrackerDto tracker) {
		if (tracker instanceof BranchDto) {
			return (BranchDto) tracker;
		}

		// Wraps a plain tracker in a new BranchDto instead of returning the same object.
		return new BranchDto(tracker);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.TrackerDto#getUrlLink()
	 */
	@Override
	public String getUrlLink() {
		if (getId() == null) {
			// An unsaved branch links to its master tracker, because no branch id exists yet.
			return getMasterUrlLink();
		}

		// With a null tracker id attribute, %d prints "null".
		return String.format("/tracker/%d?branchId=%d", getTrackerIdOfBranch(), getId());
	}

	/**
	 * Gets the url link of the master tracker.
	 *
	 * @return the master url link
	 */
	public String getMasterUrlLink() {
		return String.format("/tracker/%d", getTrackerIdOfBranch());
	}

	/**
	 * Gets the merge information.
	 *
	 * @return the merge information
	 */
	public String getMergeInformation() {
		return (String) getAttribute(MERGE_INFORMATION_ATTR);
	}

	/**
	 * Parses the last merge information.
	 *
	 * @return the map
	 * @throws JsonParseException the json parse exception
	 * @throws JsonMappingException the json mapping exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Map<Integer, Map<Integer, Integer>> parseLastMergeInformation() throws JsonParseException, JsonMappingException, IOException {
		Map<Integer, Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer, Integer>>();

		String lastMergeInfo = getMergeInformation();
		if (lastMergeInfo != null) {
			// Expected format: a JSON object keyed by branch id, each value a map of integer keys
			// to integer values.
			ObjectMapper jsonMapper = new ObjectMapper();
			result = (Map) jsonMapper.readValue(lastMergeInfo,
					new TypeReference<HashMap<Integer, HashMap<Integer, Integer>>>() {
					});
		}

		// With no merge information stored, an empty mutable map is returned rather than null.
		return result;
	}

	/**
	 * Parses the last merge information.
	 *
	 * @param branchId the branch id
	 * @return the last merge information
	 * @throws JsonParseException the json parse exception
	 * @throws JsonMappingException the json mapping exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Map<Integer, Integer> parseLastMergeInformation(Integer branchId) throws JsonParseException, JsonMappingException, IOException {
		Map<Integer, Map<Integer, Integer>> lastMergeInformation = parseLastMergeInformation();
		if (lastMergeInformation.containsKey(branchId)) {
			return lastMergeInformation.get(branchId);
		}

		// Returns a new empty map when there is no entry for the branch, so callers never get
		// null.
		return new HashMap<Integer, Integer>();
	}

	/**
	 * Sets the merge information.
	 *
	 * @param information the new merge information
	 */
	public void setMergeInformation(String information) {
		setAttribute(MERGE_INFORMATION_ATTR, information);
	}


	/**
	 * Gets the branch description.
	 *
	 * @return the branch description
	 */
	public String getBranchDescription() {
		return (String)getAttribute(BRANCH_DESCRIPTION_ATTR);
	}

	/**
	 * Sets the branch description.
	 *
	 * @param branchDescription the new branch description
	 */
	public void setBranchDescription(String branchDescription) {
		setAttribute(BRANCH_DESCRIPTION_ATTR, branchDescription);
	}

	/**
	 * Sets the parent branch.
	 *
	 * @param parentBranch the new parent branch
	 */
	public void setParentBranch(Integer parentBranch) {
		setAttribute(BRANCH_BRANCH_ID_ATTR, parentBranch);
	}

	/**
	 * Gets the parent branch.
	 *
	 * @return the parent branch
	 */
	public Integer getParentBranch() {
		return (Integer) getAttribute(BRANCH_BRANCH_ID_ATTR);
	}

	/**
	 * Sets the baseline id.
	 *
	 * @param baselineId the new baselineId
	 */
	public void setBaselineId(Integer baselineId) {
		// A null argument is ignored, so an existing baseline cannot be cleared through this
		// method.
		if (baselineId != null) {
			setAttribute(BRANCH_BASELINE_ATTR, baselineId);
		}
	}

	/**
	 * Gets the baselineId.
	 *
	 * @return the baselineId
	 */
	public Integer getBaselineId() {
		return (Integer) getAttribute(BRANCH_BASELINE_ATTR);
	}

	/**
	 * Sets the group id.
	 *
	 * @param groupId the new groupId
	 */
	public void setGroupId(String groupId) {
		setAttribute(GROUP_ID_ATTR, groupId);
	}

	/**
	 * Gets the groupId.
	 *
	 * @return the groupId
	 */
	public String getGroupId() {
		return (String) getAttribute(GROUP_ID_ATTR);
	}

	/**
	 * Copy the branch specific values that can differ to the master tracker. <br>
	 * <b>WARNING:</b> This method sets the all tracker specific properties of this {@link BranchDto} in order to have identical tracker
	 * behavior. So make sure that this tracker contains the needed properties to work properly
	 *
	 * @param source the {@link TrackerDto} containing the information that can differ to this {@link BranchDto}
	 */
	public void copyBranchSpecificData(TrackerDto source) {
		// Only these six properties are copied; all other tracker properties keep the branch's own
		// values.
		setIssueTypeId(source.getIssueTypeId());
		setGenericReferenceId(source.getGenericReferenceId());
		setDefaultLayout(source.getDefaultLayout());
		setUsingWorkflow(source.isUsingWorkflow());
		setProject(source.getProject());
		setDescriptionFormat(source.getDescriptionFormat());
	}
}
