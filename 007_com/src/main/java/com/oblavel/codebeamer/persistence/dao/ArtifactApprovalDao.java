package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Persistence contract for approval workflows, their steps and their history entries. Most finders
 * take the acting UserDto so results can depend on that user. Several list finders state in their
 * javadoc that they never return null.
 */
public interface ArtifactApprovalDao {

	/**
	 * Creates a new Artifact approval workflow
	 *
	 * @param approvalWorkflow
	 */
	public void createArtifactApprovalWorfklow(ArtifactApprovalWorkflowDto approvalWorkflow);

	/**
	 * Updates an existing Artifact approval workflow
	 *
	 * @param approvalWorkflow
	 */
	public void updateArtifactApprovalWorkflow(ArtifactApprovalWorkflowDto approvalWorkflow);

	/**
	 * Deletes an artifact approval workflow with its approval steps and
	 * approval history entries.
	 */
	public void deleteArtifactApprovalWorkflow(Integer approvalWorkflowId);

	/**
	 * Creates a new approval step
	 *
	 * @param step
	 */
	public void createArtifactApprovalStep(ArtifactApprovalStepDto step);

	/**
	 * Updates an existing approval step
	 *
	 * @param step
	 */
	public void updateArtifactApprovalStep(ArtifactApprovalStepDto step);

	/**
	 * Deletes an artifact approval step with all its approval history entries.
	 */
	public void deleteArtifactApprovalStep(Integer approvalStepId);

	/**
	 * Creates a new approval history entry
	 *
	 * @param historyEntry
	 */
	public void createApprovalHistoryEntry(ArtifactApprovalHistoryEntryDto historyEntry);

	/**
	 * Deletes all history entries except the current entry
	 *
	 * @param artifact
	 * @param workflow
	 */
	public void deleteHistoryEntries(ArtifactDto artifact, ArtifactApprovalWorkflowDto workflow);

	/**
	 * Finds all approval workflows available for the specified user, optionally filtered by the project id
	 * ordered by the project (global first) and the approval workflow name in ascending order.
	 *
	 * @param user 사용자
	 * @param projectId 프로젝트 ID
	 * @return Collection<ArtifactApprovalWorkflowDto> instance. Never null.
	 */
	public List<ArtifactApprovalWorkflowDto> findAllApprovalWorkflows(UserDto user, Integer projectId);

	/**
	 * Finds an artifact approval workflow by its id.
	 *
	 * @param approvalWorkflowId
	 * @return ArtifactApprovalWorkflowDto
	 */
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(Integer approvalWorkflowId);

	/**
	 * Finds an artifact approval workflow by its id for a user.
	 * Caution! The user needs only these permissions: read tracker which owns the workflow
	 *
	 * @param user
	 * @param approvalWorkflowId
	 * @return ArtifactApprovalWorkflowDto
	 */
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(UserDto user, Integer approvalWorkflowId);

	/**
	 * Fetches an approval step by its id.
	 *
	 * @param approvalStepId
	 * @return ArtifactApprovalStepDto
	 */
	public ArtifactApprovalStepDto findApprovalStepById(UserDto user, Integer approvalStepId);

	/**
	 * Fetches all the steps beloging to an approval workflow.
	 *
	 * @param user The user who wants to fetch the approval steps.
	 * @param approvalWorkflowId
	 * @return Collection<ArtifactApprovalStepDto> instance. Never null.
	 */
	public List<ArtifactApprovalStepDto> findApprovalStepsByApprovalWorkflow(UserDto user, Integer approvalWorkflowId);

	/**
	 * Finds all artifacts that use the specified approval workflow.
	 *
	 * @param user
	 * @param approvalWorkflowId
	 * @return Collection<ArtifactDto> instance. Never null.
	 */
	public List<ArtifactDto> findArtifactsByApprovalWorkflow(UserDto user, Integer approvalWorkflowId, boolean ascending);

	/**
	 * Finds all artifacts with any of the specified approval workflows
	 *
	 * @param user
	 * @param workflowIds
	 * @param onlyHasRevisionPendingApprovals
	 * @param hasApprovalHistory
	 * @param ascending
	 * @return
	 */
	public List<ArtifactDto> findArtifactsByApprovalWorkflows(UserDto user, List<Integer> workflowIds, boolean onlyHasRevisionPendingApprovals,
			Boolean hasApprovalHistory, boolean ascending);

	/**
	 * Finds all artifacts with an approval workflow
     * that were modified by the given user
     *
	 * @param user
	 * @param modifier
	 * @param projectId
	 * @param onlyHasRevisionPendingApprovals
	 * @param numEntities
	 * @param ascending
	 * @return
	 */
	public List<ArtifactDto> findArtifactsWithApprovalWorkflowByModifier(UserDto user, UserDto modifier, Integer projectId,
			boolean onlyHasRevisionPendingApprovals, Integer numEntities, boolean ascending);

	/**
	 * Fetches the approval history by the specified artifact in descending order of modification date.
	 *
	 * @param artifactId
	 * @return Collection<ArtifactApprovalHistoryEntryDto> instance. Never null.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifact(UserDto user, Integer artifactId);

	/**
	 * Fetches the approval history by the specified artifact revision in descending order of modification date.
	 *
	 * @param user
	 * @param artifactId
	 * @param version
	 * @return Collection<ArtifactApprovalHistoryEntryDto> instance. Never null.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifactAndRevision(UserDto user, Integer artifactId, Integer version);

	/**
	 * Fetches the approval states by the specified artifact.
	 *
	 * @param user
	 * @param artifact
	 * @return Collection<ArtifactApprovalHistoryEntryDto> instance. Never null.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, ArtifactDto artifact);

	/**
	 * Finds artifacts with pending approval for the user.
	 *
	 * @param user
	 * @return Collection<ArtifactApprovalHistoryEntryDto> instance. Never null.
	 */
	public List<ArtifactApprovalHistoryEntryDto> findPendingApprovals(UserDto user, UserDto approver, Integer projectId,
			boolean ascending, Integer limit);
}
