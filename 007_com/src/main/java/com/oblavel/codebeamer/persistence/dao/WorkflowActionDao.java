package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionHolder;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.TransactionStatus;

/**
 * Interface for {@link WorkflowActionDto}
 *
 */
public interface WorkflowActionDao extends BaseDao<WorkflowActionDto>, ReferableDao<WorkflowActionDto> {

	/**
	 * Update all actions of the given item.
	 * Please note, that this method does not detect the difference between the existing actions and the new one!
	 * If you need to update only a particular/few actions, then use the {@link #update(WorkflowActionDto)} method instead!
	 *
	 * @param status
	 * @param currentUser
	 * @param trackerId
	 * @param transitions
	 * @throws AccessRightsException
	 */
	public <T extends ArtifactDto & WorkflowActionHolder> void setTransitionActions(TransactionStatus status, UserDto currentUser, Integer trackerId, Collection<T> transitions)
				throws AccessRightsException;

	/**
	 * This method creates new workflow-actions for the tracker workflows
	 * which reference to the given 'sourceRevision' tracker in a *different* tracker with its *base* tracker-ID!
	 *
	 * We redirect the workflow actions (if any) to the '$newTracker' properly!
	 *
	 * @param currentUser
	 * @param actions     should not be null!
	 * @param mapping     should not be null!
	 * @return the deep-copy of the workflow actions with mapping and applied to the baseline $newTracker
	 */
	public List<WorkflowActionDto> redirectWorkflowActions(UserDto currentUser, List<WorkflowActionDto> actions, ReferenceReplacements mapping);

	/**
	 * Ids of trackers whose workflow actions reference the given tracker; these need redirecting
	 * when that tracker is copied or replaced.
	 */
	public List<Integer> getTrackersWithActionReferencesToTracker(Integer trackerId);

}
