/*
 * Manages document approval workflows: defining workflows and their steps, linking artifacts to a
 * workflow, and recording each approve or reject decision as a history entry. A workflow link and
 * a published revision are kept in an artifact's additional info, and findArtifactApprovalState
 * derives the artifact's state from those two values plus its history entries. The permission
 * checks (project admin, artifact owner, listed approver users and roles) are shared by the
 * mutating methods and by the editability and viewability checks. Work over several artifacts runs
 * inside one transaction callback, and decisions fire an Approved event before and after they are
 * stored.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ArtifactApprovalManager extends AbstractEntityManagerImpl implements LicenseAware {

	private final static Logger log = Logger.getLogger(ArtifactApprovalManager.class);

	/**
	 * Eager singleton returned by getInstance; the protected constructor still allows subclasses,
	 * but callers are expected to use this shared instance.
	 */
	private static final ArtifactApprovalManager instance = new ArtifactApprovalManager();

	/**
	 * These collaborators are only set through the setters below and stay null until then, so the
	 * setters must run before any method that reaches a DAO or the artifact manager.
	 */
	private UserDao userDao;
	private ArtifactDao artifactDao;
	private ArtifactApprovalDao artifactApprovalDao;
	private ArtifactManager artifactManager;

	/**
	 * findArtifactApprovalState picks a constant: no info or no workflow link gives
	 * NOT_IN_WORKFLOW, a link without a published revision gives INACTIVE_IN_WORKFLOW, and a
	 * published revision gives REJECTED_IN_WORKFLOW or ACTIVE_IN_WORKFLOW depending on the history
	 * entries.
	 */
	public enum ArtifactApprovalState {
		/**
		 * All kinds of documents expose this state, if the artifact is not placed in the workflow
		 */
		NOT_IN_WORKFLOW,
		/**
		 * This is a perfectly ok state to place a document in approval flow.
		 * Document is not published yet.
		 * Document change is done, but not published yet.
		 * Document can be edited.
		 */
		INACTIVE_IN_WORKFLOW,
		/**
		 * Document is published and waiting in the workflow for approval, or is approved by not all steps of the workflow
		 */
		ACTIVE_IN_WORKFLOW,
		/**
		 * Document is placed in workflow and rejected
		 */
		REJECTED_IN_WORKFLOW
	}

	/**
	 * Each method taking an order passes OLDEST_FIRST.equals(order) to the DAO, so a null order
	 * gets the same false flag as NEWEST_FIRST.
	 */
	public enum ModificationOrder {
		OLDEST_FIRST, NEWEST_FIRST
	}

	protected ArtifactApprovalManager() {
	}

	public static ArtifactApprovalManager getInstance() {
		return instance;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactApprovalDao(ArtifactApprovalDao artifactApprovalDao) {
		this.artifactApprovalDao = artifactApprovalDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * @return true if a valid license key is present to activate and manage document approval workflows
	 */
	public boolean isArtifactApprovalLicensed() {
		// licenseCode is inherited; a missing license object counts as unlicensed rather than
		// failing, and the license-checking methods then return early, empty or null.
		return licenseCode != null && licenseCode.isEnabled("documentApproval");
	}

	public void createArtifactApprovalWorkflow(UserDto user, ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		if (!isArtifactApprovalLicensed()) {
			return;
		}

		// The permission check resolves the workflow's project, reloading the workflow by id when
		// the passed DTO carries no project.
		if (!canEditApprovalWorkflow(user, artifactApprovalWorkflow)) {
			log.warn("User " + user + " is not authorized to create approval workflows");
			return;
		}

		// Creator and creation time are stamped here, so any values the caller set on these fields
		// are overwritten.
		artifactApprovalWorkflow.setCreatedBy(user);
		artifactApprovalWorkflow.setCreatedAt(new Date());
		artifactApprovalDao.createArtifactApprovalWorfklow(artifactApprovalWorkflow);
	}

	public void updateArtifactApprovalWorkflow(UserDto user, ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		if (!isArtifactApprovalLicensed()) {
			return;
		}

		if (!canEditApprovalWorkflow(user, artifactApprovalWorkflow)) {
			log.warn("User " + user + " is not authorized to update approval workflows");
			return;
		}

		artifactApprovalDao.updateArtifactApprovalWorkflow(artifactApprovalWorkflow);
	}

	public boolean deleteArtifactApprovalWorkflow(final UserDto user, final Integer artifactApprovalWorkflowId) {
		ArtifactApprovalWorkflowDto artifactApprovalWorkflow = findArtifactApprovalWorkflowById(user, artifactApprovalWorkflowId);
		if (!canEditApprovalWorkflow(user, artifactApprovalWorkflow)) {
			log.warn("User " + user + " is not authorized to delete approval workflows");
			return false;
		}

		// Artifacts are detached from the workflow before the workflow row is deleted, all in one
		// transaction, so no artifact is left pointing at a deleted workflow.
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus transaction) {
				// A null order only selects the DAO's newest-first flag; the loop handles every
				// artifact regardless of order.
				final List<ArtifactDto> artifactsInWorkflow = findArtifactsByApprovalWorkflowApplied(user, artifactApprovalWorkflowId, null);
				for (final ArtifactDto artifact : artifactsInWorkflow) {
					// Rejected artifacts get their last published revision restored, the others
					// keep their current content, and both lose the workflow link and published
					// revision.
					removeArtifactFromApprovalWorkflow(user, artifact);
				}

				artifactApprovalDao.deleteArtifactApprovalWorkflow(artifactApprovalWorkflowId);

				return null;
			}
		});

		return true;
	}

	public void createArtifactApprovalStep(UserDto user, ArtifactApprovalStepDto artifactApprovalStep) {
		if (!isArtifactApprovalLicensed()) {
			return;
		}

		if (!canEditApprovalWorkflow(user, artifactApprovalStep.getApprovalWorkflow())) {
			log.warn("User " + user + " is not authorized to create approval steps");
			return;
		}

		artifactApprovalDao.createArtifactApprovalStep(artifactApprovalStep);
	}

	public void updateArtifactApprovalStep(UserDto user, ArtifactApprovalStepDto artifactApprovalStep) {
		if (!isArtifactApprovalLicensed()) {
			return;
		}

		if (!canEditApprovalWorkflow(user, artifactApprovalStep.getApprovalWorkflow())) {
			log.warn("User " + user + " is not authorized to update approval steps");
			return;
		}

		artifactApprovalDao.updateArtifactApprovalStep(artifactApprovalStep);
	}

	public void updateArtifactApprovalSteps(final UserDto user, final List<ArtifactApprovalStepDto> changed) {
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus transaction) {
				for (ArtifactApprovalStepDto changedStep : changed) {
					// Each step goes through the single-step update with its own license and
					// permission checks, so a step failing them is skipped with a warning while
					// the remaining steps are still updated.
					updateArtifactApprovalStep(user, changedStep);
				}
				return null;
			}
		});
	}

	public void deleteArtifactApprovalStep(final UserDto user, final Integer artifactApprovalStepId) {
		final ArtifactApprovalStepDto artifactApprovalStep = artifactApprovalDao.findApprovalStepById(user, artifactApprovalStepId);
		if (artifactApprovalStep == null) {
			return;
		}

		if (!canEditApprovalWorkflow(user, artifactApprovalStep.getApprovalWorkflow())) {
			log.warn("User " + user + " is not authorized to delete approval steps");
			return;
		}

		// A step cannot be removed while any artifact is active in its workflow, since the pending
		// history entries of that artifact may refer to the step.
		if (artifactApprovalStep != null && isApprovalWorkflowInUse(user, artifactApprovalStep.getApprovalWorkflow().getId())) {
			log.warn("Deleting approval workflow step #" + artifactApprovalStepId + " that is in use is rejected");
			return;
		}

		artifactApprovalDao.deleteArtifactApprovalStep(artifactApprovalStepId);
	}

	public List<ArtifactApprovalWorkflowDto> findArtifactApprovalWorkflows(UserDto user, Integer projectId) {
		if (!isArtifactApprovalLicensed()) {
			return Collections.emptyList();
		}

		return artifactApprovalDao.findAllApprovalWorkflows(user, projectId);
	}

	public ArtifactApprovalWorkflowDto findArtifactApprovalWorkflowById(UserDto user, Integer artifactApprovalWorkflowId) {
		if (!isArtifactApprovalLicensed()) {
			return null;
		}

		return artifactApprovalDao.findApprovalWorkflowById(user, artifactApprovalWorkflowId);
	}

	public ArtifactApprovalStepDto findArtifactApprovalStepById(UserDto user, Integer artifactApprovalStepId) {
		if (!isArtifactApprovalLicensed()) {
			return null;
		}

		return artifactApprovalDao.findApprovalStepById(user, artifactApprovalStepId);
	}

	public List<ArtifactApprovalStepDto> findApprovalStepsByApprovalWorkflow(UserDto user, Integer artifactApprovalWorkflowId) {
		if (!isArtifactApprovalLicensed()) {
			return Collections.emptyList();
		}

		return artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, artifactApprovalWorkflowId);
	}

	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, ArtifactDto artifact) {
		if (!isArtifactApprovalLicensed()) {
			return null;
		}

		return artifactApprovalDao.findApprovalStateByArtifact(user, artifact);
	}

	public boolean isApprovalWorkflowApplied(UserDto user, Integer artifactApprovalWorkflowId) {
		// Counts any artifact linked to the workflow, unlike isApprovalWorkflowInUse, which only
		// asks the DAO for artifacts returned by its active-workflow query.
		return !findArtifactsByApprovalWorkflowApplied(user, artifactApprovalWorkflowId, null).isEmpty();
	}

	public boolean isApprovalWorkflowInUse(UserDto user, Integer artifactApprovalWorkflowId) {
		return !findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(artifactApprovalWorkflowId), null).isEmpty();
	}

	/**
	 * Returns the revisioned artifacts which have the approvalWorkflow applied.
	 * @param user
	 * @param artifactApprovalWorkflowId
	 * @param order
	 * @return
	 */
	public List<ArtifactDto> findArtifactsByApprovalWorkflowApplied(UserDto user, Integer artifactApprovalWorkflowId, ModificationOrder order) {
		// Only OLDEST_FIRST turns the DAO flag on; for example order NEWEST_FIRST or null both
		// pass false.
		return artifactApprovalDao.findArtifactsByApprovalWorkflow(user, artifactApprovalWorkflowId, ModificationOrder.OLDEST_FIRST.equals(order));
	}

	/**
	 * Returns the revisioned artifacts which have the approvalWorkflow applied.
	 * @param user
	 * @param artifactApprovalWorkflowIds
	 * @param modificationOrder
	 * @return
	 */
	public List<ArtifactDto> findArtifactsByActiveApprovalWorkflows(UserDto user, List<Integer> artifactApprovalWorkflowIds, ModificationOrder modificationOrder) {
		// The single workflow id is used with the DAO's multi-workflow query and its two extra
		// flags set; the order argument maps to the DAO flag in the same way as above.
		return artifactApprovalDao.findArtifactsByApprovalWorkflows(user, artifactApprovalWorkflowIds, true, Boolean.TRUE, ModificationOrder.OLDEST_FIRST.equals(modificationOrder));
	}

	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryByArtifact(UserDto user, Integer artifactId) {
		return artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, artifactId);
	}

	public Set<UserDto> findPotentialApproversByApprovalWorkflow(UserDto user, final Integer approvalWorkflowId) {
		// With no steps the immutable empty set is returned, so callers must not add to the
		// result.
		Set<UserDto> result = Collections.emptySet();
		final List<ArtifactApprovalStepDto> steps = artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, approvalWorkflowId);
		if (steps != null && steps.size() > 0) {
			Set<RoleDto> roles = new HashSet<RoleDto>();
			// TreeSet orders and removes duplicate users by UserDto's natural ordering, so a user
			// listed in several steps or matched by several roles appears once.
			result = new TreeSet<UserDto>();
			for (ArtifactApprovalStepDto step : steps) {
				result.addAll(step.getApproverUsers());
				roles.addAll(step.getApproverRoles());
			}
			if (roles.size() > 0) {
				// Roles from every step are resolved in one query against the project of the first
				// step's workflow, which every step here shares since they were all loaded by that
				// workflow id.
				result.addAll(userDao.findByProjectIdAndRoles(null, steps.get(0).getApprovalWorkflow().getProject().getId(), roles, false));
			}
			// CURRENT_USER in a step's user list is matched against an artifact's last modifier by
			// canApproveStep; it is dropped so the set holds only users listed directly or found
			// through roles.
			result.remove(UserSelectorController.CURRENT_USER);
		}
		return result;
	}

	public Set<UserDto> findPotentialApproversByApprovalStep(UserDto user, Integer approvalStepId) {
		Set<UserDto> result = Collections.emptySet();
		final ArtifactApprovalStepDto step = artifactApprovalDao.findApprovalStepById(user, approvalStepId);
		// The step must have a non-empty approvers list before its users and roles are read;
		// otherwise the empty set is returned.
		if (step != null && step.getApprovers() != null && step.getApprovers().size() > 0) {
			result = new TreeSet<UserDto>(step.getApproverUsers());
			result.remove(UserSelectorController.CURRENT_USER);
			// Here CURRENT_USER is removed before the role users are added, so role lookup results
			// are not filtered by that removal.
			result.addAll(userDao.findByProjectIdAndRoles(null, step.getApprovalWorkflow().getProject().getId(), step.getApproverRoles(), false));
		}
		return result;
	}

	/**
	 * Finds the approvers of the given step and of the artifact's pending step.
	 *
	 * @param user
	 * @param artifact
	 * @param approvalStepId
	 * @return
	 */
	public Set<UserDto> findInvolvedApprovers(UserDto user, ArtifactDto artifact, Integer approvalStepId) {
		// If the given step does not exist the empty immutable set is returned, even when the
		// artifact has a pending step.
		Set<UserDto> result = Collections.emptySet();
		final ArtifactApprovalStepDto step = artifactApprovalDao.findApprovalStepById(user, approvalStepId);
		if (step != null) {
			Set<RoleDto> roles = new HashSet<RoleDto>();
			result = new TreeSet<UserDto>();
			if (step.getApprovers() != null && step.getApprovers().size() > 0) {
				result.addAll(step.getApproverUsers());
				roles.addAll(step.getApproverRoles());
			}

			// The pending step's approvers are merged in, so for example a step with users A and B
			// and a pending step with user C gives A, B and C plus role members.
			final ArtifactApprovalHistoryEntryDto next = findPendingApprovalStepByArtifact(user, artifact);
			if (next != null && next.getStep() != null) {
				result.addAll(next.getStep().getApproverUsers());
				roles.addAll(next.getStep().getApproverRoles());
			}

			if (roles.size() > 0) {
				// All collected roles are resolved against the project of the given step's
				// workflow, including roles taken from the pending step.
				result.addAll(userDao.findByProjectIdAndRoles(null, step.getApprovalWorkflow().getProject().getId(), roles, false));
			}
			result.remove(UserSelectorController.CURRENT_USER);
		}
		return result;
	}

	public void setArtifactApproval(final UserDto user, final Integer artifactId, final Integer artifactApprovalWorkflowId) {
		final ArtifactDto artifact = artifactManager.findById(user, artifactId);
		if (artifact == null) {
			return;
		}

		if (!artifact.isApprovalSupported()) {
			log.warn("Artifact " + artifact + " doesn't support approval workflows");
			return;
		}

		if (!canApplyOrRemoveApprovalWorkflow(user, artifact)) {
			log.warn("User " + user + " is not authorized to apply or remove approval workflows on " + artifact);
			return;
		}

		// A positive id applies that workflow; null, zero or a negative id removes the artifact
		// from its current workflow instead.
		if (artifactApprovalWorkflowId != null && artifactApprovalWorkflowId > 0) {
			ArtifactAdditionalInfoDto settings = artifact.getAdditionalInfo();
			// A published revision means a change is waiting in the workflow, so switching
			// workflows is refused until it is approved, rejected or the artifact is removed.
			if (settings != null && settings.getPublishedRevision() != null) {
				log.warn("Artifact " + artifact + " has revision pending approvals, thus approval can't be changed");
				return;
			}

			log.info("Applying approval workflow #" + artifactApprovalWorkflowId + " on " + artifact);
			final ArtifactApprovalWorkflowDto approvalWorkflow = findArtifactApprovalWorkflowById(user, artifactApprovalWorkflowId);
			// An unknown workflow id, or a missing license that makes the lookup return null,
			// leaves the artifact unchanged without a warning.
			if(approvalWorkflow != null) {
				if (settings == null) {
					settings = new ArtifactAdditionalInfoDto();
				} else {
					// The settings are changed on a clone and written with the artifact id, so the
					// artifact's own additional info object is not modified here.
					settings = (ArtifactAdditionalInfoDto) settings.clone();
				}
				settings.setId(artifact.getId());
				settings.setApprovalWorkflow(approvalWorkflow);
				artifactDao.updateAdditionalInfo(settings);
			}
		} else {
			removeArtifactFromApprovalWorkflow(user, artifact);
		}
	}

	private void removeArtifactFromApprovalWorkflow(UserDto user, ArtifactDto artifact) {
		ArtifactApprovalState approvalState = this.findArtifactApprovalState(user, artifact);
		log.info("Removing approval workflow on " + artifact + ", having state=" + approvalState);
		// A null state only occurs for a null artifact; NOT_IN_WORKFLOW needs no cleanup, so both
		// skip the reset.
		if (approvalState != null && approvalState != ArtifactApprovalState.NOT_IN_WORKFLOW) {
			artifact = artifact.clone();
			final ArtifactApprovalWorkflowDto workflow = artifact.getAdditionalInfo().getApprovalWorkflow();
			if (approvalState == ArtifactApprovalState.REJECTED_IN_WORKFLOW) {
				log.info("Restoring last published revision on the artifact in approval, because it was rejected, and removing the artifact from its workflow. artifact=" + artifact + ", workflow:" + workflow);
				// Only a rejected change is rolled back; for ACTIVE or INACTIVE states the current
				// content stays as it is and simply stops being held by the workflow.
				restoreLastPublishedRevision(user, artifact, "Restored from revision %d, because Approval Workflow is removed");
			} else {
				log.info("Publishing the most current version of an artifact, because it was still active (non-rejected) in an approval workflow, but now removing it from that workflow. artifact=" + artifact + ", workflow:" + workflow);
			}

			final boolean REMOVE_FROM_WF = true;
			// True clears both the workflow link and the published revision, so afterwards the
			// state is NOT_IN_WORKFLOW.
			resetArtifactInWorkflow(user, artifact, REMOVE_FROM_WF);
		}
	}

	/**
	 * The restore first clears the published revision while keeping the workflow link, so the
	 * restore itself is no longer held back by approval. Any exception is logged and rethrown, so
	 * callers do not continue as if the restore had succeeded.
	 */
	private void restoreLastPublishedRevision(final UserDto user, final ArtifactDto artifact, final String comment) {
		// With no published revision nothing is reset or restored, so the artifact's workflow
		// settings stay as they were.
		if (artifact.getAdditionalInfo().getPublishedRevision() == null) {
			log.info("No published revision to restore:" + artifact);
			return;
		}

		try {
			final boolean KEEP_FROM_WF = false;
			resetArtifactInWorkflow(user, artifact, KEEP_FROM_WF);
			// from here, the artifact revisions are handled as normal, not restricting change any more
			artifactManager.restoreRevisionContent(user, artifact, artifact.getAdditionalInfo().getPublishedRevision(), null, comment);
			log.info("Restored last published revision on the artifact in approval, because :" + comment);
		} catch (Exception ex) {
			log.warn("Restoring last published revision on the artifact in approval failed", ex);
			throw new IllegalStateException("Restoring last published revision on the artifact in approval failed", ex);
		}
	}

	/**
	 * Clears the column values referring the current revision of the workflow state.
	 * This effectively allows round-the-clock editing.
	 *
	 * @param user
	 * @param artifact
	 * @param completelyRemoveFromWorkflow whether the approvalWorkflowId should also be cleared
	 */
	private void resetArtifactInWorkflow(UserDto user, ArtifactDto artifact, boolean completelyRemoveFromWorkflow) {
		// A missing info gets a fresh object, which is then stored with only the artifact id and
		// the cleared values.
		ArtifactAdditionalInfoDto settings = artifact.getAdditionalInfo();
		if (settings == null) {
			settings = new ArtifactAdditionalInfoDto();
		} else {
			settings = (ArtifactAdditionalInfoDto) settings.clone();
		}

		settings.setId(artifact.getId());
		if (completelyRemoveFromWorkflow) {
			// The workflow link survives when the flag is false, so the state falls back to
			// INACTIVE_IN_WORKFLOW and a later published revision re-enters the same workflow.
			settings.setApprovalWorkflow(null);
		}

		// The published revision is cleared in both modes; for example after publishing, an
		// artifact with revision 5 pending has null and becomes editable as usual.
		settings.setPublishedRevision(null);
		artifactDao.updateAdditionalInfo(settings);
		// the session's cached artifact still holds the old settings: later reads get the stored ones
		EntityCache.getInstance(user).remove(EntityCache.ARTIFACT_TYPE, artifact.getId());
	}

	/**
	 * Approves or rejects the specified revision. (Rejecting restores the last published revision).
	 *
	 * @param request
	 * @param user
	 * @param artifactId
	 * @param artifactApprovalStepId
	 * @param revision
	 * @param comment
	 * @param approving
	 * @return
	 * @throws ChangeVetoedException
	 */
	public boolean approveArtifactRevision(HttpServletRequest request, UserDto user, Integer artifactId, Integer artifactApprovalStepId, Integer revision, String comment, final boolean approving) throws ChangeVetoedException {
		log.info((approving ? "Approving" : "Rejecting") + " artifact #" + artifactId + " revision " + revision + " in step #" + artifactApprovalStepId);
		if (!isArtifactApprovalLicensed()) {
			return false;
		}

		ArtifactDto artifact = artifactManager.findById(user, artifactId);
		// An unreadable artifact is treated like a missing one and the call returns false without
		// logging.
		if (artifact == null || !artifact.isReadable()) {
			return false;
		}

		if (!artifact.isApprovalSupported()) {
			log.warn("Artifact " + artifact + " doesn't support approval workflows");
			return false;
		}

		// Only the current version may be decided; for example with version 9 a call for revision
		// 8 is refused as obsolete.
		if (!artifact.getVersion().equals(revision)) {
			log.warn("Revision " + revision + " tried to approve is obsolete, last one is " + artifact.getVersion());
			return false;
		}

		final ArtifactApprovalHistoryEntryDto pendingApprovalHistoryEntry = findPendingApprovalStepByArtifact(user, artifact);
		if (pendingApprovalHistoryEntry == null) {
			log.warn("No pending step found for artifact " + artifact);
			return false;
		}

		// The caller's step id must equal the step of the first undecided history entry, so a
		// decision is never recorded against a step that is not pending.
		if (!pendingApprovalHistoryEntry.getStep().getId().equals(artifactApprovalStepId)) {
			log.warn("Pending step expected #" + artifactApprovalStepId + " but was #" + pendingApprovalHistoryEntry.getStep().getId());
			return false;
		}

		// Approving needs approver rights on the pending step, while rejecting is also open to the
		// artifact's last modifier through canRejectDocumentInWorkflow.
		if (approving) {
			if (!canApproveStep(user, artifact, pendingApprovalHistoryEntry.getStep())) {
				log.warn("User " + user + " is not allowed to approve " + pendingApprovalHistoryEntry);
				return false;
			}
		} else {
			if (!canRejectDocumentInWorkflow(user, artifact)) {
				log.warn("User " + user + " is not allowed to reject " + pendingApprovalHistoryEntry);
				return false;
			}
		}

		// update approval details
		pendingApprovalHistoryEntry.setVersion(revision);
		pendingApprovalHistoryEntry.setApprovedAt(new Date());
		pendingApprovalHistoryEntry.setApprover(user);
		pendingApprovalHistoryEntry.setApproved(approving);
		pendingApprovalHistoryEntry.setComment(comment);

		// The first event is fired with the true flag before anything is stored; a non-null
		// message from a listener vetoes the decision by throwing, though the entry's fields were
		// already set in memory.
		String message = eventMulticaster.fire(ArtifactManager.Approved, new BaseEvent<>(true, pendingApprovalHistoryEntry, user, request));
		if (message != null) {
			log.info("Approval of artifact [" + artifact + "] denied: " + message);
			throw new ChangeVetoedException(message);
		}

		// The entry is stored before the artifact's settings are changed, so the decision is in
		// the history even if the following restore throws.
		artifactApprovalDao.createApprovalHistoryEntry(pendingApprovalHistoryEntry);

		// Approving the final step publishes the change by clearing the published revision while
		// keeping the workflow; a non-final approval changes no settings, and the next undecided
		// entry becomes the pending step.
		if (approving && pendingApprovalHistoryEntry.getStep().isFinalStep()) {
			// last approval step is visited, thus document is now published
			log.info("Publishing "+artifact + " after the final step " + pendingApprovalHistoryEntry.getStep());
			final boolean KEEP_FROM_WF = false;
			resetArtifactInWorkflow(user, artifact, KEEP_FROM_WF);
		} else if (!approving) {
			log.info("Restoring last published revision, because artifact change is rejected");
			// A rejection rolls the content back to the published revision and then leaves the
			// artifact INACTIVE_IN_WORKFLOW, ready for a new change.
			restoreLastPublishedRevision(user, artifact, "Restored from revision %d, because latest change is rejected in Approval Workflow.");
			final boolean KEEP_FROM_WF = false;
			resetArtifactInWorkflow(user, artifact, KEEP_FROM_WF);
		}

		// The second event carries the false flag and its returned message is ignored, since the
		// decision is already stored.
		eventMulticaster.fire(ArtifactManager.Approved, new BaseEvent<>(false, pendingApprovalHistoryEntry, user, request));

		return true;
	}

	public ArtifactApprovalHistoryEntryDto findPendingApprovalStepByArtifact(UserDto user, ArtifactDto artifact) {
		final List<ArtifactApprovalHistoryEntryDto> approvalState = findApprovalStateByArtifact(user, artifact);
		if (approvalState != null && approvalState.size() > 0) {
			for (ArtifactApprovalHistoryEntryDto entry : approvalState) {
				// The first entry without a decision in the DAO's list order is the pending one;
				// approved true or false entries are skipped.
				if (entry.getApproved() == null) {
					return entry;
				}
			}
		}

		return null;
	}

	public ArtifactApprovalState findArtifactApprovalState(UserDto user, Integer artifactId) {
		final ArtifactDto artifact = artifactManager.findById(user, artifactId);
		return findArtifactApprovalState(user, artifact);
	}

	public ArtifactApprovalState findArtifactApprovalState(UserDto user, ArtifactDto artifact) {
		if (artifact == null) {
			return null;
		}

		if (artifact.getAdditionalInfo() == null || artifact.getAdditionalInfo().getApprovalWorkflow() == null) {
			return ArtifactApprovalState.NOT_IN_WORKFLOW;
		}

		// Without a published revision no change is waiting, so history entries are not consulted.
		if (artifact.getAdditionalInfo().getPublishedRevision() == null) {
			return ArtifactApprovalState.INACTIVE_IN_WORKFLOW;
		}

		// If the license is off the lookup returns null, and an empty or null history falls
		// through to NOT_IN_WORKFLOW.
		final List<ArtifactApprovalHistoryEntryDto> approvalState = findApprovalStateByArtifact(user, artifact);
		if (approvalState != null && approvalState.size() > 0) {
			for (ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry : approvalState) {
				// A single rejected entry marks the whole state rejected; for example entries
				// approved true, false and null give REJECTED_IN_WORKFLOW.
				if (Boolean.FALSE.equals(artifactApprovalHistoryEntry.getApproved())) {
					return ArtifactApprovalState.REJECTED_IN_WORKFLOW;
				}
			}
			return ArtifactApprovalState.ACTIVE_IN_WORKFLOW;
		}
		return ArtifactApprovalState.NOT_IN_WORKFLOW;
	}

	public boolean canEditApprovalWorkflow(UserDto user, ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		// A workflow DTO with only an id and no project is reloaded by id before the project is
		// read.
		if (artifactApprovalWorkflow != null && artifactApprovalWorkflow.getProject() == null) {
			artifactApprovalWorkflow = artifactApprovalDao.findApprovalWorkflowById(user, artifactApprovalWorkflow.getId());
		}
		if (artifactApprovalWorkflow != null && artifactApprovalWorkflow.getProject() != null) {
			return hasProjectAdminPermissison(user, artifactApprovalWorkflow.getProject().getId());
		}
		return false;
	}

	private boolean hasProjectAdminPermissison(UserDto user, Integer projectId) {
		final EntityCache cache = EntityCache.getInstance(user);
		// The permission is evaluated through the user's EntityCache against the cached project.
		return cache.hasPermission(cache.getProject(projectId), ProjectPermission.project_admin);
	}

	public boolean canCreateApprovalWorkflow(UserDto user, ProjectDto project) {
		return project != null ? hasProjectAdminPermissison(user, project.getId()) : false;
	}

	public boolean canApplyOrRemoveApprovalWorkflow(UserDto user, ArtifactDto artifact) {
		if (artifact != null) {
			// The artifact owner may link or unlink a workflow without being a project admin.
			if (IdentifiableDto.equals(artifact.getOwner(), user)) {
				return true;
			}
			if (artifact.getProject() != null) {
				return hasProjectAdminPermissison(user, artifact.getProject().getId());
			}
		}

		return false;
	}

	public boolean canApprovePendingStep(UserDto user, ArtifactDto artifact) {
		final boolean result;
		// Any missing id, info or workflow link denies approval before the DAO is used.
		if (user == null || user.getId() == null || artifact == null || artifact.getId() == null || artifact.getAdditionalInfo() == null || artifact.getAdditionalInfo().getApprovalWorkflow() == null) {
			result = false;
		} else if (artifact.getAdditionalInfo().getPublishedRevision() != null) {
			final ArtifactApprovalHistoryEntryDto pendingApproval = findPendingApprovalStepByArtifact(user, artifact);
			result = pendingApproval != null && canApproveStep(user, artifact, pendingApproval.getStep());
		} else {
			result = canApproveWorkflow(user, artifact.getAdditionalInfo().getApprovalWorkflow().getId());
		}
		return result;
	}

	private boolean isInInitalStep(UserDto user, ArtifactDto artifact) {
		final ArtifactApprovalHistoryEntryDto pendingApproval = findPendingApprovalStepByArtifact(user, artifact);
		// Assumes a pending entry always has a step, since getStep() is dereferenced without a
		// null check.
		return pendingApproval != null && pendingApproval.getStep().isInitialStep();
	}

	/**
	 * Checks whether the given user is allowed to save the given revision.
	 * True, when not in approval,
	 * @param user
	 * @param rev
	 * @return
	 */
	public boolean isArtifactEditableInApproval(UserDto user, ArtifactRevision<ArtifactDto> rev) {
		return isArtifactEditableInApproval(user, rev.getDto(), rev.getVersion());
	}

	public boolean isArtifactEditableInApproval(UserDto user, ArtifactDto artifact, Integer revision) {
		boolean inApproval = isArtifactInApproval(artifact);
		if (!inApproval) {
			return true;
		}
		if (revision != null) {
			// For example head revision 7 and a request for revision 6 gives false, while the head
			// marker or 7 continues to the permission check.
			boolean isLatestVersion = revision == VersionedReferableDto.HEAD_VERSION || IdentifiableDto.compareInteger(artifact.getHeadRevision(), revision) == 0;
			/* in round-the-clock, one specifically needs the latest revision to be editable. */
			if (!isLatestVersion) {
				return false;
			}
		}
		// Besides approvers of the pending step, anyone may edit while the pending step is the
		// workflow's initial step.
		return canApprovePendingStep(user, artifact) || isInInitalStep(user, artifact);
	}

	private boolean isArtifactInApproval(final ArtifactDto artifact) {
		// An artifact without additional info counts as not in approval, so both editability and
		// viewability then return true.
		return artifact != null && artifact.getAdditionalInfo() != null && artifact.getAdditionalInfo().hasRevisionPendingApprovals();
	}

	public boolean isArtifactViewableInApproval(final UserDto user, ArtifactRevision<ArtifactDto> rev) {
		return isArtifactViewableInApproval(user, rev.getDto(), rev.getVersion());
	}

	/**
	 * Checks whether the artifact is viewable for the user.
	 * A revision is viewable:
	 *  if is not in approval
	 *  or if the artifact is the latest version not yet published
	 * @param user
	 * @param artifact
	 * @return
	 */
	public boolean isArtifactViewableInApproval(final UserDto user, ArtifactDto artifact, final Integer revision) {
		if (user == null) {
			return false;
		}
		boolean inApproval = isArtifactInApproval(artifact);
		if (!inApproval) {
			return true;
		}
		final ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
		// A request for the published revision is viewable by every user, since only later,
		// unpublished revisions are restricted.
		if (revision != null && !revision.equals(info.getPublishedRevision())) {
			// not waiting for publish yet
			if (user != null && user.equals(artifact.getLastModifiedBy())) {
				return true;
			}
			final boolean isLatestVersion = revision == VersionedReferableDto.HEAD_VERSION || IdentifiableDto.compareInteger(artifact.getHeadRevision(), revision) == 0;

			if (!isLatestVersion) {
				final List<ArtifactApprovalHistoryEntryDto> approvalHistory = findApprovalHistoryByArtifact(user, artifact.getId());
				boolean revisionInWorkflow = false;
				// A non-latest revision is restricted only if some history entry with a step
				// recorded that exact version.
				for (ArtifactApprovalHistoryEntryDto hist : approvalHistory) {
					if (revision.equals(hist.getVersion()) && hist.getStep() != null) {
						revisionInWorkflow = true;
						break;
					}
				}
				if (!revisionInWorkflow) {
					/* When the revision is not in workflow yet, it's viewable */
					return true;
				}
			}
			// Approvers of any step in the workflow may view a restricted revision; for example
			// with head 8, revision 8 reaches this check.
			return canApproveWorkflow(user, info.getApprovalWorkflow().getId());
		}

		return true;
	}

	public boolean canApproveStep(UserDto user, Integer artifactApprovalStepId) {
		final boolean result;
		if (user == null || user.getId() == null || artifactApprovalStepId == null) {
			result = false;
		} else {
			result = canApproveStep(user, null, findArtifactApprovalStepById(user, artifactApprovalStepId));
		}
		return result;
	}

	public boolean canApproveStep(UserDto user, ArtifactDto artifact, ArtifactApprovalStepDto step) {
		final boolean result;
		if (user == null || user.getId() == null || step == null) {
			result = false;
		} else {
			final List<UserDto> users = step.getApproverUsers();
			// direct users
			if (users.contains(user)) {
				// The list returned by getApproverUsers is dereferenced directly, so a step is
				// expected to return a list, possibly empty, and not null.
				return true;
			}
			// CURRENT_USER in the list grants approval to the artifact's last modifier; with a
			// null artifact, as from canApproveWorkflow, this case never matches.
			if (artifact != null && IdentifiableDto.equals(user, artifact.getLastModifiedBy()) && users.contains(UserSelectorController.CURRENT_USER)) {
				return true;
			}

			// roles with the user in
			if (step.getApprovalWorkflow() == null || step.getApprovalWorkflow().getProject() == null) {
				result = false;
			} else {
				// Role membership is checked in the workflow's project; a step whose workflow or
				// project is missing can only be approved through direct users.
				result = EntityCache.getInstance(user).isUserInList(step.getApproverRoles(), step.getApprovalWorkflow().getProject().getId());
			}
		}
		return result;
	}

	public boolean canApproveWorkflow(UserDto user, Integer artifactApprovalWorkflowId) {
		if (user == null || user.getId() == null) {
			return false;
		}

		// Returns on the first step the user may approve; a workflow with no steps gives false.
		for (ArtifactApprovalStepDto step : artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, artifactApprovalWorkflowId)) {
			if (canApproveStep(user, null, step)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param user User trying to reject
	 * @param artifact Artifact to reject
	 * @return true if the user is allowed to reject an artifact in workflow:
	 *              the last modifier, or a user who can approve the pending step.
	 */
	public boolean canRejectDocumentInWorkflow(UserDto user, ArtifactDto artifact) {
		// The last modifier may reject their own change even without approver rights on the
		// pending step.
		boolean canReject = user != null && user.equals(artifact.getLastModifiedBy());
		if (canReject) {
			return true;
		}
		canReject = canApprovePendingStep(user, artifact);
		return canReject;
	}

	/**
	 * Clears approval history entries for artifacts currently waiting in the given approval workflow
	 *
	 * @param user
	 * @param approvalWorkflow
	 */
	public void restartWorkflowOnActiveArtifactsInApproval(final UserDto user, final ArtifactApprovalWorkflowDto approvalWorkflow) {
		if (!canEditApprovalWorkflow(user, approvalWorkflow)) {
			log.warn("User " + user + " is not authorized to edit approval workflow: " + approvalWorkflow);
			return;
		}

		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus transaction) {

				final List<ArtifactDto> activeArtifacts = findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(approvalWorkflow.getId()), null);
				for (final ArtifactDto artifact : activeArtifacts) {
					// Only history entries of artifacts active in this workflow are deleted; the
					// artifacts' workflow link and published revision are left as they are.
					artifactApprovalDao.deleteHistoryEntries(artifact, approvalWorkflow);
				}
				return null;
			}
		});
	}

	/**
	 * Finds approvals where the given user (or its roles) can take action.
	 * @param currentUser
	 * @param user if not null, the result will be restricted to this user, ordered by the first columns oldest or newest first
	 */
	public List<ArtifactApprovalHistoryEntryDto> findPendingApprovals(UserDto currentUser, UserDto user, Integer projectId, Integer limit, ModificationOrder modificationOrder) {
		// The DAO receives both the acting user and the optional user filter, with the order
		// mapped to its oldest-first flag.
		return artifactApprovalDao.findPendingApprovals(currentUser, user, projectId, ModificationOrder.OLDEST_FIRST.equals(modificationOrder), limit);
	}

	/**
	 *
	 * @param user
	 * @param projectId
	 * @param numEntities
	 * @param modificationOrder
	 * @return artifacts with the specified user in condition, and the last history entry data specifying the current step.
	 */
	public Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> findMyArtifactsInApproval(UserDto user, Integer projectId, Integer numEntities, ModificationOrder modificationOrder) {
		Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> result = Collections.emptyMap();
		// The same user is passed as both acting user and modifier filter, so the query is limited
		// to artifacts this user modified.
		final List<ArtifactDto> artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user, user, projectId, true, numEntities, ModificationOrder.OLDEST_FIRST.equals(modificationOrder));
		if (artifacts != null && artifacts.size() > 0) {
			// LinkedHashMap keeps the DAO's ordering, and artifacts without an undecided history
			// entry are left out of the map.
			result = new LinkedHashMap<ArtifactDto, ArtifactApprovalHistoryEntryDto>(artifacts.size());
			for (ArtifactDto artifact : artifacts) {
				ArtifactApprovalHistoryEntryDto pendingState = findPendingApprovalStepByArtifact(user, artifact);
				if (pendingState != null) {
					result.put(artifact, pendingState);
				}
			}
		}
		return result;
	}
}
