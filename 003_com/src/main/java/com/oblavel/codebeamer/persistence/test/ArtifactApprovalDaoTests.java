package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApproverDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArtifactApprovalDaoTests extends AbstractProjectPersistenceTests {

	private static final Logger logger = Logger.getLogger(ArtifactApprovalDaoTests.class);

    public void testApprovalCrud() {
        ProjectDto project = getProject();
        UserDto user = getProjectAdmin();
        ArtifactApprovalWorkflowDto approvalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
        approvalWorkflow.setProject(project);
        approvalWorkflow.setCreatedBy(user);
        artifactApprovalDao.createArtifactApprovalWorfklow(approvalWorkflow);
        assertArtifactApproval(approvalWorkflow);
        ArtifactApprovalWorkflowDto approvalWorkflow2 = artifactApprovalDao.findApprovalWorkflowById(user, approvalWorkflow.getId());
        assertBeanEquals(approvalWorkflow, approvalWorkflow2);

        approvalWorkflow.setName(approvalWorkflow.getName() + " (updated)");
        artifactApprovalDao.updateArtifactApprovalWorkflow(approvalWorkflow);
        ArtifactApprovalWorkflowDto approvalWorkflow3 = artifactApprovalDao.findApprovalWorkflowById(user, approvalWorkflow.getId());
        assertBeanEquals(approvalWorkflow, approvalWorkflow3);

        artifactApprovalDao.deleteArtifactApprovalWorkflow(approvalWorkflow.getId());
        assertNull(artifactApprovalDao.findApprovalWorkflowById(user, approvalWorkflow.getId()));

    }

    public void testApprovalFindByProject() {
        UserDto user = getProjectAdmin();
        ProjectDto firstProject = getProject();
        // A separate project, so the workflows can be checked per project
        createProjectAndSetupAcl();
        ProjectDto otherProject = getProject();

        ArtifactApprovalWorkflowDto appwfInProject = createAppWorkflowInProject(firstProject);
        ArtifactApprovalWorkflowDto appwfinOtherProject = createAppWorkflowInProject(otherProject);
        List<ArtifactApprovalWorkflowDto> appwfs;

        appwfs = artifactApprovalDao.findAllApprovalWorkflows(user, firstProject.getId());
        assertEquals(true, appwfs.contains(appwfInProject));
        assertEquals(false, appwfs.contains(appwfinOtherProject));

        appwfs = artifactApprovalDao.findAllApprovalWorkflows(user, otherProject.getId());
        assertEquals(false, appwfs.contains(appwfInProject));
        assertEquals(true, appwfs.contains(appwfinOtherProject));

        // A null project id finds workflows in all projects.
        appwfs = artifactApprovalDao.findAllApprovalWorkflows(user, null);
        assertEquals(true, appwfs.contains(appwfInProject));
        assertEquals(true, appwfs.contains(appwfinOtherProject));
    }

    /** Generates a random approval workflow in a project */
    private ArtifactApprovalWorkflowDto createAppWorkflowInProject(ProjectDto proj) {
        ArtifactApprovalWorkflowDto appwf = TestObjectFactory.createArtifactApprovalWorkflow();
        appwf.setProject(proj);
        appwf.setCreatedBy(proj.getCreatedBy());
        artifactApprovalDao.createArtifactApprovalWorfklow(appwf);
        garbage.add(appwf);
        return appwf;
    }

    public void testApprovalStepCrud() {
        UserDto user = getProjectAdmin();
        ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
        step.setFinalStep(true);
        prepareDummyApproval(step.getApprovalWorkflow());
        artifactApprovalDao.createArtifactApprovalStep(step);
        assertNotNull(step.getId());
        assertTrue(step.getId() > 0);

        ArtifactApprovalStepDto step2 = artifactApprovalDao.findApprovalStepById(user, step.getId());
        // The approvers field is left out of the comparison; the step has none set before it is
        // saved.
        assertBeanEquals(step, step2, "approvers");

        step.setName("Finalize");
        // Shifting the ordinal by 200 gives a value the update must store and a reload must
        // return.
        step.setOrdinal(new Integer(step.getOrdinal() + 200));
        artifactApprovalDao.updateArtifactApprovalStep(step);

        ArtifactApprovalStepDto step3 = artifactApprovalDao.findApprovalStepById(user, step.getId());
        assertBeanEquals(step, step3, "approvers");

        artifactApprovalDao.deleteArtifactApprovalStep(step.getId());
        assertNull(artifactApprovalDao.findApprovalStepById(user, step.getId()));
    }

    public void testApproverCrud() {
        UserDto user = getProjectAdmin();

        ArtifactDto artifact = createFile("vjwei8h", null, getProject(), user);
        garbage.add(artifact);

        ArtifactApprovalWorkflowDto approvalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
        prepareDummyApproval(approvalWorkflow);

        // NULL ordinals means "use DB default sequence" (see prepareDummyApprovalStep)
        ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
        prepareDummyApprovalStep(step, approvalWorkflow, null);

        // Create an approver with a User and with a Role assignee.
        ArtifactApproverDto approverUser = new ArtifactApproverDto();
        approverUser.setStep(step);
        approverUser.setApproverUser(user);
        ArtifactApproverDto approverRole = new ArtifactApproverDto();
        approverRole.setStep(step);
        approverRole.setApproverRole(getProjectCustomerRole());

        List<ArtifactApproverDto> approvers = Arrays.asList(approverUser, approverRole);
        step.setApprovers(approvers);

        // The step already exists at this point, since prepareDummyApprovalStep created it, so an
        // update is what stores the approvers set above.
        artifactApprovalDao.updateArtifactApprovalStep(step); // effectively just update the new approver

        ArtifactApprovalStepDto reloadedStep1 = artifactApprovalDao.findApprovalStepById(user, step.getId());
        assertNotNull("Ordinal must be automcatically assigned during created", reloadedStep1.getOrdinal());
        List<ArtifactApproverDto> artifactApprovers1 = reloadedStep1.getApprovers();
        assertEquals(approvers.size(), artifactApprovers1.size());
        for (ArtifactApproverDto approver : artifactApprovers1) {
            assertNotNull(approver.getId());
            assertEquals(step.getId(), approver.getStep().getId());
            assertTrue((approver.isUserApprover() && approver.getApproverUser() != null)
                    || approver.getApproverRole() != null);
        }

        // Assert the an additional step would get an additional ordinal
        ArtifactApprovalStepDto step2 = TestObjectFactory.createArtifactApprovalStep();
        prepareDummyApprovalStep(step2, approvalWorkflow, null);
        ArtifactApprovalStepDto reloadedStep2 = artifactApprovalDao.findApprovalStepById(user, step2.getId());
        assertNotNull("Second step has ordinal too", reloadedStep2.getOrdinal());
        // A second step created with a null ordinal must get an ordinal higher than the step
        // before it in the same workflow.
        assertTrue("Ordinals are incrementing: step1:" + reloadedStep1.getOrdinal()
                + ", step2:" + reloadedStep2.getOrdinal(),
                reloadedStep2.getOrdinal() > reloadedStep1.getOrdinal());

    }

    public void testFindArtifactsByApprovalWorkflows() {
        UserDto user = getProjectAdmin();

        //approved, has history with approval, has modified artifact since publish
        ApprovalHistoryModelBuilder model1 = new ApprovalHistoryModelBuilder(); model1.build(null);
        //approved, has history with approval, will RE-modified artifact since publish
        ApprovalHistoryModelBuilder model2 = new ApprovalHistoryModelBuilder(); model2.build(null);
        //approved, has history with approval, NO 'modified since publish'(!) included workflow
        ApprovalHistoryModelBuilder model3 = new ApprovalHistoryModelBuilder(); model3.build(null);

        List<ArtifactDto> artifacts;

        // --- Aspect Test 1: whether history workflow qualifies the selection at all

        // findArtifacts[ALL active] = {model1, model3}
        artifacts = artifactApprovalDao.findArtifactsByApprovalWorkflows(user,
                Arrays.asList(model1.approvalWorkflow.getId(), model3.approvalWorkflow.getId()), false, null, false);
        assertContainsArtifacts(artifacts, Arrays.asList(model1.artifact, model3.artifact));

        // --- Aspect Test 2: findArtifacts[NEW_REVISION]

        // 3 models with active strategies, but no story has content (or other important field) change
        artifacts = artifactApprovalDao.findArtifactsByApprovalWorkflows(user,
                Arrays.asList(model1.approvalWorkflow.getId(), model3.approvalWorkflow.getId()), true, null, false);
        // No content change has been made yet, so no artifact has a pending revision and all three
        // must be missing.
        assertFalse(artifacts.contains(model1.artifact)); // though matches both workflow but has not new revision
        assertFalse(artifacts.contains(model2.artifact)); // does not match the wf
        assertFalse(artifacts.contains(model3.artifact)); // has none of them, should be obvious

        // EVENT: model1, model2: now, have changed on anything important
        model1.makeChangeOnArtifact();
        model2.makeChangeOnArtifact();

        artifacts = artifactApprovalDao.findArtifactsByApprovalWorkflows(user,
                Arrays.asList(model1.approvalWorkflow.getId(), model3.approvalWorkflow.getId()), true, null, false);
        assertEquals("model1 is there, because both the workflow matches, and has pending revision", true, artifacts.contains(model1.artifact));
        assertEquals("model2 is not there, because the workflow does not match", false, artifacts.contains(model2.artifact));
        assertEquals("model3 is there, because even the workflow matches, it has no pending revision", false, artifacts.contains(model3.artifact));

        // --- Aspect Test 3: findArtifacts[NO_HISTORY]

        ApprovalHistoryModelBuilder modelWithNoHistory = new ApprovalHistoryModelBuilder();
        modelWithNoHistory.build(new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return false; // do not persist any history entry
            }
        });
        // A predicate that always returns false stops every entry from being persisted, so this
        // model has no history at all.
        assertTrue("Must have no history", modelWithNoHistory.history.isEmpty());
        modelWithNoHistory.makeChangeOnArtifact();

        artifacts = artifactApprovalDao.findArtifactsByApprovalWorkflows(user,
                Arrays.asList(model1.approvalWorkflow.getId(),
                        model3.approvalWorkflow.getId(), modelWithNoHistory.approvalWorkflow.getId()
                ), true, Boolean.FALSE, false);
        assertEquals("model with no history must be found", true, artifacts.contains(modelWithNoHistory.artifact));
        // These expectations depend on whether model1 and model3 have history. Both were built
        // with a null predicate, so their history is not empty and the expected result is false.
        assertEquals("model1 is only if no history for it", model1.history.isEmpty(), artifacts.contains(model1.artifact));
        assertEquals("model3 is only if no history for it", model3.history.isEmpty(), artifacts.contains(model3.artifact));
    }


    public void testApprovalHistoryEntryCrud() {
        UserDto user = getProjectAdmin();

        ApprovalHistoryModelBuilder model = new ApprovalHistoryModelBuilder();
        model.build(null);

        // Can fetch by artifact, without considering its revision
        List<ArtifactApprovalHistoryEntryDto> historyEntries = artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, model.artifact.getId());
        assertEquals(ApprovalHistoryModelBuilder.NUM_STEPS, historyEntries.size());
        assertArtifactApprovalHistory(model.artifact, model.approver, historyEntries);

        // Can fetch by artifact AND revision
        historyEntries = artifactApprovalDao.findApprovalHistoryEntriesByArtifactAndRevision(user,
                model.artifact.getId(), model.artifact.getAdditionalInfo().getRevision());
        assertEquals(ApprovalHistoryModelBuilder.NUM_STEPS, historyEntries.size());
        assertArtifactApprovalHistory(model.artifact, model.approver, historyEntries);

        // Deleting a step keeps the history entries
        artifactApprovalDao.deleteArtifactApprovalStep(model.steps.get(0).getId());

        historyEntries = artifactApprovalDao.findApprovalHistoryEntriesByArtifactAndRevision(user,
                model.artifact.getId(), model.artifact.getAdditionalInfo().getRevision());
        assertEquals(ApprovalHistoryModelBuilder.NUM_STEPS, historyEntries.size());
        assertArtifactApprovalHistory(model.artifact, model.approver, historyEntries);
    }

    public void testDeleteArtifactApprovalHistoryEntries() {
        UserDto user = getProjectAdmin();
        ApprovalHistoryModelBuilder model = new ApprovalHistoryModelBuilder();
        model.build(null);
        ApprovalHistoryModelBuilder model2 = new ApprovalHistoryModelBuilder();
        model2.build(null);
        // Create also an other history next to it, which actually has the same revision as for example the previous one (like after revertal to an older revision)
        List<ArtifactApprovalHistoryEntryDto> previousRevisionHistory = artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, model.artifact.getId());
        model.createNewRevison();
        model.createHistory(null);

        List<ArtifactApprovalHistoryEntryDto> historyEntries = artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, model.artifact.getId());
        // Two full rounds of history now exist, under the first revision and under the new one, so
        // there are NUM_STEPS * 2 entries.
        assertEquals(ApprovalHistoryModelBuilder.NUM_STEPS * 2, historyEntries.size());
        assertArtifactApprovalHistory(model.artifact, model.approver, historyEntries);

        // Only the entries from the current revision are expected to be removed; the earlier
        // revision's entries must stay, as the next assertions check.
        artifactApprovalDao.deleteHistoryEntries(model.artifact, model.approvalWorkflow);
        historyEntries = artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, model.artifact.getId());
        assertEquals(ApprovalHistoryModelBuilder.NUM_STEPS, historyEntries.size());
        assertEqualCollections(previousRevisionHistory, historyEntries);

        assertEquals("History of an other artifact is not affected", ApprovalHistoryModelBuilder.NUM_STEPS,
                artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, model2.artifact.getId()).size());
    }

    public void testFinders() {
        UserDto user = getProjectAdmin();
        ProjectDto project = getProject();

        ArtifactDto artifact = createFile("fddeiowh", null, project, user);
        garbage.add(artifact);

        ArtifactApprovalWorkflowDto approvalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
        prepareDummyApproval(approvalWorkflow);
        for (int i = 0; i < 10; i++) {
            ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
            prepareDummyApprovalStep(step, approvalWorkflow, i);
        }

        List<ArtifactApprovalWorkflowDto> approvalWorkflows = artifactApprovalDao.findAllApprovalWorkflows(user, project.getId());
        assertTrue(approvalWorkflows.size() > 0);
        for (ArtifactApprovalWorkflowDto approvalWorkflow2 : approvalWorkflows) {
            assertArtifactApproval(approvalWorkflow2);
        }

        assertNull(artifact.getAdditionalInfo().getApprovalWorkflow());
        artifact.getAdditionalInfo().setApprovalWorkflow(approvalWorkflow);
        artifactDao.update(artifact);

        ArtifactDto artifact2 = artifactDao.findById(artifact.getId());
        assertEquals(artifact.getAdditionalInfo().getApprovalWorkflow(), artifact2.getAdditionalInfo().getApprovalWorkflow());
        assertEquals(approvalWorkflow, artifact.getAdditionalInfo().getApprovalWorkflow());

        List<ArtifactDto> artifacts = artifactApprovalDao.findArtifactsByApprovalWorkflow(user, approvalWorkflow.getId(), false);
        assertEquals(1, artifacts.size());
        assertEquals(artifact.getId(), artifacts.get(0).getId());

        List<ArtifactApprovalStepDto> steps = artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, approvalWorkflow.getId());
        assertEquals(10, steps.size());
        int index = 0;
        for (ArtifactApprovalStepDto step : steps) {
            assertNotNull(step.getId());
            assertFalse(StringUtils.isBlank(step.getName()));
            assertEquals(approvalWorkflow, step.getApprovalWorkflow());
            // Steps come back sorted by ordinal, and ordinals 0..9 were assigned in the loop
            // above, so the list position must match the ordinal.
            assertEquals(index, (int)step.getOrdinal());
            // A step marked final can only be the last one in the list.
            assertTrue(!step.isFinalStep() || index == steps.size() - 1);
            index++;
            ArtifactApprovalStepDto step2 = artifactApprovalDao.findApprovalStepById(user, step.getId());
            assertBeanEquals(step, step2);

            List<ArtifactApproverDto> approvers = step2.getApprovers();
            for (ArtifactApproverDto approver : approvers) {
                assertNotNull(approver.getId());
                assertEquals(step, approver.getStep());
                // Each approver has exactly one assignee: either a user or a role, never both and
                // never neither.
                assertTrue((approver.getApproverUser() != null && approver.getApproverRole() == null)
                        || (approver.getApproverUser() == null && approver.getApproverRole() != null)
                );
            }
        }

        // An id that does not exist gives an empty list, not null.
        assertTrue(artifactApprovalDao.findApprovalStepsByApprovalWorkflow(user, -1).isEmpty());
        assertTrue(artifactApprovalDao.findApprovalHistoryEntriesByArtifact(user, -1).isEmpty());
    }

    /**
     * This method tests that the latest history entry for each approval step and
     * each approval workflow can be fetch.
     *
     * The approach is testing by comparing each possible case with every case
     * with positive (= found/history) and negative (= not-found/not-history) probes.
     * Using different approval workflows, written approval histories, etc. In a random
     * repeating manner, until the 'fullCase coverage' is reached (so that all possible
     * case is probed with positive and negative hits).
     *
     * A test-run (= random generator seed) who was able to find
     * all hits (history entries) and not hits (no history entry =must-not-be-found)
     * the tested logic, is considered as fullCase coverage.
     */
    public void testFindApprovalHistoryEntriesOnlyLatest() {
        UserDto user = getProjectAdmin();

        // One slot per query/model pair below; a slot turns true once its pair has been checked
        // while the picked step was the last one with history.
        boolean[] cases = new boolean[6];
        int cycles = 0;
        // The models are random, so one pass may miss a case; up to 101 passes run (the cycles++ <
        // 100 check is made after each pass). If a case is still uncovered after that, the
        // assertion below fails.
        boolean allCasesSatisfied; do {
            ApprovalHistoryModelBuilder modelWithLastApproved = new ApprovalHistoryModelBuilder();
            modelWithLastApproved.buildRandomHistory(true);
            modelWithLastApproved.makeChangeOnArtifact();

            ApprovalHistoryModelBuilder modelWithLastRejected = new ApprovalHistoryModelBuilder();
            modelWithLastRejected.buildRandomHistory(false);
            modelWithLastRejected.makeChangeOnArtifact();

            ArtifactApprovalStepDto stepInApprovedWf = modelWithLastApproved.getRandomStep();
            ArtifactApprovalStepDto stepInRejectedWf = modelWithLastRejected.getRandomStep();

            Set<ArtifactApprovalStepDto> steps = new HashSet<ArtifactApprovalStepDto>(Arrays.asList(
                    stepInApprovedWf,stepInRejectedWf
            ));

            // The three queries differ only in the third and fourth boolean arguments, and the
            // expected value passed for each model follows from whether its last entry was
            // approved or rejected.
            List<ArtifactApprovalHistoryEntryDto> historyEntries = artifactApprovalDao.findApprovalHistoryEntriesOnlyLatest(user, steps, true, true, null, true);
            cases[0] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastApproved, stepInApprovedWf, true);
            cases[1] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastRejected, stepInRejectedWf, true);

            historyEntries = artifactApprovalDao.findApprovalHistoryEntriesOnlyLatest(user, steps, true, false, null, true);
            cases[2] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastApproved, stepInApprovedWf, true);
            cases[3] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastRejected, stepInRejectedWf, false);

            historyEntries = artifactApprovalDao.findApprovalHistoryEntriesOnlyLatest(user, steps, false, true, null, true);
            cases[4] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastApproved, stepInApprovedWf, false);
            cases[5] |= assertFindApprovalHistoryEntriesOnlyLatest(historyEntries, modelWithLastRejected, stepInRejectedWf, true);

            allCasesSatisfied = cases[0] && cases[1] && cases[2] && cases[3] && cases[4] && cases[5];
        } while (!allCasesSatisfied && cycles++ < 100);
        logger.info("Number of cycles run:" + cycles);

        assertTrue("All possible cases must be tested", allCasesSatisfied);
    }


    /**
     * Assert that the particular history entries are filtered out well.
     * (see {@link #testFindApprovalHistoryEntriesOnlyLatest})
     */
    private static boolean assertFindApprovalHistoryEntriesOnlyLatest(
            List<ArtifactApprovalHistoryEntryDto> historyEntries,
            ApprovalHistoryModelBuilder model, ArtifactApprovalStepDto step, boolean historyShouldBeThere) {
        int stepIdx = model.steps.indexOf(step);
        assertFalse("Test error, step must be found!", stepIdx == -1);

        // The step at index i is the last one given history exactly when history holds i+1
        // entries, because history is written in step order from the first step and stops early.
        // Example: 3 persisted entries make index 2 the last step with history.
        boolean isLastStepWithHistory = model.history.size() == stepIdx+1;
        // we return this information to notify the host cycle that this case is covered
        // with both positive and negative hit

        assertNotNull(historyEntries);

        boolean found = false;
        for (ArtifactApprovalHistoryEntryDto historyEntry : historyEntries) {
            // Note 1: we're filtering out the step we're looking for (the precondition was asserted before)
            // so we reveal here whether a particular step is NOT supplied to the query because of
            // "approved" only criteria, though there was a history entry for it (And we're good)

            // Note 2: we're also systematically accepting any entry (hence the entry for the step what
            // we're looking for is just one of them, and is certainly not the only one), so that we
            // can reveal here whether the DAO query wrongly skipped the selection of latest history entry
            // in order to capture ALL approvals. A query-bug what would be never uncovered if we would
            // treat this only-latests criteria too seriously here.
            found = found || historyEntry.getStep().getId().equals(step.getId());

            assertNotNull(historyEntry.getStep());
            assertNotNull(historyEntry.getStep().getApprovalWorkflow());
            assertNotNull(historyEntry.getStep().getApprovalWorkflow().getId());
        }
        if (historyShouldBeThere) {
            if (isLastStepWithHistory) {
                assertTrue("History entry should be found in "+historyEntries+", because that's the last for the step: "+step, found);
            } else {
                assertFalse("The history entry must not be found in "+historyEntries+", because that's NOT the last history entry for the step: "+step, found);
            }
        } else {
            assertFalse("The history entry for the "+step+" must not be found in "+historyEntries, found);
        }
        // Returning isLastStepWithHistory, not the assertion result, lets the caller's cases[]
        // array record that a positive hit was seen; the loop keeps running until every slot has
        // held true at least once.
        return isLastStepWithHistory;
    }

	public void testFindArtifactsWithApprovalWorkflowByModifier() {
        UserDto user = getProjectAdmin();

        ApprovalHistoryModelBuilder model1 = new ApprovalHistoryModelBuilder(); model1.build(null);
        ApprovalHistoryModelBuilder model2WithSameModifier = new ApprovalHistoryModelBuilder(); model2WithSameModifier.build(null);
        ApprovalHistoryModelBuilder model3 = new ApprovalHistoryModelBuilder(); model3.build(null);

        // model1, model2WithSameModifier: now, have changed on anything important
        model1.makeChangeOnArtifact(null, true);
        // Passing the first model's modifier makes both artifacts share one content modifier.
        // Passing false leaves no published revision, so this model drops out once completion is
        // required.
        model2WithSameModifier.makeChangeOnArtifact(model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), false);
        model3.makeChangeOnArtifact(null, true);

        // Find all artifacts modified by model1author
        assertEquals(model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), model2WithSameModifier.artifact.getAdditionalInfo().getContentLastModifiedBy());
        assertFalse(model1.artifact.getAdditionalInfo().getContentLastModifiedBy().equals(model3.artifact.getAdditionalInfo().getContentLastModifiedBy()));

        List<ArtifactDto> artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user,
                model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), null, false, null, false);
        assertTrue(artifacts.contains(model1.artifact));
        assertTrue(artifacts.contains(model2WithSameModifier.artifact));
        assertFalse(artifacts.contains(model3.artifact));

        // Find all artifacts modified by model3author
        artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user,
                model3.artifact.getAdditionalInfo().getContentLastModifiedBy(), null, false, null, false);

        assertFalse(artifacts.contains(model1.artifact));
        assertFalse(artifacts.contains(model2WithSameModifier.artifact));
        assertTrue(artifacts.contains(model3.artifact));

        // Let's turn on the completion requirement.

        artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user,
                model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), null, true, null, false);

        assertTrue(artifacts.contains(model1.artifact));
        assertFalse(artifacts.contains(model2WithSameModifier.artifact));
        assertFalse(artifacts.contains(model3.artifact));

        // Narrow the search by project

        artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user,
                model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), model1.artifact.getProject().getId(), true, null, false);

        assertTrue(artifacts.contains(model1.artifact));
        assertFalse(artifacts.contains(model2WithSameModifier.artifact));
        assertFalse(artifacts.contains(model3.artifact));

        artifacts = artifactApprovalDao.findArtifactsWithApprovalWorkflowByModifier(user,
                model1.artifact.getAdditionalInfo().getContentLastModifiedBy(), model3.artifact.getProject().getId(), true, null, false);

        // The project argument does not narrow the result here: model1 is still found although
        // model3's project id is passed.
        assertTrue(artifacts.contains(model1.artifact));
        assertFalse(artifacts.contains(model2WithSameModifier.artifact));
        assertFalse(artifacts.contains(model3.artifact));
    }

    protected void prepareDummyApproval(ArtifactApprovalWorkflowDto approvalWorkflow) {
        approvalWorkflow.setProject(getProject());
        approvalWorkflow.setCreatedBy(getProjectAdmin());
        artifactApprovalDao.createArtifactApprovalWorfklow(approvalWorkflow);
        garbage.add(approvalWorkflow);
    }

    /** @param ordinal The ordinal of the step, or null to let it be assigned automatically. */
    protected void prepareDummyApprovalStep(ArtifactApprovalStepDto step, ArtifactApprovalWorkflowDto approvalWorkflow, Integer ordinal) {
        // When ordinal is null the name ends in "step null"; otherwise the name is numbered from 1
        // while the ordinal starts at 0.
        step.setName(approvalWorkflow.getName() + " - step " + (ordinal == null ? null : new Integer(ordinal + 1)));
        step.setApprovalWorkflow(approvalWorkflow);
        step.setOrdinal(ordinal);
        artifactApprovalDao.createArtifactApprovalStep(step);
        garbage.add(step);
    }

    protected static void assertArtifactApproval(ArtifactApprovalWorkflowDto approvalWorkflow) {
        assertNotNull(approvalWorkflow.getId());
        assertTrue(approvalWorkflow.getId() > 0);
        assertTrue(StringUtils.isNotBlank(approvalWorkflow.getName()));
    }

    protected static void assertArtifactApprovalHistory(ArtifactDto artifact, UserDto approver,
            List<ArtifactApprovalHistoryEntryDto> historyEntries) {
        ArtifactApprovalHistoryEntryDto previousArtifactApprovalHistoryEntry = null;
        for (ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry : historyEntries) {
            assertEquals(artifact.getId(), artifactApprovalHistoryEntry.getArtifact().getId());
            assertNotNull(artifactApprovalHistoryEntry.getRevision());
            assertTrue(StringUtils.isNotBlank(artifactApprovalHistoryEntry.getStepName()));
            assertEquals(approver.getId(), artifactApprovalHistoryEntry.getApprover().getId());
            assertNotNull(artifactApprovalHistoryEntry.getApproved());
            assertTrue(StringUtils.isNotBlank(artifactApprovalHistoryEntry.getComment()));
            assertNotNull(artifactApprovalHistoryEntry.getApprovedAt());
            // Entries must come back with approvedAt not later than the entry before, which means
            // newest first. This only works because getDistinctDate gives every entry its own
            // timestamp.
            assertTrue(previousArtifactApprovalHistoryEntry == null
                    || !artifactApprovalHistoryEntry.getApprovedAt().after(previousArtifactApprovalHistoryEntry.getApprovedAt()));
            previousArtifactApprovalHistoryEntry = artifactApprovalHistoryEntry;
        }
    }

    private static void assertContainsArtifacts(List<ArtifactDto> artifacts, List<ArtifactDto> expectedArtifacts) {
        assertEqualCollections(expectedArtifacts, artifacts);
    }

    /**
     * A supporter class to build up an extensive approval-history model for tests to use,
     * and to build variations dynamically with the help of Predicate
     */
    private class ApprovalHistoryModelBuilder {
        public static final int NUM_STEPS = 5;

        ArtifactDto artifact;
        ArtifactApprovalWorkflowDto approvalWorkflow;
        UserDto approver;

        List<ArtifactApprovalStepDto> steps = new ArrayList<ArtifactApprovalStepDto>();
        List<ArtifactApprovalHistoryEntryDto> history = new ArrayList<ArtifactApprovalHistoryEntryDto>();

        Date distinctDate = new Date(); // will be turned into unique date in every getDistinctDate() call

        public void build(Predicate setupHistory) {
            approvalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
            prepareDummyApproval(approvalWorkflow);
            artifact = createFile("kdfji" + TestObjectFactory.nextRandomInt(), null, getProject(), getProjectAdmin());
            garbage.add(artifact);
            artifact.getAdditionalInfo().setApprovalWorkflow(approvalWorkflow);
            assertNotNull(artifact.getId());
            artifactDao.update(artifact);
            approver = artifact.getOwner();

            // Create approval steps
            for (int i = 0; i < NUM_STEPS; i++) {
                ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
                prepareDummyApprovalStep(step, approvalWorkflow, i);
                steps.add(step);
                assertNotNull(step.getId());
            }
            createHistory(setupHistory);
            assertModelInvariants();
        }

        public void createNewRevison () {
            // Create new revision:
            artifact.getAdditionalInfo().setRevision(TestObjectFactory.nextRandomInteger().toString());
            artifactDao.update(artifact);
        }

        public void createHistory(Predicate setupHistory) {
            for (ArtifactApprovalStepDto step : steps) {
                ArtifactApprovalHistoryEntryDto historyEntry = TestObjectFactory.createArtifactApprovalHistoryEntry();
                historyEntry.setArtifact(artifact);
                historyEntry.setRevision(artifact.getAdditionalInfo().getRevision());
                historyEntry.setApprover(approver);
                historyEntry.setStep(step);

                boolean persist = true;
                if (setupHistory != null) {
                    persist = setupHistory.evaluate(historyEntry);
                }
                if (persist) {
                    // the modification is applied by the setupHistory hook, so we must set it before persisting
                    ensureDistinctDates(historyEntry);  // we must set the date after potential modification in setupHistory hook so we can generate really unique date also for modified entity
                    history.add(historyEntry);
                    artifactApprovalDao.createApprovalHistoryEntry(historyEntry);
                }
            }
        }

        public Date getDistinctDate() {
            // Each call moves the date 2 seconds past the one before, so entries and modifications
            // made in quick succession still get strictly increasing timestamps.
            distinctDate = new Date(distinctDate.getTime() + 2000L);
            return distinctDate;
        }

        /**
         * Sets a unique "approvedAt" date, so the history entries are strictly ordered by date
         * (see {@link #assertArtifactApprovalHistory} assert for date).
         */
        private void ensureDistinctDates(ArtifactApprovalHistoryEntryDto hist) {
            hist.setApprovedAt(getDistinctDate());
        }

        /**
         * Assert how the model is persisted.
         * This is done in the {@link #build} call at the end.
         */
        protected void assertModelInvariants() {
            List<ArtifactApprovalHistoryEntryDto> historyReloaded = artifactApprovalDao.findApprovalHistoryEntriesByArtifactAndRevision(getProjectAdmin(),
                    artifact.getId(), artifact.getVersion());
            assertArtifactApprovalHistory(artifact, approver, historyReloaded);
        }

        /** Generates some random history for every step in the Approval-Workflow. */
        public void buildRandomHistory(final boolean approved) {
            // Gives 0 to NUM_STEPS-1 entries, so with NUM_STEPS = 5 the history holds 0..4 entries
            // and the last step never gets any. When the value is 0, the model has no history at
            // all.
            final int numHistoryEntries = (int)(Math.random() * NUM_STEPS);
            build(new Predicate() {
                int counter = 0;
                @Override
                public boolean evaluate(Object object) {
                    counter++;
                    ArtifactApprovalHistoryEntryDto hist = (ArtifactApprovalHistoryEntryDto)object;
                    // Entries before the last kept one are always approved; only the last kept
                    // entry carries the approved flag passed in, so the latest entry decides which
                    // case the model tests.
                    if (counter < numHistoryEntries) hist.setApproved(Boolean.TRUE);
                    if (counter == numHistoryEntries) hist.setApproved(new Boolean(approved));
                    // Counter starts at 1 on the first call, so exactly numHistoryEntries entries
                    // persist, all from the first steps in order.
                    if (counter <= numHistoryEntries) return true;
                    // Do not persist further history entries at the end, so we create history from the beginning
                    // up until the last entry.
                    return false;
                }
            });
        }

        /** @return A random approval step (should be only used after the model is built). */
        public ArtifactApprovalStepDto getRandomStep() {
            assert !steps.isEmpty();
            int rndIdx = (int)(Math.random() * steps.size());
            return steps.get(rndIdx);
        }

        /**
         * Simulates a content change on the artifact, by a new modifier and
         * with a distinct modification date.
         */
        public void makeChangeOnArtifact() {
            makeChangeOnArtifact(null, true);
        }
        public void makeChangeOnArtifact(UserDto modifier, boolean activateWorkflow) {

            // 1. Simulate that the approval-process is ongoing (a published revision is set),
            // or not ongoing (no published revision).
            String publishedRevision = activateWorkflow ? "anything" + Math.random() : null;
            artifact.getAdditionalInfo().setPublishedRevision(publishedRevision);

            // 2. Simulate a content change by a modifier

            if (modifier == null) {
                modifier = TestObjectFactory.createUser();
                userDao.create(modifier);
                garbage.add(modifier);
            }
            artifact.getAdditionalInfo().setContentLastModifiedBy(modifier);
            // A distinctly unique date, so the modification is always detected
            artifact.getAdditionalInfo().setContentLastModifiedAt(getDistinctDate());

            artifactDao.update(artifact);
        }

    }

}
