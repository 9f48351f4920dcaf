package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.ArtifactApprovalManager.ArtifactApprovalState;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApproverDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A document with an approval workflow: a change waits for the steps of the workflow, in their order, and is
 * published by the approval of the last step.
 */
class DocumentApprovalTest extends ArtifactsTestBase {

	private static ArtifactApprovalStepDto step(ArtifactApprovalWorkflowDto workflow, String name, UserDto approver) {
		ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
		step.setApprovalWorkflow(workflow);
		step.setName(name);
		step.setApprovers(Collections.singletonList(new ArtifactApproverDto(step, approver, null)));
		((ArtifactApprovalManager) getBean("artifactApprovalManager")).createArtifactApprovalStep(admin(), step);
		return step;
	}

	@Test
	void changeIsPublishedWhenTheLastStepApproves() throws Exception {
		ArtifactApprovalManager approvals = (ArtifactApprovalManager) getBean("artifactApprovalManager");
		ArtifactManager artifactManager = (ArtifactManager) getBean("artifactManager");
		UserDto admin = admin();
		ProjectDto project = createProject("Approvals");

		ArtifactApprovalWorkflowDto workflow = new ArtifactApprovalWorkflowDto();
		workflow.setName("Two eyes");
		workflow.setProject(project);
		approvals.createArtifactApprovalWorkflow(admin, workflow);
		ArtifactApprovalStepDto check = step(workflow, "Check", admin);
		ArtifactApprovalStepDto release = step(workflow, "Release", admin);

		ArtifactDto document = createFile(project, null, "procedure.txt", "version 1");
		approvals.setArtifactApproval(admin, document.getId(), workflow.getId());
		assertEquals(ArtifactApprovalState.INACTIVE_IN_WORKFLOW, approvals.findArtifactApprovalState(admin, document.getId()));

		ArtifactDto changed = artifactManager.findById(admin, document.getId());
		artifactManager.update(admin, changed, content("version 2"), null);
		assertEquals(ArtifactApprovalState.ACTIVE_IN_WORKFLOW, approvals.findArtifactApprovalState(admin, document.getId()));
		ArtifactApprovalHistoryEntryDto pending = approvals.findPendingApprovalStepByArtifact(admin, artifactManager.findById(admin, document.getId()));
		assertEquals(check.getId(), pending.getStep().getId());

		// the steps go in their order: the second cannot approve before the first
		assertFalse(approvals.approveArtifactRevision(null, admin, document.getId(), release.getId(), Integer.valueOf(2), "too early", true));
		assertTrue(approvals.approveArtifactRevision(null, admin, document.getId(), check.getId(), Integer.valueOf(2), "checked", true));
		assertEquals(ArtifactApprovalState.ACTIVE_IN_WORKFLOW, approvals.findArtifactApprovalState(admin, document.getId()));
		assertTrue(approvals.approveArtifactRevision(null, admin, document.getId(), release.getId(), Integer.valueOf(2), "released", true));

		assertEquals(ArtifactApprovalState.INACTIVE_IN_WORKFLOW, approvals.findArtifactApprovalState(admin, document.getId()));
		assertEquals(2, approvals.findApprovalHistoryByArtifact(admin, document.getId()).size());
	}
}
