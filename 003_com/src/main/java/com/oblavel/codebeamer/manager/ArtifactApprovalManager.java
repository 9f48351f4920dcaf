/*
 * Manages approval workflows for artifacts. It creates and edits workflows and their steps,
 * applies a workflow to an artifact or removes it, records approve and reject decisions, and works
 * out an artifact's approval state from its history entries. Many public operations first check
 * the licensed feature and project-admin permission, then hand storage to the approval DAO and
 * artifact saves to the artifact manager. All callers share one instance, and its collaborators
 * must be injected through the setters before use. Operations that touch several rows (deleting a
 * workflow, saving several steps, restarting approvals) run inside a single transactionSupport
 * callback.
 */
package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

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

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Exposes its LicenseCode through the LicenseAware getter and setter, and checks it in
 * isArtifactApprovalLicensed.
 */
public class ArtifactApprovalManager extends AbstractEntityManagerImpl implements LicenseAware {

	private static final Logger log = Logger.getLogger(ArtifactApprovalManager.class);
	
	/**
	 * The instance is created eagerly, while every DAO and manager field is still null. The
	 * setters must run on this instance before any method that uses those fields is called.
	 */
	private static final ArtifactApprovalManager instance = new ArtifactApprovalManager();
	
	/**
	 * Fired twice per decision in approveArtifactRevision. Phase 0 comes before the history entry
	 * is stored and can veto it; phase 1 comes after the decision is saved.
	 */
	private static final ArtifactManager.ArtifactEvent ArtifactApproved = new ArtifactManager.ArtifactEvent(5);

	private UserDao userDao;
	
	private ArtifactDao artifactDao;

	private ArtifactApprovalDao artifactApprovalDao;
	
	private ArtifactManager artifactManager; 

	private EventMulticaster eventMulticaster;

	private LicenseCode licenseCode; 

	private TransactionSupport transactionSupport;

	/**
	 * Values produced by findArtifactApprovalState. INACTIVE means a workflow is attached but no
	 * revision awaits approval. REJECTED means a revision is pending and at least one history
	 * entry was rejected. ACTIVE means a revision is pending and no entry was rejected.
	 */
	public static enum ArtifactApprovalState { NOT_IN_WORKFLOW, INACTIVE_IN_WORKFLOW, ACTIVE_IN_WORKFLOW, REJECTED_IN_WORKFLOW; }

	/**
	 * Each query turns this into a boolean that is true only for OLDEST_FIRST, so passing null
	 * behaves like NEWEST_FIRST.
	 */
	public static enum ModificationOrder { OLDEST_FIRST, NEWEST_FIRST; }

	// Disabled standard constructor.
	protected ArtifactApprovalManager() {
	}
	
	public static ArtifactApprovalManager getInstance() {
		return instance;
	}
	
	/**
	 * Sets the UserDao to use when loading user objects from the database.
	 * 
	 * @param userDao
	 *            the UserDao to use when loading user objects from the database.
	 */
	public void setUserDao(final UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * For the setter injection.
	 * 
	 * @param artifactDao the new artifactDao
	 */
	public void setArtifactDao(final ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * For the setter injection.
	 * 
	 * @param artifactApprovalDao the new artifactApprovalDao
	 */
	public void setArtifactApprovalDao(final ArtifactApprovalDao artifactApprovalDao) {
		this.artifactApprovalDao = artifactApprovalDao;
	}

	/**
	 * For the setter injection.
	 * 
	 * @param artifactManager the new artifactManager
	 */
	public void setArtifactManager(final ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	/**
	 * This event multicaster is used to fire and broadcast events related to artifact
	 * approval.
	 * 
	 * @param eventMulticaster the eventMulticaster to set
	 */
	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}

	/**
	 * A null license code makes every license-gated operation behave as unlicensed.
	 */
	public LicenseCode getLicenseCode() {
		return this.licenseCode;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	/** 
	 * @return true, if document approval feature is licensed, false otherwise.
	 */
	public boolean isArtifactApprovalLicensed() {
		// Returns false when no license code has been injected, without reading it.
		return licenseCode != null && licenseCode.isEnabled("documentApproval");
	}

	/**
	 * Returns silently when the feature is unlicensed or the user may not edit the workflow.
	 * Otherwise it stamps the creator and the current time on the DTO and then persists it.
	 */
	public void createArtifactApprovalWorkflow(UserDto user, ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		if (!isArtifactApprovalLicensed()) {
			return;
		}
		// canEditApprovalWorkflow needs the workflow's project. When the project is missing it
		// reloads the workflow by its id.
		if (!canEditApprovalWorkflow(user, artifactApprovalWorkflow)) {
			log.warn("User " + user + " is not authorized to create approval workflows");
			return;
		}
		artifactApprovalWorkflow.setCreatedBy(user);
		artifactApprovalWorkflow.setCreatedAt(new Date());
		artifactApprovalDao.createArtifactApprovalWorfklow(artifactApprovalWorkflow);
	}

	/**
	 * Applies the same license and permission gates as creation, but leaves the creator fields
	 * untouched.
	 */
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

	/**
	 * Authorization relies on findArtifactApprovalWorkflowById. That method returns null when
	 * unlicensed, which makes canEditApprovalWorkflow false, so the method then returns false and
	 * deletes nothing.
	 */
	public boolean deleteArtifactApprovalWorkflow(final UserDto user, final Integer artifactApprovalWorkflowId) {
		ArtifactApprovalWorkflowDto artifactApprovalWorkflow = findArtifactApprovalWorkflowById(user, artifactApprovalWorkflowId);
		if (!canEditApprovalWorkflow(user, artifactApprovalWorkflow)) {
			log.warn("User " + user + " is not authorized to delete approval workflows");
			return false;
		}
		// Artifacts are detached first and the workflow row is deleted last, all in one
		// transaction. Rejected artifacts get their last published content back, and others keep
		// their current content.
		this.transactionSupport.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) {
				List<ArtifactDto> artifactsInWorkflow = findArtifactsByApprovalWorkflowApplied(user, artifactApprovalWorkflowId, null);
				for (ArtifactDto artifact : artifactsInWorkflow) {
					removeArtifactFromApprovalWorkflow(user, artifact);
				}
				artifactApprovalDao.deleteArtifactApprovalWorkflow(artifactApprovalWorkflowId);
				return null;
			}
		});
		return true;
	}

	/**
	 * Authorization is based on the step's parent workflow, so a step whose workflow resolves to
	 * no project is refused.
	 */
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

	/**
	 * Every step goes through updateArtifactApprovalStep in one transaction. A step that fails the
	 * license or permission check is skipped with a warning and does not stop the others.
	 */
	public void updateArtifactApprovalSteps(final UserDto user, final List<ArtifactApprovalStepDto> changed) {
		log.debug("Saving changed order for steps:" + changed);
		this.transactionSupport.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) {
				for (ArtifactApprovalStepDto changedStep : changed) {
					updateArtifactApprovalStep(user, changedStep);
				}
				return null;
			}
		});
	}

	/**
	 * A step id that finds nothing is ignored quietly. Deletion is refused while any artifact is
	 * still pending in the step's workflow; merely having artifacts attached does not block it.
	 */
	public void deleteArtifactApprovalStep(UserDto user, Integer artifactApprovalStepId) {
		ArtifactApprovalStepDto artifactApprovalStep = this.artifactApprovalDao.findApprovalStepById(user, artifactApprovalStepId);
		if (artifactApprovalStep == null) {
			return;
		}
		if (!canEditApprovalWorkflow(user, artifactApprovalStep.getApprovalWorkflow())) {
			log.warn("User " + user + " is not authorized to delete approval steps");
			return;
		}
		if (artifactApprovalStep != null && isApprovalWorkflowInUse(user, artifactApprovalStep.getApprovalWorkflow().getId())) {
			log.warn("Deleting approval workflow step #" + artifactApprovalStepId + " that is in use is rejected");
			return;
		}
		artifactApprovalDao.deleteArtifactApprovalStep(artifactApprovalStepId);
	}

	/**
	 * When unlicensed, returns an immutable empty list rather than null.
	 */
	public List<ArtifactApprovalWorkflowDto> findArtifactApprovalWorkflows(UserDto user, Integer projectId) {
		if (!isArtifactApprovalLicensed()) {
			return Collections.emptyList();
		}
		return artifactApprovalDao.findAllApprovalWorkflows(user, projectId);
	}

	/**
	 * Returns null when unlicensed, just as when the id matches nothing.
	 */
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

	/**
	 * Loads the artifact by id and delegates to the overload below.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, Integer artifactId) {
		return findApprovalStateByArtifact(user, artifactManager.findById(user, artifactId));
	}

	/**
	 * When unlicensed this returns null, not an empty list. Callers in this class check for null
	 * before iterating.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, ArtifactDto artifact) {
		if (!isArtifactApprovalLicensed()) {
			return null;
		}
		return artifactApprovalDao.findApprovalStateByArtifact(user, artifact);
	}

	/**
	 * True when any artifact has the workflow attached, whether or not it has a pending revision.
	 * Compare isApprovalWorkflowInUse, which counts only pending artifacts.
	 */
	public boolean isApprovalWorkflowApplied(UserDto user, Integer artifactApprovalWorkflowId) {
		return !findArtifactsByApprovalWorkflowApplied(user, artifactApprovalWorkflowId, null).isEmpty();
	}

	/** 
	 * @see ArtifactApprovalManager#findArtifactsByActiveApprovalWorkflows 
	 * 
	 * @return true, if the approval workflow with given id is applied on some artifacts and is still in approval, false otherwise.
	 */
	public boolean isApprovalWorkflowInUse(UserDto user, Integer artifactApprovalWorkflowId) {
		return !findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(artifactApprovalWorkflowId), null).isEmpty();
	}

	/** @return the artifacts with the given the approval workflow. */
	public List<ArtifactDto> findArtifactsByApprovalWorkflowApplied(UserDto user, Integer artifactApprovalWorkflowId, ModificationOrder order) {
		// A null order is sent to the DAO as the NEWEST_FIRST flag (false).
		return artifactApprovalDao.findArtifactsByApprovalWorkflow(user, artifactApprovalWorkflowId, ModificationOrder.OLDEST_FIRST.equals(order));
	}

	/** @return the artifacts with the given approval workflows, which are still pending in approval */
	public List<ArtifactDto> findArtifactsByActiveApprovalWorkflows(UserDto user, List<Integer> artifactApprovalWorkflowIds, ModificationOrder order) {
		return artifactApprovalDao.findArtifactsByApprovalWorkflows(user, artifactApprovalWorkflowIds, true, Boolean.TRUE, ModificationOrder.OLDEST_FIRST.equals(order));
	}

	/** 
	 * @return the approval history entries relate to the artifact's revisions. An approval history
	 * 		entry contains the approver, the approved revision, when, and the approval information (approved, comment). 
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryByArtifact(UserDto user, Integer artifactId) {
		return artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, artifactId);
	}

	
	/** 
	 * Returns a list of all possible approvers (users / members of a role) of the approval workflow.
	 * 
	 * @return potential approvers across all steps of the given approval workflow.
	 */
	public Set<UserDto> findPotentialApproversByApprovalWorkflow(UserDto user, Integer approvalWorkflowId) {
		// The TreeSet sorts users by their natural order and drops duplicates. For example, step A
		// with users {u1} and role R, plus step B with users {u1, u2}, gives {u1, u2} plus R's
		// members. All steps come from one workflow, so the first step's project is used for the
		// role lookup. With no steps, an immutable empty set is returned.
		Set<UserDto> result = Collections.emptySet();
		List<ArtifactApprovalStepDto> steps = artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, approvalWorkflowId);		
		if (steps != null && steps.size() > 0) {
			Set<RoleDto> roles = new HashSet<RoleDto>();
			result = new TreeSet<UserDto>();			
			for (ArtifactApprovalStepDto step : steps) {
				result.addAll(step.getApproverUsers());
				roles.addAll(step.getApproverRoles());
			}
			if (roles.size() > 0) {
				// Role members are looked up once, after roles from every step have been
				// collected, instead of once per step.
				result.addAll(this.userDao.findByProjectIdAndRoles(null, steps.get(0).getApprovalWorkflow().getProject().getId(), roles, false));
			}
		}
		return result;
	}

	
	/** 
	 * Returns a list of possible approvers (users / members of a role) of the given approval step.
	 * 
	 * @return potential approvers for the given approval step only.
	 */
	public Set<UserDto> findPotentialApproversByApprovalStep(UserDto user, Integer approvalStepId) {
		// Returns an immutable empty set when the step is missing or has no approvers. Otherwise
		// it returns the step's listed users plus the members of its roles in the workflow's
		// project.
		Set<UserDto> result = Collections.emptySet();
		ArtifactApprovalStepDto step = artifactApprovalDao.findApprovalStepById(user, approvalStepId);
		if (step != null && step.getApprovers() != null && step.getApprovers().size() > 0) {
			result = new TreeSet<UserDto>(step.getApproverUsers());
			result.addAll(this.userDao.findByProjectIdAndRoles(null, step.getApprovalWorkflow().getProject().getId(), step.getApproverRoles(), false));
		}
		return result;
	}

	/**
	 * A workflow id that is null or -1 detaches the artifact. Any other id attaches that workflow,
	 * if it exists and no revision is still pending approval. Each refusal and each save failure
	 * is only logged, so callers get no signal.
	 */
	public void setArtifactApproval(UserDto user, Integer artifactId, Integer artifactApprovalWorkflowId) {
		ArtifactDto artifact = artifactManager.findById(user, artifactId);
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
		// -1 means no workflow selected
		boolean assigningToAWorkflow = artifactApprovalWorkflowId != null && artifactApprovalWorkflowId.intValue() != -1;
		if (assigningToAWorkflow) {
			// An artifact with a pending revision keeps its current workflow until that approval
			// ends or the workflow is removed.
			if (artifact.getAdditionalInfo().hasRevisionPendingApprovals()) {
				log.warn("Artifact " + artifact + " has revision pending approvals, thus approval can't be changed");
				return;
			}
			log.info("Applying approval workflow #" + artifactApprovalWorkflowId + " on " + artifact);
			ArtifactApprovalWorkflowDto approvalWorkflow = findArtifactApprovalWorkflowById(user, artifactApprovalWorkflowId);
			if (approvalWorkflow != null) {
				artifact.getAdditionalInfo().setApprovalWorkflow(approvalWorkflow);
				
				try {
					// A failed save is logged without the exception, and the in-memory artifact
					// still holds the new workflow.
					artifactManager.update(user, artifact, null);
				} catch (Exception ex) {
					log.error("Unable to apply approval workflow " + approvalWorkflow + " to " + artifact);
				}
				
			}
		} else {
			removeArtifactFromApprovalWorkflow(user, artifact);
		}
	}

	/**
	 * Does nothing when the artifact is not in a workflow. A rejected artifact first gets its last
	 * published revision's content back. An active or inactive one keeps its current content,
	 * which clearing the published revision then makes the published version.
	 */
	private void removeArtifactFromApprovalWorkflow(UserDto user, ArtifactDto artifact) {
		ArtifactApprovalState approvalState = findArtifactApprovalState(user, artifact);
		log.info("Removing approval workflow on " + artifact + ", having state=" + approvalState);
		if (approvalState != null && approvalState != ArtifactApprovalState.NOT_IN_WORKFLOW) { // if artifact is in workflow
			ArtifactApprovalWorkflowDto workflow = artifact.getAdditionalInfo().getApprovalWorkflow();
			if (approvalState == ArtifactApprovalState.REJECTED_IN_WORKFLOW) {
				log.info("Restoring last published revision on the artifact in approval, because it was rejected, and removing the artifact from its workflow. "
						+ "artifact=" + artifact + ", workflow:" + workflow);
				restoreLastPublishedContent(user, artifact);				
			} else {
				log.info("Publishing the most current version of an artifact, because it was still active (non-rejected) in an approval workflow, but now removing it from that workflow. "
						+ "artifact="+ artifact + ", workflow:" + workflow);
			}
			artifact.getAdditionalInfo().setApprovalWorkflow(null);			
			// A null published revision marks the current revision as published.
			// approveArtifactRevision uses the same convention after the final step.
			artifact.getAdditionalInfo().setPublishedRevision(null);
			try {
				artifactManager.update(user, artifact, null);
			} catch (Exception ex) {
				log.error("Unable to remove approval workflow from " + artifact, ex);
			}
		}
	}

	/**
	 * Does nothing without a published revision. If the restore fails, it logs a warning and
	 * leaves the latest content in place instead of throwing.
	 */
	private void restoreLastPublishedContent(UserDto user, ArtifactDto artifact) {
		if (artifact.getAdditionalInfo().getPublishedRevision() == null) {
			log.info("No published revision to restore on " + artifact);
			return;
		}
		try {
			artifactManager.restoreRevisionContent(user, artifact, artifact.getAdditionalInfo().getPublishedRevision(), null);
		} catch (Exception ex) {
			log.warn("Could not restore back the last published revision on artifact=<" + artifact + ">, "
					+ "because exception happened. \n Leaving the most current change active.", ex);			
		}
	}

	/**
	 * Returns false when the feature is unlicensed, the artifact is missing or read-only, approval
	 * is unsupported, no step is pending, the step id differs from the pending one, the revision
	 * is stale, or the user may not approve the step. For example, if the artifact is at revision
	 * "7" with step #3 pending, a call for step 3 and revision "6" is refused as obsolete. It
	 * throws ChangeVetoedException when a phase-0 listener returns a message.
	 */
	public boolean approveArtifactRevision(HttpServletRequest request, UserDto user, Integer artifactId, Integer artifactApprovalStepId, String revision, String comment, boolean approved)
	throws ChangeVetoedException {
		log.info((approved ? "Approving" : "Rejecting") + " artifact #" + artifactId + " revision " + revision + " in step #" + artifactApprovalStepId);
		if (!isArtifactApprovalLicensed()) {
			return false;
		}
		ArtifactDto artifact = artifactManager.findById(user, artifactId);
		if (artifact == null || !artifact.isWritable()) {
			return false;
		}
		if (!artifact.isApprovalSupported()) {
			log.warn("Artifact " + artifact + " doesn't support approval workflows");
			return false;
		}
		// Only the first undecided history entry can be decided. This forces steps to be approved
		// in the order the DAO returns them.
		ArtifactApprovalHistoryEntryDto pendingApprovalHistoryEntry = findPendingApprovalStepByArtifact(user, artifact);
		if (pendingApprovalHistoryEntry == null) {
			log.warn("No pending step found for artifact " + artifact);
			return false;
		} else if (!pendingApprovalHistoryEntry.getStep().getId().equals(artifactApprovalStepId)) {
			log.warn("Pending step expected #" + artifactApprovalStepId + " but was #" + pendingApprovalHistoryEntry.getStep().getId());
			return false;
		} else if (!artifact.getAdditionalInfo().getRevision().equals(revision)) {
			log.warn("Revision " + revision + " tried to approve is obsolete, last one is " + artifact.getAdditionalInfo().getRevision());
			return false;
		}
		if (!canApproveStep(user, pendingApprovalHistoryEntry.getStep())) {
			log.warn("User " + user + " is not allowed to approve " + pendingApprovalHistoryEntry);
			return false;
		}
		// The decision is copied into the entry before the event is fired, so listeners see the
		// approver, result and comment.
		pendingApprovalHistoryEntry.setRevision(artifact.getAdditionalInfo().getRevision());
		pendingApprovalHistoryEntry.setApproved(approved);
		pendingApprovalHistoryEntry.setComment(comment);
		pendingApprovalHistoryEntry.setApprover(user);
		pendingApprovalHistoryEntry.setApprovedAt(new Date());
		//multicast veto able ARTIFACT_APPROVED BEFORE event
		String message = this.eventMulticaster.fireEvent(ArtifactApproved, 0, user, request.getRemoteAddr(), pendingApprovalHistoryEntry);
		if (null != message) {
			log.info("Approval of artifact ["+artifact+"] denied: " + message);
			throw new ChangeVetoedException(message);
		}
		
		artifactApprovalDao.createApprovalHistoryEntry(pendingApprovalHistoryEntry);
		// Only an approval of the final step publishes the artifact. A rejection, or an approval
		// of an earlier step, leaves the published revision unchanged.
		if (approved && pendingApprovalHistoryEntry.getStep().isFinalStep()) {
			log.info("Publishing " + artifact + " after the final step " + pendingApprovalHistoryEntry.getStep());
			artifact.getAdditionalInfo().setPublishedRevision(null);
			artifactDao.update(artifact);
		}
		// The return value of the post-decision phase is ignored; by this point the decision is
		// already stored.
		this.eventMulticaster.fireEvent(ArtifactApproved, 1, user, request.getRemoteAddr(), pendingApprovalHistoryEntry);
		return true;			
	}

	/** 
	 * Resets the approval state of the artifact: if no published revision is set, the previous revision becomes the published one.
	 * The artifact is not saved here.
	 * @param user the user object of the current user
	 * @param artifact artifact to reset the approvals on
	 */
	public void resetApprovalStateByArtifact(UserDto user, ArtifactDto artifact) {
		if (!artifact.isApprovalSupported() || !artifact.getAdditionalInfo().isApprovalWorkflowApplied()) {
			return;
		}
		log.info("Resetting approval for artifact #" + artifact.getId());
		if (artifact.getAdditionalInfo().getPublishedRevision() == null) {
			String publishedRevision = Integer.toString(NumberUtils.toInt(artifact.getAdditionalInfo().getRevision()) - 1);			
			artifact.getAdditionalInfo().setPublishedRevision(publishedRevision);
		}
	}

	/** @return the pending approval entry of the given artifact. */	
	public ArtifactApprovalHistoryEntryDto findPendingApprovalStepByArtifact(UserDto user, Integer artifactId) {
		// Loads the artifact by id and delegates to the overload below.
		return findPendingApprovalStepByArtifact(user, artifactManager.findById(user, artifactId));
	}

	/** @return the pending approval entry of the given artifact. */
	public ArtifactApprovalHistoryEntryDto findPendingApprovalStepByArtifact(UserDto user, ArtifactDto artifact) {
		List<ArtifactApprovalHistoryEntryDto> approvalState = findApprovalStateByArtifact(user, artifact);
		if (approvalState != null && approvalState.size() > 0) {
			for (ArtifactApprovalHistoryEntryDto entry : approvalState) {
				if (entry.getApproved() == null) {
					return entry;
				}
			}
		}
		return null;
	}

	public ArtifactApprovalState findArtifactApprovalState(UserDto user, Integer artifactId) {
		return findArtifactApprovalState(user, artifactManager.findById(user, artifactId));
	}

	/**
	 * Returns null for a missing artifact or one without additional info. The cheap checks on the
	 * artifact come before any DAO query. No history entries, which includes the unlicensed null
	 * list, maps to NOT_IN_WORKFLOW even though a workflow is attached. A single rejected entry is
	 * enough for REJECTED_IN_WORKFLOW.
	 */
	public ArtifactApprovalState findArtifactApprovalState(UserDto user, ArtifactDto artifact) {
		if (artifact == null || artifact.getAdditionalInfo() == null) {
			return null;
		} else if (artifact.getAdditionalInfo().getApprovalWorkflow() == null) {
			return ArtifactApprovalState.NOT_IN_WORKFLOW;
		} else if (!artifact.getAdditionalInfo().hasRevisionPendingApprovals()) {
			return ArtifactApprovalState.INACTIVE_IN_WORKFLOW;
		} else {
			List<ArtifactApprovalHistoryEntryDto> approvalState = findApprovalStateByArtifact(user, artifact);
			if (approvalState != null && approvalState.size() > 0) {
				for (ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry : approvalState) {
					if (Boolean.FALSE.equals(artifactApprovalHistoryEntry.getApproved())) {
						return ArtifactApprovalState.REJECTED_IN_WORKFLOW;
					}
				}
				return ArtifactApprovalState.ACTIVE_IN_WORKFLOW;
			} else {
				return ArtifactApprovalState.NOT_IN_WORKFLOW;
			}
		}
	}
	
	/**
	 * The workflow is reloaded by id only when its project is missing. Permission then requires
	 * the project_admin permission in that project, and null or project-less workflows are
	 * refused.
	 */
	public boolean canEditApprovalWorkflow(UserDto user, ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		if (artifactApprovalWorkflow != null && artifactApprovalWorkflow.getProject() == null) { // if you cannot access project, reload WF to get ref to project
			artifactApprovalWorkflow = artifactApprovalDao.findApprovalWorkflowById(user, artifactApprovalWorkflow.getId());
		}
		if (artifactApprovalWorkflow != null && artifactApprovalWorkflow.getProject() != null) {
			return hasProjectAdminPermissison(user, artifactApprovalWorkflow.getProject().getId());
		}
		return false;
	}

	private boolean hasProjectAdminPermissison(UserDto user, Integer projectId) {
		// Checks permissions held on the project entity, as reported by the per-user EntityCache.
		return EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, projectId).contains("project_admin");
	}

	public boolean canCreateApprovalWorkflow(UserDto user, ProjectDto project) {
		return project != null ? hasProjectAdminPermissison(user, project.getId()) : false;
	}
	
	/**
	 * The artifact's owner may always attach or detach a workflow. Anyone else needs project_admin
	 * on the artifact's project, and an artifact with neither match is refused.
	 */
	public boolean canApplyOrRemoveApprovalWorkflow(UserDto user, ArtifactDto artifact) {
		if (artifact != null) {
			if (IdentifiableDto.equals(artifact.getOwner(), user)) {
				return true;
			} else if (artifact.getProject() != null) {
				return hasProjectAdminPermissison(user, artifact.getProject().getId());
			}
		}
		return false;
	}

	/**
	 * Rejects null users, users without ids and null step ids before any lookup. When unlicensed,
	 * the step lookup returns null, which the overload then refuses.
	 */
	public boolean canApproveStep(UserDto user, Integer artifactApprovalStepId) {
		if (user == null || user.getId() == null || artifactApprovalStepId == null) {
			return false;
		}
		return canApproveStep(user, findArtifactApprovalStepById(user, artifactApprovalStepId));
	}
	
	/**
	 * A user listed directly on the step passes at once. Otherwise the user must be in one of the
	 * step's roles within the workflow's project, and a step without a workflow project is
	 * refused.
	 */
	public boolean canApproveStep(UserDto user, ArtifactApprovalStepDto step) {
		if (user == null || user.getId() == null || step == null) {
			return false;
		}
		if (step.getApproverUsers().contains(user)) {
			return true;
		} else if (step.getApprovalWorkflow() != null && step.getApprovalWorkflow().getProject() != null) {
			return EntityCache.getInstance(user).isUserInList(step.getApproverRoles(), step.getApprovalWorkflow().getProject().getId());
		} else {
			return false;
		}
	}

	/** @return true, if the user can approve any step of the given workflow, false - otherwise. */ 
	public boolean canApproveWorkflow(UserDto user, Integer artifactApprovalWorkflowId) {
		// Stops at the first step the user may approve, so a user who can approve only one step of
		// the workflow still gets true.
		if (user == null || user.getId() == null) {
			return false;
		}
		for (ArtifactApprovalStepDto step : artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, artifactApprovalWorkflowId)) {
			if (canApproveStep(user, step)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Remove approval history entries of active approvals for the artifacts under the given approvalWorkflow,
	 * so that approval restarts from the beginning.
	 */
	public void restartWorkflowOnActiveArtifactsInApproval(final UserDto user, final ArtifactApprovalWorkflowDto approvalWorkflow) {
		if (!canEditApprovalWorkflow(user, approvalWorkflow)) {
			log.warn("User " + user + " is not authorized to edit approval workflow: " + approvalWorkflow);
			return;
		}
		this.transactionSupport.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(SqlMapClient sqlMap, final TransactionStatus transactionStatus) {
				List<ArtifactDto> activeArtifacts = findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(approvalWorkflow.getId()), null);
				for (ArtifactDto artifact : activeArtifacts) {
					artifactApprovalDao.deleteHistoryEntries(artifact, approvalWorkflow);
				}
				return null;
			}
		});
	}
	
	/** @return the pending approval entries for the specified user. */
	public List<ArtifactApprovalHistoryEntryDto> findPendingApprovals(UserDto currentUser, UserDto user, Integer projectId, Integer limit, ModificationOrder modificationOrder) {
		// currentUser is passed separately from the user whose pending approvals are listed.
		return artifactApprovalDao.findPendingApprovals(currentUser, user, projectId, ModificationOrder.OLDEST_FIRST.equals(modificationOrder), limit);
	}

	/** 
	 * @return artifacts in approval that were modified by the specified user, mapped to their pending approval history entry. 
	 */
	public Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> findMyArtifactsInApproval(UserDto user, Integer projectId, Integer numEntities, ModificationOrder modificationOrder) {
		// Passes the user both as the caller and as the modifier whose artifacts are listed. The
		// LinkedHashMap keeps the DAO's order. Artifacts with no pending entry are left out, and
		// an empty DAO result gives an immutable empty map.
		Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> result = Collections.emptyMap();
		List<ArtifactDto> artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user, user, projectId, true, numEntities, ModificationOrder.OLDEST_FIRST.equals(modificationOrder));
		if (artifacts != null && artifacts.size() > 0) {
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
