package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReferencedIssueFieldUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.RoleMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data persistence layer for the work flow transition
 */
public interface WorkflowTransitionDao extends BaseDao<WorkflowTransitionDto> {
	/**
	 * Saves a new workflow transition with given data to the database
	 *
	 * @param wf WorkflowTransitionDto to save
	 */
    void create(WorkflowTransitionDto wf);

    /**
	 * Delete workflow transition by tracker and transition ID
	 *
	 * @param trackerId ID of the tracker from which the transition should be removed
	 * @param wfId ID of the transition to be removed
	 */
	void delete(Integer trackerId, Integer wfId);

	/**
	 * Delete tracker workflow transitions by tracker id
	 *
	 * @param trackerId
	 */
	void deleteByTrackerId(Integer trackerId);

	/**
	 * Updates tracker workflow with given transition
	 * @param wf WorkflowTransitionDto to update
	 */
	void update(WorkflowTransitionDto wf);

	/**
	 * Insert or update workflow transition information.
	 *
	 * @param trackerId
	 * @param transitions
	 */
	void insupd(Integer trackerId,
			Collection<WorkflowTransitionDto> transitions);

	/**
	 * Copy transitions and transition field actions from source tracker id to
	 * destination tracker id.
	 *
	 * @param srcTrackerId source tracker id
	 * @param destTrackerId destination tracker id
	 */
	void copyTransitions(Integer srcTrackerId, Integer destTrackerId, RoleMapper roleMapper);

	/**
	 * Saves the default transition permissions for a tracker into the database
	 * @param trackerId tracker ID to save permissions for
	 * @param projectRoles collection of project role access permission projectRoles for the persistence
	 */
	void setDefaultTrackerTransitionPermissions(Integer trackerId, Collection<? extends AccessPermissionDto> projectRoles);

	/**
	 * fetch WorkflowTransitionDto object for a tracker by transition id
	 *
	 * @param trackerId the specified trackerId
	 * @param workflowTransitionId the specified transition id
	 * @return WorkflowTransitionDto object with the given parameters
	 */
	WorkflowTransitionDto findById(Integer trackerId, Integer workflowTransitionId);

	/**
	 * fetch WorkflowTransitionDto object by alternate key
	 *
	 * @param workflowTransition transition holding the alternate key
	 * @return WorkflowTransitionDto object
	 */
	WorkflowTransitionDto findByAlternateKey(WorkflowTransitionDto workflowTransition);

	/**
	 * fetch WorkflowTransitionDto object by alternate key
	 *
	 * @param trackerId specified by trackerID
	 * @param fromStateId from state
	 * @param toStateId to state
	 * @return WorkflowTransitionDto object
	 */
	WorkflowTransitionDto findByAlternateKey(Integer trackerId, Integer fromStateId, Integer toStateId);

	/**
	 * fetch a collection of WorkflowTransitionDto objects for a tracker
	 *
	 * @param trackerId the specified trackerId
	 * @return WorkflowTransitionDto objects with the given parameters
	 */
	List<WorkflowTransitionDto> findByTrackerId(Integer trackerId);

	/**
	 * fetch a collection of WorkflowTransitionDto objects for a tracker
	 *
	 * @param trackerId the specified trackerId
	 * @param activeOnly if true transitions with active TrackerState are returned and if false all transitions are returned
	 * @return WorkflowTransitionDto objects with the given parameters
	 */
	List<WorkflowTransitionDto> findByTrackerId(Integer trackerId, boolean activeOnly);

	/**
	 * fetch a collection WorkflowTransitionDto objects for a tracker started from the given state
	 *
	 * @param trackerId the specified trackerId
	 * @param fromStateId from state
	 * @return WorkflowTransitionDto objects with the given parameters
	 */
	List<WorkflowTransitionDto> findByTrackerIdAndFromStatusId(Integer trackerId, Integer fromStateId);

	/**
	 * Fetch all workflow transition data for fields with set values of a given workflow transition
	 *
	 * @param workflowTransitionDto specifies the workflow transition for which the field data must be fetched
	 * @return a collection containing TrackerLayoutLabelDto data for all fields with set values of the given workflow transition
	 */
	List<TrackerLayoutLabelDto> getFieldUpdates(WorkflowTransitionDto workflowTransitionDto);

	/**
	 * Fetches the referred items to update field values in the workflow transition
	 *
	 * @param workflowTransitionDto specifies the workflow transition for which the referred field data must be fetched
	 * @return a collection containing log info about the field updates from fetching referred items
	 */
	List<ReferencedIssueFieldUpdateDto> getRefFieldUpdates(WorkflowTransitionDto workflowTransitionDto);
	/**
	 * Fetch the transition specific permissions of a tracker, grouped by transition id
	 * @param trackerId
	 */
	Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> getOverloadedTransitionPermissions(
			Integer trackerId);

}
