/*
 * Handles artifact approval requests as a Spring multi-action controller: each public handler
 * takes the current user and request parameters, calls ArtifactApprovalManager, and returns a JSP
 * view with a model or a redirect. The two listing handlers share collectArtifactsInWorkflows,
 * which builds maps keyed by workflow id for the views. The manager must be injected through its
 * setter before any request arrives. Workflow ids come from parseApprovalWorkflowId, which turns
 * missing or unparsable values into null.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class ArtifactApprovalMultiActionController extends MultiActionController {

	private static Logger logger = Logger.getLogger(ArtifactApprovalMultiActionController.class);

	/**
	 * Request parameter name read by parseApprovalWorkflowId and appended again to the redirect
	 * after a restart.
	 */
	public static final String APPROVAL_WORKFLOW_ID = "approvalworkflow_id";
    public static final String APPROVAL_STEP_ID = "approvalstep_id";
        
    /**
     * Already carries a query string, so deleteArtifactApproval appends the project id with "&"
     * rather than "?".
     */
    private static final String artifactApprovalAdminPage = "/proj/admin.spr?orgDitchnetTabPaneId=project-admin-approvals";
    
	private ArtifactApprovalManager artifactApprovalManager;

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	/**
	 * Set the approval of a document: artifactId (docId) artifactApprovalId (approvalId), then
	 * redirect to forwardUrl.
	 */
	public ModelAndView setArtifactApproval(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// createInteger returns null for a missing parameter and throws NumberFormatException for
		// non-numeric text.
		Integer artifactId = NumberUtils.createInteger(request.getParameter("artifactId"));
		Integer approvalId = NumberUtils.createInteger(request.getParameter("artifactApprovalId"));
		String forwardUrl = request.getParameter("forwardUrl");

		artifactApprovalManager.setArtifactApproval(user, artifactId, approvalId);

		// Anything not a local path, including a missing forwardUrl, is replaced by the document
		// details page of the same artifact.
		if (!isLocalPath(forwardUrl)) {
			forwardUrl = "/proj/doc/details.do?doc_id=" + artifactId;
		}

		return new ModelAndView("redirect:" + forwardUrl);
	}

	/**
	 * Only single-slash paths count as local: "/proj/x" passes, while "//host/x" and "/\host" fail
	 * because browsers may read them as links to another host.
	 */
	private static boolean isLocalPath(String url) {
		return url != null && url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
	}

	public ModelAndView showArtifactApprovals(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		logger.info("Retrieving artifact approvals");
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// Without a project in the request there is nothing to scope the workflow search to.
		if (project == null) {
			throw new IllegalStateException("Project can not be found, please log in!");
		}

		List<ArtifactApprovalWorkflowDto> artifactApprovals = artifactApprovalManager.findArtifactApprovalWorkflows(user, project.getId());

		Map model = collectArtifactsInWorkflows(user, artifactApprovals);

		return new ModelAndView("/docs/approvals/approvals.jsp", model);
	}

	/**
	 * Makes three manager queries per workflow, all ordered newest first, and stores each result
	 * under the workflow id. A workflow id that appears twice overwrites its earlier entries. An
	 * empty list gives empty maps.
	 */
	private Map collectArtifactsInWorkflows(UserDto user, List<ArtifactApprovalWorkflowDto> artifactApprovals) {
		Map<Integer, List<ArtifactDto>> artifactApprovalAppliedTo = new HashMap<Integer, List<ArtifactDto>>();
		Map<Integer, List<ArtifactDto>> artifactApprovalActiveInstances = new HashMap<Integer, List<ArtifactDto>>();
        Map<Integer, List<ArtifactApprovalStepDto>> artifactApprovalSteps = new HashMap<Integer, List<ArtifactApprovalStepDto>>();

        for (ArtifactApprovalWorkflowDto artifactApproval : artifactApprovals) {
			Integer approvalId = artifactApproval.getId();
			ArtifactApprovalManager.ModificationOrder order = ArtifactApprovalManager.ModificationOrder.NEWEST_FIRST;
			artifactApprovalAppliedTo.put(approvalId, artifactApprovalManager.findArtifactsByApprovalWorkflowApplied(user, approvalId, order));
			// The active-instance query takes a list of workflow ids, so the single id is wrapped
			// in a one-element list.
			artifactApprovalActiveInstances.put(approvalId, artifactApprovalManager.findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(approvalId), order));
            artifactApprovalSteps.put (approvalId, artifactApprovalManager.findApprovalStepsByApprovalWorkflow(user, approvalId));
        }

		Map model = new HashMap();
		model.put("artifactApprovals", artifactApprovals);
		model.put("artifactApprovalAppliedTo", artifactApprovalAppliedTo);
		model.put("artifactApprovalActiveInstances", artifactApprovalActiveInstances);
        model.put("artifactApprovalSteps", artifactApprovalSteps);
        
        return model;
	}

	public ModelAndView listArtifactsInApproval(HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Integer approvalId = parseApprovalWorkflowId(request);

		ArtifactApprovalWorkflowDto approvalWorkflow = artifactApprovalManager.findArtifactApprovalWorkflowById(user, approvalId);
		// A null result is treated as the user lacking the right to view this workflow.
		if (approvalWorkflow == null) {
			throw new AccessRightsException("User can not view details of this Approval Workflow");
		}

		logger.info("Retrieving artifacts in approval workflow:" + approvalWorkflow);

		// Reuses the shared collection with a one-element list and then adds the workflow itself
		// for the details page.
		Map model = collectArtifactsInWorkflows(user, Arrays.asList(approvalWorkflow));
		model.put("artifactApproval", approvalWorkflow);

		return new ModelAndView("/docs/approvals/artifactsInApproval.jsp", model);
	}

	/**
	 * Restarts the workflow on the active artifact approval instances of the requested approval
	 * workflow.
	 * 
	 * @throws AccessRightsException
	 */
	public ModelAndView restartWorkflowOnActiveArtifactsInApproval(HttpServletRequest request, HttpServletResponse response)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Integer approvalId = parseApprovalWorkflowId(request);

		ArtifactApprovalWorkflowDto approvalWorkflow = artifactApprovalManager.findArtifactApprovalWorkflowById(user, approvalId);
		// Uses the same lookup and null check as the listing handler before any change is made.
		if (approvalWorkflow == null) {
			throw new AccessRightsException("User can not view details of this Approval Workflow");
		}

		// execute change
		artifactApprovalManager.restartWorkflowOnActiveArtifactsInApproval(user, approvalWorkflow);

		// Sends the user back to the list for the same workflow, so the restarted instances are
		// shown.
		return new ModelAndView("redirect:/listArtifactsInApproval.spr?" + APPROVAL_WORKFLOW_ID + "=" + approvalId);
	}

	public static Integer parseApprovalWorkflowId(HttpServletRequest request) {
		// toInt gives 0 for null or unparsable text, so "abc", a missing parameter and "0" all end
		// up as null, while "12" gives 12.
		int id = NumberUtils.toInt(request.getParameter(APPROVAL_WORKFLOW_ID));
		if (id == 0) {
			return null;
		}
		return new Integer(id);
	}

	/**
	 * Deletes an artifact approval workflow and redirects to the project's approval admin page.
	 */
	public ModelAndView deleteArtifactApproval(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Integer artifactApprovalId = parseApprovalWorkflowId(request);

		logger.info("Deleting artifact approval #" + artifactApprovalId);
		// With no id, deletion is skipped but the redirect to the admin page still happens.
		if (artifactApprovalId != null) {
			artifactApprovalManager.deleteArtifactApprovalWorkflow(user, artifactApprovalId);
		}

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// This check runs after any deletion, so a missing project fails the request even though
		// the workflow is already gone.
		if (project == null) {
			throw new AssertionError("Unknown project");
		}

		String forward = "redirect:" + artifactApprovalAdminPage + "&proj_id=" + project.getId();
		return new ModelAndView(forward);
	}
}
