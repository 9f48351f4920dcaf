/*
 * Tests binding and validation in the approval-step controller, using a jMock mock of
 * ArtifactApprovalManager in place of the real one. One inherited mock request is reused
 * throughout, and its parameters build up step by step. A GET loads the existing step into the
 * form. A POST without a name or approvers then gives two field errors, a POST with only the name
 * gives one, and a POST with both succeeds. The mockery is checked at the end, so a missing lookup
 * call makes the test fail.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.CreateUpdateArtifactApprovalStepController;
import com.oblavel.codebeamer.controller.form.CreateUpdateArtifactApprovalStepForm;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.AbstractJMockTestCase;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.beans.HasPropertyWithValue;
import org.hamcrest.core.AllOf;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.servlet.ModelAndView;

public class CreateUpdateArtifactApprovalStepControllerTests extends AbstractControllerTests {

    private CreateUpdateArtifactApprovalStepController controller;
    /**
     * Encodes the chosen approvers into the reference-id string that the controller reads from the
     * approverReferenceIds parameter.
     */
    private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
    }

    public void testBindingAndValidation() throws Exception {

        final int approval_step_id = 12;

        // The expectations below match only a null user argument, so the controller must pass null
        // as the user to the manager here.
        final UserDto user = null;

        final String stepName = "blah" + Math.random();

        final Mockery mockery = AbstractJMockTestCase.createMockery();

        final ArtifactApprovalManager artifactApprovalManagerMock = mockery.mock(ArtifactApprovalManager.class);
        mockery.checking(new Expectations() {
            {
                // The step returned by the mock carries only its id, so the form starts with no
                // name and no approvers, and validation fails until those are posted.
                ArtifactApprovalStepDto approvalStep = new ArtifactApprovalStepDto();
                approvalStep.setId(new Integer(approval_step_id));

                // The lookup must happen at least once or assertIsSatisfied fails; any call with
                // another id or user is unexpected and also fails.
                atLeast(1).of(artifactApprovalManagerMock).findArtifactApprovalStepById(with(equal(user)),
                        with(equal(new Integer(approval_step_id))));
                will(returnValue(approvalStep));
                // not really used
                atLeast(0).of(artifactApprovalManagerMock).updateArtifactApprovalStep(with(equal(user)),
                        with(AllOf.allOf(any(ArtifactApprovalStepDto.class),
                                new HasPropertyWithValue<ArtifactApprovalStepDto>("id", equal(new Integer(approval_step_id))))));
            }
        });

        // Replaces the controller's manager with the mock, so no database step with this id has to
        // exist.
        controller.setArtifactApprovalManager(artifactApprovalManagerMock);

        // requesting from existing entity
        _request.setParameter("approvalstep_id", Integer.toString(approval_step_id));

        ModelAndView mav = controller.handleRequest(_request, _response);
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 0);

        CreateUpdateArtifactApprovalStepForm command = (CreateUpdateArtifactApprovalStepForm) mav.getModel().get(controller.getCommandName());
        // The GET must populate the form from the step the mock returned, identified by the same
        // id 12.
        assertEquals(new Integer(approval_step_id), command.getArtifactApprovalStep().getId());

        // Posting
        _request.setMethod("POST");
        // The request switches to POST but keeps approvalstep_id, and later calls add parameters
        // to this same request, so each step builds on the one before.
        _request.setParameter("artifactApprovalStep.id", Integer.toString(approval_step_id));

        // error, name is missing, approvers is missing
        mav = controller.handleRequest(_request, _response);
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 2);
        BeanPropertyBindingResult bindingResult = getBindingResultByCommandName(mav, controller.getCommandName());
        assertContainsFieldError(bindingResult.getFieldErrors(), "artifactApprovalStep.name", "required.artifactApprovalStep.name");
        assertContainsFieldError(bindingResult.getFieldErrors(), "approverReferenceIds", "approval.approvers.required");

        _request.setParameter("artifactApprovalStep.name", stepName);

        // error, approvers is missing
        mav = controller.handleRequest(_request, _response);
        // With the name now set, the only error left must be the missing approvers.
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 1);
        bindingResult = getBindingResultByCommandName(mav, controller.getCommandName());
        assertContainsFieldError(bindingResult.getFieldErrors(), "approverReferenceIds", "approval.approvers.required");

        // success
        List userAndRoles = Arrays.asList(new Object[] { findPopulatedUser() });
        _request.setParameter("approverReferenceIds", referenceHandlerSupport.getReferenceIds(userAndRoles));
        mav = controller.handleRequest(_request, _response);
        // With both required fields set, the controller must switch to the success view with no
        // binding errors.
        assertViewNameAndBinding(mav, controller.getSuccessView(), controller.getCommandName(), 0, false);

        // Verifies the at-least-once lookup expectation; the update call is allowed to happen zero
        // or more times.
        mockery.assertIsSatisfied();
    }

    public void setController(CreateUpdateArtifactApprovalStepController controller) {
        this.controller = controller;
    }

}
