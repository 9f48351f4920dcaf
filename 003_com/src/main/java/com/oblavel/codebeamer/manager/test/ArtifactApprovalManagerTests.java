/*
 * Integration tests for artifact approval workflows. Each test builds a fresh
 * ArtifactApprovalModelBuilder: a project with two roles and users, a workflow with steps A, B and
 * C, and two wiki pages and two documents, one of each with the workflow applied. Tests then drive
 * artifacts through revisions with makeChangeOnArtifact and through approval steps with
 * approveArtifact and rejectArtifact. They assert revision numbers, published revisions, history
 * counts, downloaded content lengths and the manager's query results. WorkflowAnimator steps
 * through a workflow automatically and calls a hook after each step so subclasses can assert
 * intermediate state.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.Closure;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Test cases for artifact approval workflows.
 */
public class ArtifactApprovalManagerTests extends AbstractManagerTests
{
	/**
	 * Used only to log the rejected document's revision in the workflow-deletion test.
	 */
	private static final Logger logger = Logger.getLogger(ArtifactApprovalManagerTests.class);
	/**
	 * Created in onSetUp and shared by every model builder in one test, so two builders in the
	 * same test create separate projects and roles but reuse the same two users.
	 */
	private AbstractPersistenceTests.SecurityPersistentObjectsBuilder securityBuilder;
	
	/**
	 * Created once per test in onSetUp; each builder copies it into its own user1 field when
	 * constructed.
	 */
	UserDto testUser1;
	
	UserDto testUser2;

    /*
     * (non-Javadoc)
     *
     * @see com.oblavel.codebeamer.manager.test.AbstractManagerTests#onSetUp()
     */
    @Override
    protected void onSetUp() throws Exception
    {
        // Runs first so the inherited managers and DAOs used below and by the builders are set up
        // before any users are created.
        super.onSetUp();
        
        securityBuilder = new AbstractPersistenceTests.SecurityPersistentObjectsBuilder();
		
		testUser1 = securityBuilder.createUser();
		// Two distinct users are needed so the security tests can tell a direct approver (user1,
		// roleA) from a role-based approver (user2, roleB).
		testUser2 = securityBuilder.createUser();
    }
	
    public void testWikiPageNotToApproveLifecycle() throws DocumentSccException {
    	// The builder must be constructed inside the test method, after onSetUp, because its user
    	// fields copy testUser1 and testUser2 at construction.
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// Uses the wiki page that never had a workflow applied, so every change should publish
    	// immediately.
    	testArtifactNotToApproveLifecycle(model.user1, model.wikiPageWithoutWorkflow, model);
    }
    
    public void testDocumentNotToApproveLifecycle() throws DocumentSccException {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// Same lifecycle check as the wiki case, on the plain document that has no workflow.
    	testArtifactNotToApproveLifecycle(model.user1, model.documentWithoutWorkflow, model);
    }
    
    /**
     * Tests creating an artifact and making a few changes.
     * Does not assign approval workflow to it.
     * 
     * @param user
     * @param artifact
     * @param model
     * @throws DocumentSccException 
     */
    protected void testArtifactNotToApproveLifecycle(UserDto user, ArtifactDto artifact, ArtifactApprovalModelBuilder model) throws DocumentSccException {
    	// NumberUtils.toInt yields 0 for a null or non-numeric revision, so the later string
    	// comparisons assume numeric revisions counting up from this base.
    	final int initalRevision = NumberUtils.toInt(artifact.getAdditionalInfo().getRevision());
    	// initial state, the document is not in approval (workflow not applied initially)
    	assertNull(artifact.getAdditionalInfo().getApprovalWorkflow());
    	assertEquals(Integer.toString(initalRevision), artifact.getAdditionalInfo().getRevision());
    	assertNull(artifact.getAdditionalInfo().getPublishedRevision());
    	assertFalse(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
    	assertFalse(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
    	
    	// A fresh artifact without a workflow is expected to have exactly one history entry; each
    	// change adds one more (2 + i inside the loop).
    	assertEquals(1, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
    	assertEquals(0, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
    	
    	// Downloading without a revision returns the visible content; without a workflow this is
    	// always the latest revision.
    	byte[] initialContent = artifactManager.download(user, artifact, null);
    	byte[] content = null;
    	// Three changes are made; after change i the revision is base + 1 + i and the history has
    	// 2 + i entries.
    	for (int i = 0; i < 3; i++) {
    		// make a change on it
    		makeChangeOnArtifact(user, artifact);
    		
        	assertNull(artifact.getAdditionalInfo().getApprovalWorkflow());
        	
        	// version is increased, no approval states yet
        	assertEquals(Integer.toString(initalRevision + 1 + i), artifact.getAdditionalInfo().getRevision());
        	assertNull(artifact.getAdditionalInfo().getPublishedRevision());
        	assertFalse(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
        	assertFalse(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
        	
        	assertEquals(2 + i, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
        	assertEquals(0, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
        	
        	content = artifactManager.download(user, artifact, null);
        	// Each change appends two bytes, so for a document created with "test document" (13
        	// bytes) the lengths are 15, 17 and 19 after the three changes.
        	assertEquals(initialContent.length + (1 + i) * 2, content.length);
    	}
    	
    	// not in step, because not in workflow
    	assertFalse(approveArtifact(user, artifact, model.getStep("A")));
    	
    	content = artifactManager.download(user, artifact, null);
    	// The failed approval must not alter content: still three appended pairs, initial length +
    	// 6.
    	assertEquals(initialContent.length + 6, content.length);

    	// Rejection is expected to fail the same way, since the artifact has no pending step.
    	assertFalse(rejectArtifact(user, artifact, model.getStep("A")));
    	
    	// assert the document is same as before approving, rejecting did nothing
    	content = artifactManager.download(user, artifact, null);
    	assertEquals(initialContent.length + 6, content.length);
    	
    }
    
    /**
     * Tests an entire approval workflow on a wiki page.
     * @throws DocumentSccException 
     */
    public void testWikiPageToApproveLifecycle() throws DocumentSccException {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	testArtifactToApproveLifecycle(model.user1, model.wikiPageWithWorkflow, model);
    }
    
    /**
     * Tests an entire approval workflow on a document.
     * @throws DocumentSccException 
     */
    public void testDocumentToApproveLifecycle() throws DocumentSccException {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	testArtifactToApproveLifecycle(model.user1, model.documentWithWorkflow, model);
    }
    
    /**
     * Tests an entire approval workflow on a given artifact.
     * 
     * @param user
     * @param artifact
     * @param model
     * @throws DocumentSccException 
     */
    protected void testArtifactToApproveLifecycle(UserDto user, ArtifactDto artifact, ArtifactApprovalModelBuilder model) throws DocumentSccException {
    	// Base revision for the arithmetic below; all expected revisions are offsets from it.
    	final int initalRevision = NumberUtils.toInt(artifact.getAdditionalInfo().getRevision());
    	// An artifact with a workflow applied starts with two history entries, one more than the
    	// artifact without a workflow in testArtifactNotToApproveLifecycle.
    	final int initialHistoryRecordsExpected = 2;
    	
    	// assign user1 as approver to all steps
    	model.assignUserToApprovalStep(model.user1, model.getStep("A"), model.user1);
    	model.assignUserToApprovalStep(model.user1, model.getStep("B"), model.user1);
    	model.assignUserToApprovalStep(model.user1, model.getStep("C"), model.user1);

    	// initial state, the artifact is not in approval
    	// (workflow is fired off after the first change)
    	assertEquals(Integer.toString(initalRevision), artifact.getAdditionalInfo().getRevision());
    	assertNull(artifact.getAdditionalInfo().getPublishedRevision());
    	// The workflow is attached from the start by applyWorkflowToArtifact in the builder, but
    	// nothing is pending until the first change.
    	assertNotNull(artifact.getAdditionalInfo().getApprovalWorkflow());
    	assertTrue(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
    	assertFalse(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
    	
    	assertEquals(initialHistoryRecordsExpected, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
    	assertEquals(0, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
    	// Captured before any change: while approvals are pending, the three-argument download
    	// returns this published content.
    	byte[] initialContent = artifactManager.download(user, artifact, null);
    	byte[] content = null;
    	// Each change creates a new revision, but the published revision stays at the base, so the
    	// downloaded length must not grow (asserted on 204).
    	for (int i = 0; i < 3; i++) {
    		// make a change on it
    		makeChangeOnArtifact(user, artifact);
    		
    		// version is increased, not approved yet
        	assertEquals(Integer.toString(initalRevision + 1 + i), artifact.getAdditionalInfo().getRevision());
        	assertEquals(Integer.toString(initalRevision), artifact.getAdditionalInfo().getPublishedRevision());
        	assertNotNull(artifact.getAdditionalInfo().getApprovalWorkflow());
        	assertTrue(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
        	assertTrue(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
        	
        	// History counts 3, 4, 5: the two initial entries plus one per change. Approval
        	// history stays empty because nothing has been approved yet.
        	assertEquals(3 + i, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
        	assertEquals(0, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
        	
        	content = artifactManager.download(user, artifact, null);
        	assertEquals(initialContent.length, content.length);
    	}
    	
    	ArtifactApprovalHistoryEntryDto pendingStep;
    	// Read once before the loop; the workflow id does not change as steps are approved.
    	final Integer workflowId = artifact.getAdditionalInfo().getApprovalWorkflow().getId();
    	int i = 0;
    	// Unbounded loop: it ends only after approving a final step, and any failed approval stops
    	// the test through assertTrue. After the loop, i holds the index of the final step's
    	// approval, 2 with steps A, B and C.
    	for (;; i++) {
    		
    		// The artifact counts as active in the workflow only after its first step has been
    		// approved, which is why the i == 0 case expects it absent.
    		List<ArtifactDto> activeArtifacts = artifactApprovalManager.findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(workflowId), ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
    		if (i == 0) {
    			assertFalse("The artifact before the 1st step is not considered active in the workflow:", activeArtifacts.contains(artifact));
    		} else {
    			assertTrue("The artifact after the 1st step is active in the workflow", activeArtifacts.contains(artifact));
    		}
    		
    		// The pending step is fetched each round because every approval advances it: A, then
    		// B, then C.
    		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(user, artifact);
    		// approve, go to next state step '1st'+i
    		assertTrue(approveArtifact(user, artifact, pendingStep.getStep()));
    		
            // The final-step check reads the step that was just approved, so the pending-state
            // assertions below run only for non-final steps.
            if (pendingStep.getStep().isFinalStep()) {
            	// when the final step is approved, the saved artifact is updated
            	artifact = artifactManager.findById(user, artifact.getId());
            	break;
            }
    		
    		// assert pending state
        	assertEquals(Integer.toString(initalRevision + 3), artifact.getAdditionalInfo().getRevision());
        	assertEquals(Integer.toString(initalRevision), artifact.getAdditionalInfo().getPublishedRevision());
        	assertNotNull(artifact.getAdditionalInfo().getApprovalWorkflow());
        	assertTrue(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
        	assertTrue(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
        	
        	assertEquals(5, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
        	// One approval-history entry per approved step so far, for example 1 after approving A
        	// at i = 0 and 2 after B at i = 1.
        	assertEquals(1 + i, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
        	
        	content = artifactManager.download(user, artifact, null);
        	assertEquals(initialContent.length, content.length);
    	}
    	
    	// assert the artifact has been approved!
    	assertEquals(Integer.toString(initalRevision + 3), artifact.getAdditionalInfo().getRevision());
    	// After the final approval the published revision is expected to be cleared and nothing
    	// left pending, so the latest revision is what downloads return.
    	assertNull(artifact.getAdditionalInfo().getPublishedRevision());
    	assertNotNull(artifact.getAdditionalInfo().getApprovalWorkflow());
    	assertTrue(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
    	assertFalse(artifact.getAdditionalInfo().hasRevisionPendingApprovals());
    	
    	content = artifactManager.download(user, artifact, null);
    	// The approved content now shows all three changes: initial length + 6.
    	assertEquals(initialContent.length + 6, content.length);
    	
    	// now make a change, and reject it
    	makeChangeOnArtifact(user, artifact);
    	
    	// find the last pending step
    	pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(user, artifact);
    	
    	// reject the pending step
    	rejectArtifact(user, artifact, pendingStep.getStep());
    	
    	// assert new revision has been created
    	assertEquals(Integer.toString(initalRevision + 4), artifact.getAdditionalInfo().getRevision());
    	// The approved revision base + 3 becomes the published one while the new change at base +
    	// 4 waits for approval.
    	assertEquals(Integer.toString(initalRevision + 3), artifact.getAdditionalInfo().getPublishedRevision());
    	assertNotNull(artifact.getAdditionalInfo().getApprovalWorkflow());
    	assertTrue(artifact.getAdditionalInfo().isApprovalWorkflowApplied());
    	assertTrue(artifact.getAdditionalInfo().hasRevisionPendingApprovals());

    	// assert revision entries has been created
    	assertEquals(6, artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null).size());
    	
    	// assert rejection history has been recorded
    	assertEquals(1 + i + 1, artifactApprovalManager.findApprovalHistoryByArtifact(user, artifact.getId()).size());
    	
    	// assert the rejected document is not changed, not 'bumped'
    	content = artifactManager.download(user, artifact, null);
    	// The rejected change is not published, so the download still returns the approved
    	// content, initial length + 6 and not + 8.
    	assertEquals(initialContent.length + 6, content.length);
    }
    
    /**
     * Tests which users may approve a pending step.
     */
    public void testApproverSecurity() {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// Reassigned before every approval attempt, because both changes and approvals can move
    	// the pending step.
    	ArtifactApprovalHistoryEntryDto pendingStep = null;
    	
		// The first change starts the workflow on the document, so a pending step exists
		// afterwards.
		makeChangeOnArtifact(model.user1, model.documentWithWorkflow);
		
        // user1 can not approve step 'A' yet, no approver is assigned
		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
    	assertFalse(approveArtifact(model.user1, model.documentWithWorkflow, pendingStep.getStep()));
    	
    	// user2 can NOT approve step 'A' either
    	assertFalse(approveArtifact(model.user2, model.documentWithWorkflow, pendingStep.getStep()));
    	
    	// assign user1 as approver of the pending step
		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
		// The step DTO is changed and saved through the builder, so the approver takes effect for
		// later approvals of that step.
		model.assignUserToApprovalStep(model.user1, pendingStep.getStep(), model.user1);
		
		// A new revision is created before approving, and the pending step is looked up again
		// afterwards.
		makeChangeOnArtifact(model.user1, model.documentWithWorkflow);

		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
    	assertTrue(approveArtifact(model.user1, model.documentWithWorkflow, pendingStep.getStep()));
    	
		makeChangeOnArtifact(model.user1, model.documentWithWorkflow);
		
        // user2 can not approve, he is not an approver
		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
    	// Only user1 is a direct approver here, so user2 is refused.
    	assertFalse(approveArtifact(model.user2, model.documentWithWorkflow, pendingStep.getStep()));
		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
		// Adds roleB, whose only member is user2, as an approver on the step now pending.
		model.assignRoleToApprovalStep(model.user1, pendingStep.getStep(), model.roleB);
		
		makeChangeOnArtifact(model.user1, model.documentWithWorkflow);

		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
    	// user1 is still expected to approve successfully after the role assignment.
    	assertTrue(approveArtifact(model.user1, model.documentWithWorkflow, pendingStep.getStep()));
    	
        // user2 can approve through role B
		makeChangeOnArtifact(model.user1, model.documentWithWorkflow);
		
		pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(model.user1, model.documentWithWorkflow);
    	// user2 has no direct assignment; approval succeeds only through membership in roleB.
    	assertTrue(approveArtifact(model.user2, model.documentWithWorkflow, pendingStep.getStep()));
    }
    
    /**
     * Tests finding all pending approvals in ALL projects.
     */
    public void testFindPendingApprovalsInMultipleProjects() {
    	
    	// TODO create artifacts in multiple projects, assign workflows
    	// then check if different users have pending approvals in 
    	// multiple projects
    }
    
    /**
     * TODO test inactive
     * TODO test with get all
     * 
     * Tests finding all pending approvals in one project.
     */
    public void testFindPendingApprovalsInOneProject() {
    	// Two builders create two separate projects, each with its own workflow, but both use the
    	// same two users from onSetUp.
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// another project
    	ArtifactApprovalModelBuilder modelWithProject2 = new ArtifactApprovalModelBuilder();
    	modelWithProject2.build();
    	
    	// Pending entries are checked only against these two workflows, so entries that belong to
    	// other workflows in the database do not fail the assertions.
    	ArtifactApprovalWorkflowDto[] workflows = {model.theWorkflow, modelWithProject2.theWorkflow};
    	
    	// check initial states
    	assertNoPendingApprovals(model.user1, null, workflows);

    	// check initial states
    	assertNoPendingApprovals(model.user1, null, workflows);
    	
    	// first project
    	assertNoPendingApprovals(model.user1, model.theProject, workflows);
    	assertNoPendingApprovals(model.user2, model.theProject, workflows);
    	
    	// and second project
    	assertNoPendingApprovals(model.user1, modelWithProject2.theProject, workflows);
    	assertNoPendingApprovals(model.user2, modelWithProject2.theProject, workflows);
    	
    	// assign user and role to steps A, B
    	model.assignUserToApprovalStep(model.user1, model.getStep("A"), model.user1);
    	model.assignRoleToApprovalStep(model.user1, model.getStep("B"), model.roleB);
    	
    	// make a change on wiki page -> enters step A
        makeChangeOnArtifact(model.user1, model.wikiPageWithWorkflow);
        
        // this is pending on step A
        ArtifactApprovalStepDto currentStep = model.getStep("A");
        // Confirms the first change put the wiki page on step A before the queries below.
        assertArtifactInPendingStep(model.user1, model.wikiPageWithWorkflow, currentStep);
        
        List<ArtifactApprovalHistoryEntryDto> pendingApprovals;
        
        // user1 has a pending approval on step A
    	pendingApprovals = artifactApprovalManager.findPendingApprovals(model.user1, model.user1, model.theProject.getId(), null, ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
        
    	assertContainsPendingApproval("user1 has pending approval on step 'A'", pendingApprovals, model.wikiPageWithWorkflow, currentStep);
    	
    	// but user2 does not
    	pendingApprovals = artifactApprovalManager.findPendingApprovals(model.user1, model.user2, model.theProject.getId(), null, ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
    	// Same query for user2, who has neither a direct nor a role assignment on step A.
    	assertNoPendingApproval("user2 has no pending approval on step 'A'", pendingApprovals, model.wikiPageWithWorkflow, currentStep);

    	// approve step A, it moves to B
    	approveArtifact(model.user1, model.wikiPageWithWorkflow, currentStep);
    	
    	// steps B
    	currentStep = model.getStep("B");
        assertArtifactInPendingStep(model.user1, model.wikiPageWithWorkflow, currentStep);
        
        // user1 has no more pending approvals
    	pendingApprovals = artifactApprovalManager.findPendingApprovals(model.user1, model.user1, model.theProject.getId(), null, ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
    	// user1 is in roleA only, so step B, assigned to roleB, is not pending for user1.
    	assertNoPendingApproval("user1 has pending approval on step 'B'", pendingApprovals, model.wikiPageWithWorkflow, currentStep);

    	// but user2 does, because his role is approver on step B
    	pendingApprovals = artifactApprovalManager.findPendingApprovals(model.user2, model.user2, model.theProject.getId(), null, ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
    	assertContainsPendingApproval(
    			"But user2 has pending approval on step 'B', because his role is approver",
    			pendingApprovals, model.wikiPageWithWorkflow, currentStep);
    }
    
    /**
     * TODO it works but impl is suboptimal, need to be simplified
     * @param pendingApprovals
     * @param artifact
     * @param step
     * @return
     */
    private boolean findPendingApprovals(List<ArtifactApprovalHistoryEntryDto> pendingApprovals, ArtifactDto artifact, ArtifactApprovalStepDto step) {
    	// A linear scan for an entry whose artifact and step both match by IdentifiableDto.equals;
    	// a null list counts as no match.
    	if (pendingApprovals != null) {
	    	for (ArtifactApprovalHistoryEntryDto entry : pendingApprovals) {
	    		if (IdentifiableDto.equals(entry.getArtifact(), artifact) && IdentifiableDto.equals(entry.getStep(), step)) {
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    
    /**
     * TODO it works but impl is suboptimal, need to be simplified
     * @param user
     * @param project
     * @param workflows
     */
    private void assertNoPendingApprovals(UserDto user, ProjectDto project, ArtifactApprovalWorkflowDto[] workflows) {
    	// A null project passes a null project id. The same user makes the request and is queried.
    	List<ArtifactApprovalHistoryEntryDto> pendingApprovals = artifactApprovalManager.findPendingApprovals(user, user, project == null ? null : project.getId(), null, ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST);
		// An empty result passes trivially. Otherwise no entry may belong to any given workflow,
		// while entries from unrelated workflows are ignored.
		for (ArtifactApprovalHistoryEntryDto entry : pendingApprovals) {
			for (ArtifactApprovalWorkflowDto workflow : workflows) {
				assertFalse("Should not find a pending approval for this workflow", IdentifiableDto.equals(workflow, entry.getStep().getApprovalWorkflow()));
			}
		}
    }
    

    
    private void assertNoPendingApproval(String msg, List<ArtifactApprovalHistoryEntryDto> pendingApprovals, ArtifactDto artifact, ArtifactApprovalStepDto step) {
    	// Negative form of findPendingApprovals for one artifact and step pair; other entries in
    	// the list do not matter.
    	assertFalse(msg, findPendingApprovals(pendingApprovals, artifact, step));
    }
    
    private void assertContainsPendingApproval(String msg, List<ArtifactApprovalHistoryEntryDto> pendingApprovals, ArtifactDto artifact, ArtifactApprovalStepDto step) {
    	// Positive form: at least one entry must match both the artifact and the step.
    	assertTrue(msg, findPendingApprovals(pendingApprovals, artifact, step));
    }
    
    /**
     * Asserts the given artifact is in the expected pending step currently.
     * If the expected step is null, then it must not be pending on any step.
     */
    private ArtifactApprovalHistoryEntryDto assertArtifactInPendingStep(UserDto user, ArtifactDto artifact, ArtifactApprovalStepDto expectedStep) {
        // Asks the manager for the artifact's current pending entry. A null expected step means no
        // entry may exist.
        ArtifactApprovalHistoryEntryDto pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(user, artifact);
        if (expectedStep == null) {
        	assertNull(pendingStep);
        } else {
        	assertNotNull("approval workflow must have been started after the artifact changed", pendingStep);
        	// Compares the expected step DTO with the step of the returned entry using the DTO's
        	// equals.
        	assertEquals("The initial step must be the pending", expectedStep, pendingStep.getStep());
        }
        // Returns the entry so callers can reuse its step without another lookup.
        return pendingStep;
    }
    
    private String[] makeChangeOnArtifact(ArtifactDto artifact) {
    	// Uses the artifact's owner as the acting user; in the builder this is user1, who created
    	// every artifact.
    	return makeChangeOnArtifact(artifactManager, artifact.getOwner(), artifact);
    }
    
    private String[] makeChangeOnArtifact(UserDto user, ArtifactDto artifact) {
    	// Delegates to the static variant using this test's artifactManager.
    	return makeChangeOnArtifact(artifactManager, user, artifact);
    }
    
    /**
     * Returns the content of the artifact before and after the change.
     * @param artifactManager
     * @param user
     * @param artifact
     * @return
     */
    public static String[] makeChangeOnArtifact(ArtifactManager artifactManager, UserDto user, ArtifactDto artifact) {
    	try {
			// Reads the content at the revision recorded on the DTO, not the published one. While
			// approvals are pending the three-argument download returns older published content,
			// so this lets successive changes stack.
			byte[] oldContent = artifactManager.download(user, artifact, artifact.getAdditionalInfo().getRevision(), null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(oldContent);
			// Appends a space and X, two bytes, which is why the tests expect lengths to grow by 2
			// per change.
			out.write(" X".getBytes());
			out.flush();
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			
			// The new content goes into the update as an ActionData stream from the mock factory.
			ActionData actionData = MockObjectFactory.createActionData(in);
			artifactManager.update(user, artifact, actionData);
			// Index 0 is the content before the change and index 1 the content after, both decoded
			// with the platform default charset as they were encoded.
			return new String[]{new String(oldContent), new String(out.toByteArray())};
		} catch (Exception ex) {
			// Any checked or runtime failure is rethrown unchecked, so test methods need not
			// declare the update's exceptions.
			throw new CodebeamerRuntimeException(ex);
		}
    }
    
	public boolean approveArtifact(UserDto user, ArtifactDto artifact, ArtifactApprovalStepDto step) {
		// The revision sent is whatever the given DTO holds now, so the caller's instance must
		// show the revision being approved.
		String revision = artifact.getAdditionalInfo().getRevision();
		try {
			// Returns the manager's own verdict; the final true argument marks this call as an
			// approval.
			return artifactApprovalManager.approveArtifactRevision(
					MockObjectFactory.createHttpServletRequest(),
					user,
					artifact.getId(),
					step.getId(),
					revision, "very good, approving this step:" + Math.random(),
					true);
		} catch (ChangeVetoedException ex) {
			// A vetoed change counts as a failed approval, so security tests can assert false.
			return false;
		}
	}
    
    public boolean rejectArtifact(UserDto user, ArtifactDto artifact, ArtifactApprovalStepDto step) {
		String revision = artifact.getAdditionalInfo().getRevision();
		try {
			// Same call as approveArtifact with false as the last argument, which records a
			// rejection of the step for the given revision.
			return artifactApprovalManager.approveArtifactRevision(
					MockObjectFactory.createHttpServletRequest(),
					user,
					artifact.getId(),
					step.getId(),
					revision, "sorry, rejecting:" + Math.random(),
					false);
		} catch (ChangeVetoedException ex) {
			// As in approveArtifact, a veto counts as failure.
			return false;
		}
    }
    
    /**
     * Drives one artifact through its workflow, approving or rejecting each pending step as
     * shouldApprove decides. Tests subclass it anonymously to randomize decisions and to assert
     * state in afterStepTaken.
     */
    private class WorkflowAnimator {
    	private UserDto user;
    	private ArtifactDto artifact;
    	
    	public WorkflowAnimator(UserDto user, ArtifactDto artifact) {
    		this.user = user;
    		this.artifact = artifact;
    	}
    	
    	public void animate() {
    		// Resets the artifact's approval state first and then saves the artifact through the
    		// DAO, so the walk starts from the reset state.
    		artifactApprovalManager.resetApprovalStateByArtifact(user, artifact);
    		artifactDao.update(artifact);
    		
    		ArtifactApprovalHistoryEntryDto pendingStep;
    		
    		boolean finished = false;
    		// Runs until a rejection, a final-step action, or no pending step. afterStepTaken is
    		// called for every step taken, including the last.
    		while (!finished) {
    			pendingStep = artifactApprovalManager.findPendingApprovalStepByArtifact(user, artifact);
    			
    			// no more pending step; the workflow has finished
    			if (pendingStep == null) {
    				// If nothing is pending, for instance right after the reset, the method
    				// returns at once and afterStepTaken is never called.
    				return;
    			}
    			
    			// The decision is stored so the same value reaches afterStepTaken.
    			final boolean shouldApprove = shouldApprove(pendingStep);
    			if (shouldApprove) {
    				// The result of the approval is not checked; the next pass fetches whatever is
    				// pending then.
    				approveArtifact(user, artifact, pendingStep.getStep());
    			} else {
    				rejectArtifact(user, artifact, pendingStep.getStep());
    				// A rejection ends the walk even when it happens on a non-final step.
    				finished = true;
    			}
    			// Checked after either action, so acting on the final step always ends the loop.
    			if (pendingStep.getStep().isFinalStep()) {
    				// finished!
    				finished = true;
    			}
    			
    			afterStepTaken(pendingStep, shouldApprove);
    		}
    	}
    	
    	/**
    	 * Default policy approves every step; the tests override it with random choices.
    	 */
    	public boolean shouldApprove(ArtifactApprovalHistoryEntryDto pendingStep) {
    		return true;
    	}
    	
    	/**
    	 * Empty hook, called after each approve or reject with the decision made; subclasses add
    	 * assertions here.
    	 */
    	protected void afterStepTaken(ArtifactApprovalHistoryEntryDto pendingStep, boolean approved) {
    	}
    }
	
    /**
     * Builds one self-contained approval fixture per call to build: project, roles, workflow steps
     * and four artifacts. Fields are filled by build, so nothing but user1 and user2 is usable
     * before it runs.
     */
    private class ArtifactApprovalModelBuilder {
    	ProjectDto theProject;
    	RoleDto roleA;
    	RoleDto roleB;
    	/**
    	 * Maps step name to the persisted step DTO. Tests look up steps by name through getStep
    	 * and change them in place when assigning approvers.
    	 */
    	Map<String, ArtifactApprovalStepDto> _workflowInProject1Steps;
    	private ArtifactApprovalWorkflowDto theWorkflow;
    	ArtifactDto wikiPageWithoutWorkflow;
    	ArtifactDto wikiPageWithWorkflow;
    	ArtifactDto documentWithoutWorkflow;
    	ArtifactDto documentWithWorkflow;
    	/**
    	 * Field initializers copy the outer test's users when the builder is constructed, so it
    	 * must be constructed after onSetUp.
    	 */
    	UserDto user1 = ArtifactApprovalManagerTests.this.testUser1;
    	UserDto user2 = ArtifactApprovalManagerTests.this.testUser2;
    	/**
    	 * Owner of the project, found in build; some tests use it to assign approvers and to query
    	 * or delete the workflow.
    	 */
    	private UserDto adminUser;
    	
    	public ArtifactApprovalStepDto getStep(final String stepName) {
    		final ArtifactApprovalStepDto step = _workflowInProject1Steps.get(stepName);
			if (step != null) {
				return step;
			} else {
				// Assert.fail throws, so an unknown step name ends the test; the null return is
				// only reached if it does not.
				Assert.fail("Step not found:" + stepName);
			}
			return null;
		}
		
    	public void build() {
    		// No closure: steps are created as the test factory makes them.
    		build(null);
    	}
    	
    	/**
    	 * Creates an artifact approval state.
    	 */
    	public void build(Closure workflowStepCreator) {
    		// Default step names A, B and C, which become ordinals 0, 1 and 2 in createWorkflow.
    		build(new String[] {"A", "B", "C"}, workflowStepCreator);
    	}
    	
    	/**
    	 * Creates an artifact approval state.
    	 */
    	public void build(final String[] stepNameOrdinals, Closure workflowStepCreator) {
    		try {
	    		// ---- new approval model
    			adminUser = findPopulatedUser();
	    		
	    		// project + permission set for roles
	    		theProject = securityBuilder.createProject(adminUser);
	    		// The same permission set is given to both roles, so the roles differ only in
	    		// their members: user1 in roleA and user2 in roleB.
	    		List<PermissionDto> permissions = Acl.findPermissions(Arrays.asList(   
	    				"document_add", 			// in new own project
	    				"document_add_global", 		// in new __global__ project
	    				"wiki_edit_own_page", 
	    				"project_admin", 
	    				"document_edit",
	    				"document_view",
	    				"wiki_space_view"
	    				));
	    		roleA = securityBuilder.createRole(theProject, permissions);
	    		roleB = securityBuilder.createRole(theProject, permissions);
	    		
	    		securityBuilder.assignUserToRole(theProject, roleA, user1);
	    		securityBuilder.assignUserToRole(theProject, roleB, user2);
	    		
	    		// create the artifact approval model
	    		// one workflow in the project with steps
	        	_workflowInProject1Steps = createWorkflow(user1, theProject, stepNameOrdinals, workflowStepCreator);
	        	// Every step shares the one workflow, so any map value gives it. An empty name
	        	// array would make next() throw NoSuchElementException, which the catch below
	        	// wraps.
	        	theWorkflow = _workflowInProject1Steps.values().iterator().next().getApprovalWorkflow();
	        	
	    		// two wikis and two documents in the project
	        	wikiPageWithoutWorkflow = createWikiPage(user1, theProject, "wikiPage0/" + Math.random());
	    		wikiPageWithWorkflow = createWikiPage(user1, theProject, "wikiPage1/" + Math.random());
	    		// Replaced by the reloaded copy returned by applyWorkflowToArtifact, which carries
	    		// the applied-workflow state.
	    		wikiPageWithWorkflow = applyWorkflowToArtifact(user1, wikiPageWithWorkflow, theWorkflow);
	    		
	    		documentWithoutWorkflow = createDocument(user1, theProject, "document0/" + Math.random());
	    		documentWithWorkflow = createDocument(user1, theProject, "document1/" + Math.random());
	    		documentWithWorkflow = applyWorkflowToArtifact(user1, documentWithWorkflow, theWorkflow);
	    		
    		} catch (Exception ex) {
    			// Any failure during setup, including checked exceptions from creation, surfaces
    			// as an unchecked error naming the builder.
    			throw new RuntimeException("Failed to build approval model", ex);
    		}
    	}
    	
        private Map<String, ArtifactApprovalStepDto> createWorkflow(UserDto adminUser, ProjectDto theProject, String[] stepNameOrdinals, Closure workflowStepCreator) {
    		{
    			ArtifactApprovalWorkflowDto wf = TestObjectFactory.createArtifactApprovalWorkflow();
    			wf.setProject(theProject);
    			artifactApprovalManager.createArtifactApprovalWorkflow(adminUser, wf);
    			garbage.add(wf);
    			
        		Map<String, ArtifactApprovalStepDto> stepMap = new HashMap<String, ArtifactApprovalStepDto>();
        		for (int i = 0; i < stepNameOrdinals.length; i++) {
        			final String stepName = stepNameOrdinals[i];
        			ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
        			step.setApprovalWorkflow(wf);
        			step.setName(stepName);
        			// The ordinal follows the array position, so the order of names sets the step
        			// order.
        			step.setOrdinal(new Integer(i));
        			if (workflowStepCreator != null) {
        				// An optional closure can adjust each step before it is persisted, for
        				// example to set extra step properties.
        				workflowStepCreator.execute(step);
        			}
        			artifactApprovalManager.createArtifactApprovalStep(adminUser, step);
        			garbage.add(step);
        			// A duplicate name would persist both steps but keep only the later one in the
        			// map.
        			stepMap.put(stepName, step);
        		}
        		return stepMap;
    		}
    	}
        
        private WikiPageDto createWikiPage(UserDto owner, ProjectDto project, String name) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, IllegalArgumentException, ChangeVetoedException {
    		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
    		
            // if a name is provided, it is filled and better to use it
            setupArtifactBeforeCreate(wikiPage, project, name);
    		
    		// The wiki page starts with content "test wiki page" (14 bytes), so the first change
    		// brings it to 16.
    		wikiPageManager.create(owner, wikiPage, MockObjectFactory.createActionData(new ByteArrayInputStream("test wiki page".getBytes())));
    		garbage.add(wikiPage);
    		
    		// Reloaded so the returned instance carries the additional info, which the assertion
    		// requires and the tests read.
    		wikiPage = wikiPageManager.findById(owner, wikiPage.getId());
    		Assert.assertNotNull(wikiPage.getAdditionalInfo());
    		return wikiPage;
        }
        
        private ArtifactDto createDocument(UserDto owner, ProjectDto project, String name) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        	ArtifactDto doc = TestObjectFactory.createArtifact();

            setupArtifactBeforeCreate(doc, project, name);
    		
    		// Documents start with content "test document" (13 bytes).
    		artifactManager.create(owner, doc, MockObjectFactory.createActionData(new ByteArrayInputStream("test document".getBytes())));
    		garbage.add(doc);
    		
    		// Reload for the same reason as the wiki page: the tests read revision data from
    		// getAdditionalInfo.
    		doc = artifactManager.findById(owner, doc.getId());
    		Assert.assertNotNull(doc.getAdditionalInfo());
    		return doc;
        }
        
        private void setupArtifactBeforeCreate(ArtifactDto artifact, ProjectDto project, String name) {
        	artifact.setProject(project);
            // A null name keeps whatever name the test factory assigned.
            if (name != null) {
	            artifact.setName(name);
            }
        }
        
    	private ArtifactDto applyWorkflowToArtifact(UserDto owner, ArtifactDto artifact, ArtifactApprovalWorkflowDto workflow) {
    		// Attaches the workflow by ids, then reloads so the returned instance reflects it;
    		// callers must use the returned instance.
    		artifactApprovalManager.setArtifactApproval(owner, artifact.getId(), workflow.getId());
            artifact = artifactManager.findById(owner, artifact.getId());
    		Assert.assertTrue("Artifact approval must be assigned!", artifact.getAdditionalInfo().isApprovalWorkflowApplied());
    		return artifact;
    	}
    	
    	/**
    	 * Assigns the same approver to each named step in turn; an unknown name fails through
    	 * getStep.
    	 */
    	private void assignUserToApprovalSteps(UserDto user, String[] steps, UserDto assigneeUser) {
    		for (String stepName : steps) {
    			ArtifactApprovalStepDto step = getStep(stepName);
        		assignUserToApprovalStep(user, step, assigneeUser);
        	}
    	}
    	
    	private void assignUserToApprovalStep(UserDto user, ArtifactApprovalStepDto step, UserDto assigneeUser) {
    		// Changes the step object held in the step map and then saves it, so later getStep
    		// calls and approvals see the new approver.
    		step.addApprover(assigneeUser);
        	artifactApprovalManager.updateArtifactApprovalStep(user, step);
    	}
    	
    	private void assignRoleToApprovalStep(UserDto user, ArtifactApprovalStepDto step, RoleDto assigneeRole) {
    		// Same pattern as the user variant, with a role as approver so all members of the role
    		// can approve.
    		step.addApprover(assigneeRole);
        	artifactApprovalManager.updateArtifactApprovalStep(user, step);
    	}
    }
	
    public void testIsApprovalWorkflowInUse() {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// user1 can approve every step, so the animator's approvals are not refused for lack of an
    	// approver.
    	model.assignUserToApprovalSteps(model.user1, new String[] {"A", "B", "C"}, model.user1);
    	
    	assertEquals("Initially the workflow is not in use", false, artifactApprovalManager.isApprovalWorkflowInUse(model.user1, model.theWorkflow.getId()));
    	
    	// The wiki page with the workflow is walked with random decisions, checking after each
    	// step whether the workflow counts as in use.
    	WorkflowAnimator animator = new WorkflowAnimator(model.user1, model.wikiPageWithWorkflow) {
    		@Override
    		protected void afterStepTaken(ArtifactApprovalHistoryEntryDto pendingStep, boolean approved) {
    			// Expected in use after any non-final step, whether it was approved or rejected;
    			// false only after acting on the final step.
    			boolean expected = !pendingStep.getStep().isFinalStep();
    			Integer workflowId = pendingStep.getStep().getApprovalWorkflow().getId();
    			Assert.assertEquals("After approvals: the workflow is in use if not a final step", expected, artifactApprovalManager.isApprovalWorkflowInUse(model.user1, workflowId));
    		}
        	@Override
        	public boolean shouldApprove(ArtifactApprovalHistoryEntryDto pendingStep) {
        		// About 90 percent approvals, so a run usually reaches the final step but may end
        		// early on a rejection; paths differ between runs.
        		return Math.random() < 0.9;
        	}
		};
		animator.animate();
    }
	
    public void testRestartWorkflowOnActiveArtifactsInApproval() {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	model.assignUserToApprovalSteps(model.user1, new String[] {"A", "B", "C"}, model.user1);
    	
    	ArtifactDto artifact = model.wikiPageWithWorkflow;
		// Changed as its owner, user1, to start the workflow on step A.
		makeChangeOnArtifact(artifact);
    	
    	ArtifactApprovalWorkflowDto workflow = model.theWorkflow;
    	
    	// Approving A makes the artifact active, as the lifecycle test also expects after the
    	// first step.
    	assertTrue(approveArtifact(model.user1, artifact, model.getStep("A")));
    	
    	List<ArtifactDto> activeArtifacts = artifactApprovalManager.findArtifactsByActiveApprovalWorkflows(
    			testUser1, Arrays.asList(workflow.getId()), null);
    	assertTrue(activeArtifacts.contains(artifact));
    	
    	// The restart is expected to leave the artifact no longer active in the workflow.
    	artifactApprovalManager.restartWorkflowOnActiveArtifactsInApproval(model.user1, workflow);
    	
    	activeArtifacts = artifactApprovalManager.findArtifactsByActiveApprovalWorkflows(
    			testUser1, Arrays.asList(workflow.getId()), null);
    	assertFalse("The artifact is not active after restart", activeArtifacts.contains(artifact));
    }
    
    public void _testFindMyArtifactsInApproval() {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
		model.assignUserToApprovalSteps(model.user1, new String[] {"A", "B", "C"}, model.user1);
    	
    	// Before any change the wiki page has nothing pending, so it must not be listed.
    	Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> myArtifactsInApproval = artifactApprovalManager.findMyArtifactsInApproval(model.user1, model.theProject.getId(), null, null);
    	assertEquals("Initially the wikiPage is not modified, so should not be returned", false, myArtifactsInApproval.containsKey(model.wikiPageWithWorkflow));
    	
    	makeChangeOnArtifact(model.user1, model.wikiPageWithWorkflow);
    	
    	myArtifactsInApproval = artifactApprovalManager.findMyArtifactsInApproval(model.user1, model.theProject.getId(), null, null);
    	// The change starts the workflow on step A, which should list the page.
    	assertEquals("WikiPage is modified, it is in initial step, so should be returned", true, myArtifactsInApproval.containsKey(model.wikiPageWithWorkflow));
    	
    	WorkflowAnimator animator = new WorkflowAnimator(model.user1, model.wikiPageWithWorkflow) {
    		@Override
    		protected void afterStepTaken(ArtifactApprovalHistoryEntryDto pendingStep, boolean approved) {
    			boolean expected = !pendingStep.getStep().isFinalStep();
    			// Listed only when the step just taken was approved and not final: a rejection or
    			// a final approval both remove it.
    			expected &= approved;
    			
    			Map<ArtifactDto, ArtifactApprovalHistoryEntryDto> _myArtifactsInApproval = artifactApprovalManager.findMyArtifactsInApproval(model.user1, model.theProject.getId(), null, null);
    			boolean listed = _myArtifactsInApproval.containsKey(model.wikiPageWithWorkflow);
    			Assert.assertEquals("If the wiki-page is not rejected, then it should be found: finalStep=" + pendingStep.getStep().isFinalStep() + ", approved=" + approved, expected, listed);
    		}
    		
        	@Override
        	public boolean shouldApprove(ArtifactApprovalHistoryEntryDto pendingStep) {
        		// About 70 percent approvals, so rejections and early ends are frequent.
        		return Math.random() < 0.7;
        	}
		};
		animator.animate();
    }

    /**
     * Tests that after deleting an approval workflow, the artifacts with
     * pending changes on them are made visible.
     * 
     * This means the following:
     * <ul>
     *   <li>version history changes are cleared so artifacts will be visible</li>
     *   <li>the content of a rejected artifact is restored to its previous version</li>
     * </ul>
     * 
     * @throws DocumentSccException
     */
    public void testDeletingAWorkflowResetsPendingArtifacts() throws DocumentSccException {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// assign user1 as approver to A,B only
    	model.assignUserToApprovalStep(model.adminUser, model.getStep("A"), model.user1);
    	model.assignUserToApprovalStep(model.adminUser, model.getStep("B"), model.user1);
    	
    	// make a change on wiki and document
    	String[] changesOnWiki = makeChangeOnArtifact(model.wikiPageWithWorkflow);
    	String[] changesOnDocument = makeChangeOnArtifact(model.documentWithWorkflow);
    	
    	assertTrue(approveArtifact(model.user1, model.wikiPageWithWorkflow, model.getStep("A")));
    	
    	assertTrue(approveArtifact(model.user1, model.documentWithWorkflow, model.getStep("A")));
    	
    	// step B
    	assertTrue(approveArtifact(model.user1, model.wikiPageWithWorkflow, model.getStep("B")));
    	
    	// reject the document, this will restore previous version
    	assertTrue(rejectArtifact(model.user1, model.documentWithWorkflow, model.getStep("B")));
    	
    	// Reloaded from the DAO so the revision values read below come from stored state after the
    	// approvals and rejection.
    	model.wikiPageWithWorkflow = artifactDao.findById(model.wikiPageWithWorkflow.getId());
    	model.documentWithWorkflow = artifactDao.findById(model.documentWithWorkflow.getId());
    	
    	// get the latest revision no
    	final String documentWithWorkflowRevision = model.documentWithWorkflow.getAdditionalInfo().getRevision();
    	logger.info("Rejected document's revision: " + model.documentWithWorkflow.getAdditionalInfo().getRevision());
    	
    	// Deleting the workflow is expected to succeed and to clear approval state from both
    	// artifacts.
    	assertTrue(artifactApprovalManager.deleteArtifactApprovalWorkflow(model.adminUser, model.theWorkflow.getId()));
    	
    	// The wiki page keeps its revision and now shows its pending change, changesOnWiki[1].
    	ArtifactDto reloaded = assertNotInWorkflow(model.wikiPageWithWorkflow, model.wikiPageWithWorkflow.getAdditionalInfo().getRevision());
		byte[] content = artifactManager.download(model.user1, reloaded, null);
		assertEquals("The content of the artifact with pending changes in workflow must be visible after the workflow is deleted", 
				changesOnWiki[1],
				new String(content));
		
		// For example, if the rejected document was at revision "3", the restore is expected to
		// leave it at "4".
		final int nextRevision = Integer.parseInt(documentWithWorkflowRevision) + 1;
    	reloaded = assertNotInWorkflow(model.documentWithWorkflow, Integer.toString(nextRevision));
		content = artifactManager.download(model.user1, reloaded, null);
		// After the restore the document's content matches what it held before the change,
		// changesOnDocument[0].
		assertEquals("The content of the document which was rejected must be restored back after the workflow is deleted", 
				changesOnDocument[0],
				new String(content));
    }
    
	private ArtifactDto assertNotInWorkflow(ArtifactDto art, String expectedRevision) {
		// Reads straight from the DAO so the check sees stored state, not a cached DTO.
		ArtifactDto reloaded = artifactDao.findById(art.getId());
		assertNotNull(reloaded);
    	assertNull(reloaded.getAdditionalInfo().getApprovalWorkflow());
    	assertFalse(reloaded.getAdditionalInfo().hasRevisionPendingApprovals());
    	// With no workflow there is no separate published revision, so the latest revision is the
    	// visible one.
    	assertNull(reloaded.getAdditionalInfo().getPublishedRevision());
    	assertEquals(expectedRevision, reloaded.getAdditionalInfo().getRevision());
		return reloaded;
	}
    
    public void testFindArtifactApprovalState() {
    	ArtifactApprovalModelBuilder model = new ArtifactApprovalModelBuilder();
    	model.build();
    	
    	// assign user1 as approver to A,B only
    	model.assignUserToApprovalStep(model.adminUser, model.getStep("A"), model.user1);
    	model.assignUserToApprovalStep(model.adminUser, model.getStep("B"), model.user1);
    	
    	// States are queried by adminUser. An artifact with no workflow is NOT_IN_WORKFLOW; one
    	// with a workflow but no change yet is INACTIVE_IN_WORKFLOW.
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.NOT_IN_WORKFLOW, model.wikiPageWithoutWorkflow);
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.INACTIVE_IN_WORKFLOW, model.wikiPageWithWorkflow);
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.INACTIVE_IN_WORKFLOW, model.documentWithWorkflow);

    	makeChangeOnArtifact(model.wikiPageWithWorkflow);
    	makeChangeOnArtifact(model.documentWithWorkflow);
    	
    	// A change starts the workflow, making both artifacts ACTIVE_IN_WORKFLOW.
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.ACTIVE_IN_WORKFLOW, model.wikiPageWithWorkflow);
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.ACTIVE_IN_WORKFLOW, model.documentWithWorkflow);
    	
    	assertTrue(approveArtifact(model.user1, model.wikiPageWithWorkflow, model.getStep("A")));
    	assertTrue(rejectArtifact(model.user1, model.documentWithWorkflow, model.getStep("A")));

    	// Approving A moves the wiki page to B and keeps it active, while rejecting A puts the
    	// document into REJECTED_IN_WORKFLOW.
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.ACTIVE_IN_WORKFLOW, model.wikiPageWithWorkflow);
    	assertApprovalState(model, ArtifactApprovalManager.ArtifactApprovalState.REJECTED_IN_WORKFLOW, model.documentWithWorkflow);
    }
    
    private void assertApprovalState(ArtifactApprovalModelBuilder model, ArtifactApprovalManager.ArtifactApprovalState expectedState, ArtifactDto artifact) {
    	// Queries as the project owner, adminUser, whatever user acted on the artifact.
    	assertEquals(expectedState, artifactApprovalManager.findArtifactApprovalState(model.adminUser, artifact));
    }
}
