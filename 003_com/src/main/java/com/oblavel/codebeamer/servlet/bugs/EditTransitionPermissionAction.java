/*
 * Serves the page where the roles, submitter and assignee allowed to fire each workflow transition
 * of a tracker are set. doExecute picks one path: if the mapping has an "editing" forward it fills
 * the form and request attributes through populateForm; otherwise it handles cancel, a DELETE of
 * the selected transition (only when the license enables custom workflows), or a submit that exec
 * writes back to every transition of the tracker. Every path except the editing display then
 * forwards to "success" or "continue" with the tracker id appended. A request carrying from_tile
 * gets no forward at all.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EditTransitionPermissionAction extends AutowiringAction {
    private static final Logger log = Logger.getLogger(EditTransitionPermissionAction.class);

    /**
     * These collaborators are set only through the setters below, and doExecute relies on all four
     * being set before it runs.
     */
    private LicenseCode licenseCode;
    private RoleDao roleDao;
    private TrackerDao trackerDao;
    private WorkflowTransitionDao workflowTransitionDao;

    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
        this.workflowTransitionDao = workflowTransitionDao;
    }

    @Override
    public ActionForward doExecute(
    	final ActionMapping mapping,
        final ActionForm form,
        final HttpServletRequest request,
        final HttpServletResponse response
    ) {
        EditTransitionPermissionForm editForm = (EditTransitionPermissionForm) form;

        // The same tracker id drives loading, deleting and saving, and it is appended to the final
        // forward.
        Integer trackerId = new Integer(editForm.getTracker_id());
        // Only the presence of the DELETE parameter matters, not its value. It also selects the
        // "continue" forward instead of "success".
        final boolean isDelete = request.getParameter("DELETE") != null;

        // Next forward or null
        ActionForward forw = mapping.findForward("editing");

        // Whether the mapping defines an "editing" forward decides between display and submit
        // handling. That forward is returned as is, without the tracker_id parameter.
        if (forw != null) {
            // initial form display
            populateForm(request, editForm, trackerId);
        } else if (isCancelled(request)) {
            forw = mapping.findForward("cancel");
        } else if (isDelete) {
        	if (licenseCode.isEnabled("customWorkflow")) {
        		final String deleteTransitionId = editForm.getSelectedTransitionId();
                log.info("Deleting transition (id: " + deleteTransitionId + ")");
                // The selected transition id must be numeric, or the Integer constructor throws
                // NumberFormatException, which is not caught here.
                workflowTransitionDao.delete(trackerId, new Integer(deleteTransitionId));
        	} else {
        		final ActionMessages errors = new ActionMessages();
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.license.not.includes", licenseCode.getType(), "workflow customization"));
                saveErrors(request, errors);
        	}
        } else {
            // *** form submit ***
            try {
                exec(request, editForm, trackerId);

            } catch (final PersistenceException ex) {
                final ActionMessages errors = new ActionMessages();
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.database", ex.getMessage()));
                saveErrors(request, errors);
            }
        }

        // A null forward means a cancel, delete or submit was handled. Whichever of "success" or
        // "continue" applies is rebuilt with "?tracker_id=" plus the id, keeping its name and
        // redirect flag. For example, a path P with tracker 42 becomes "P?tracker_id=42".
        if (forw == null) {
            // Default forward with parameter
            forw = mapping.findForward(!isDelete ? "success" : "continue");
            String path = forw.getPath() + "?tracker_id=" + trackerId;
            forw = new ActionForward(forw.getName(), path, forw.getRedirect());
        }
        // Resolve restful IDs if necessary
        forw = TrackerConfigAction.resolveRestfulIds(request, forw);
        // Returning null tells Struts not to forward. The forward has already been resolved and is
        // simply discarded for tile requests.
        if (request.getParameter("from_tile") != null) {
        	return null;
        } else {
            log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
            return forw;
        }
    }

    /**
     * Stores the submitted transition permissions.
     *
     * @param trackerId
     *            the tracker id.
     */
    private void exec(final HttpServletRequest request, final EditTransitionPermissionForm form, final Integer trackerId) {
        // request values
        final Map<String, Map<Integer, Boolean>> rolesGranted = form.getRolesGranted(); // TransitionId->RoleId->boolean

        // maintain transitions
        final List<WorkflowTransitionDto> transitions = this.workflowTransitionDao.findByTrackerId(trackerId);
        for (WorkflowTransitionDto transition: transitions) {
            final String transitionId = transition.getId().toString();
            transition.setGrantedToAssignee(form.getAssigneeGranted(transitionId));
            transition.setGrantedToSubmitter(form.getSubmitterGranted(transitionId));

            List<RoleDto> granted = null;
            final Map<Integer, Boolean> roles = rolesGranted.get(transitionId);
            if (roles != null) {
                granted = new ArrayList<>(roles.size());
                for (Map.Entry<Integer, Boolean> grant : roles.entrySet()) {
                    if (Boolean.TRUE.equals(grant.getValue())) {
                        granted.add(new RoleDto(grant.getKey()));
                    }
                }
            }
            transition.setRolesGranted(granted);
        }
        this.workflowTransitionDao.insupd(trackerId, transitions);

    }

    /**
     * The transitions are sorted before they are stored as a request attribute, so the page shows
     * them in the requested order. The selected transition is the transitionId parameter if it is
     * not blank, otherwise any value the form already holds, otherwise the first transition in
     * sorted order.
     */
    private void populateForm(final HttpServletRequest request, final EditTransitionPermissionForm form, final Integer trackerId) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerDto tracker = this.trackerDao.findById(user, trackerId);

        final List<WorkflowTransitionDto> transitions = this.workflowTransitionDao.findByTrackerId(trackerId);

        final String orderBy =  request.getParameter("order_by");
        final Boolean reverseSort = "DESC".equals(request.getParameter("ascend"));
        sortTransitions(transitions, orderBy, reverseSort);

        request.setAttribute("transitions", transitions);

        String selectedTransitionId = request.getParameter("transitionId");
        if (StringUtils.isNotBlank(selectedTransitionId)) {
            form.setSelectedTransitionId(selectedTransitionId);
        }
        for (WorkflowTransitionDto transition: transitions) {
            final String transitionId = transition.getId().toString();
            if ( form.getSelectedTransitionId() == null ) {
            	form.setSelectedTransitionId(transitionId);
            }
            form.setSubmitterGranted(transitionId, transition.getGrantedToSubmitter());
            form.setAssigneeGranted(transitionId, transition.getGrantedToAssignee());
            List<RoleDto> grantedRoles = transition.getRolesGranted();
            if (grantedRoles != null) {
                for (RoleDto role : grantedRoles) {
                    // Role grants are keyed as transitionId-roleId, for example "12-3" for role 3
                    // on transition 12, and only granted roles are set.
                    String key = transitionId + "-" + role.getId();
                    form.setRoleGranted(key, Boolean.TRUE);
                }
            }
        }

        // The role list comes from the tracker's project, so the tracker must exist for the
        // current user or tracker.getProject() fails.
        final List<RoleDto> roles = this.roleDao.findByProjectId(tracker.getProject().getId());
        request.setAttribute("roles", roles);

        final boolean canAdmin = request.isUserInRole("member_role_admin");
        request.setAttribute("canAdminPermission", canAdmin);
    }

    /**
     * Orders by the requested key first and breaks ties with the other two comparators. Anything
     * other than "to" or "label", including null, sorts by source status. With reverseSort, every
     * comparator in the chain is reversed, so "DESC" flips the whole ordering and not just the
     * first key. The sort changes the given list in place.
     */
    private void sortTransitions(List<WorkflowTransitionDto> transitions, String orderBy, Boolean reverseSort) {
        final ComparatorChain comparatorChain = new ComparatorChain();
        if ( "to".equals(orderBy) ) {
            comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
            comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
            comparatorChain.addComparator(new NamedDto.NameComparator());
        } else if ( "label".equals(orderBy) ) {
            comparatorChain.addComparator(new NamedDto.NameComparator());
            comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
            comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
        } else { // default or "from"
            comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
            comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
            comparatorChain.addComparator(new NamedDto.NameComparator());
        }
        if(reverseSort) {
        	for (int i=0; i<comparatorChain.size(); i++) {
        		comparatorChain.setReverseSort(i);
        	}
        }
        Collections.sort(transitions, comparatorChain);
    }
}
