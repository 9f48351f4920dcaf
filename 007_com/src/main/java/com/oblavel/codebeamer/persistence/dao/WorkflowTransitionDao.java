package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto.Event;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.TransactionStatus;

/**
 * Interface for {@link WorkflowTransitionDto}
 *
 */
public interface WorkflowTransitionDao extends BaseDao<WorkflowTransitionDto>, ReferableDao<WorkflowTransitionDto> {

	/**
	 * Creates the transitions in bulk in the caller's transaction; declared to throw any
	 * Exception.
	 */
	public void create(TransactionStatus status, UserDto currentUser, TrackerDto tracker, Collection<WorkflowTransitionDto> transitions) throws Exception;

	public void create(WorkflowTransitionDto transition);

	public void update(WorkflowTransitionDto transition);

	/**
	 * trackerId and id together identify the transition to delete.
	 */
	public void delete(UserDto currentUser, Integer trackerId, Integer id);

	/**
	 * Deletes every transition of the tracker.
	 */
	public void deleteByTrackerId(UserDto currentUser, Integer trackerId);

	/**
	 * (Re-) Create the state/status transitions and their actions for the given tracker.
	 *
	 * It was a snapshot version, which was not the right solution<br/>
	 * The most important thing is when we are about to create  duplicated entries in the database with this revert<br/>
	 * The correct solution is :<br/>
	 *      todo: remove already created DB row<br/>
	 *      first delete all workflow-transitions (and all actions)<br/>
	 *      set new transitions INCLUDING IDS! (not just transition names), so the pre-stored transitions have to remain the same<br/>
	 *
	 * @param currentUser
	 * @param currentDate
	 * @param tracker
	 * @param updateTransitions
	 */
	public void setStateTransitions(UserDto currentUser, Date currentDate, TrackerDto tracker, Collection<WorkflowTransitionDto> updateTransitions);

	/**
	 * Copies all transitions of parentTracker into newTracker and returns the copies created.
	 */
	public List<WorkflowTransitionDto> copyTransitions(UserDto currentUser, TrackerDto parentTracker, TrackerDto newTracker);

	/**
	 * Transition ids are looked up within a tracker, so both ids are needed.
	 */
	public WorkflowTransitionDto findById(Integer trackerId, Integer itemId);

	public WorkflowTransitionDto findByAlternateKey(WorkflowTransitionDto keyDto);

	/**
	 * The alternate key is tracker, event, source status and destination status.
	 */
	public WorkflowTransitionDto findByAlternateKey(Integer trackerId, Event event, Integer sourceId, Integer destinationId);

	/**
	 * @return find  existing transitions by source and by destination ID
	 */
	public List<WorkflowTransitionDto> findBySourceAndDestination(Integer trackerId, Integer fromId, Integer toId, boolean includingWildcards);

	/**
	 * includingWildcards also matches the transitions from any status; includingActions also loads
	 * the transitions' actions.
	 */
	public List<WorkflowTransitionDto> findByEventSourceAndDestination(Integer trackerId, Event event, Integer fromId, Integer toId, boolean includingWildcards, boolean includingActions);

	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId);

	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId, boolean includingActions);

	public List<WorkflowTransitionDto> findByTrackerIdAndFromStatusId(Integer trackerId, Integer fromStatusId);

	public List<WorkflowTransitionDto> findByTrackerIdAndEvent(Integer trackerId, Event event, boolean includingActions);

	/**
	 * Transitions as they were at the given time point.
	 */
	public List<WorkflowTransitionDto> findTrackerTransitionsAt(Integer trackerId, Date timepoint);

	public List<WorkflowTransitionDto> findByTrackerDateAndEvent(Integer trackerId, Date timepoint, Event event);

	public List<WorkflowTransitionDto> findByTrackerBaselineAndEvent(Integer trackerId, Baseline baseline, Event event);

	/**
	 * Transitions for one tracker revision, filtered by event.
	 */
	public List<WorkflowTransitionDto> findByTrackerRevisionAndEvent(ArtifactRevision<TrackerDto> trackerRevision, Event event);

	/**
	 * includingIndirect also returns, for state transitions, the exit actions of the source state and
	 * the entry actions of the target state.
	 */
	public List<WorkflowActionDto> getTransitionActions(UserDto currentUser, TrackerDto tracker, WorkflowTransitionDto transitionDto, boolean includingIndirect);

	/**
	 * @return map (roleId -> permission -> overloadedPermission)
	 */
	public Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> getOverloadedTransitionPermissions(final Integer trackerId);

	/**
	 * Points cross-tracker workflow at newTracker using the id mapping, in the caller's
	 * transaction.
	 */
	public void redirectCrossTrackerWorkflow(TransactionStatus status, UserDto currentUser, TrackerDto newTracker, ReferenceReplacements mapping) throws AccessRightsException;

	/**
	 * @return instances of all concrete predicate plugins discovered in the application context
	 */
	Collection<TransitionPredicatePlugin> getTransitionPredicates();

	/**
	 * @param name
	 * @return instance of {@link TransitionPredicatePlugin} having the given {@code name}
	 */
	TransitionPredicatePlugin getTransitionPredicate(String name);
}
