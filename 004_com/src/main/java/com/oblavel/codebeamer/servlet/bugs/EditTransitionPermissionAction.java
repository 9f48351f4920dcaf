/*
 * Struts action that shows, saves and deletes the workflow transitions of one tracker, along with
 * which project roles or member fields may run each transition. doExecute picks a mode: when the
 * mapping has an "editing" forward, populateForm loads the transitions, the current checkbox
 * states and the data the page needs. Otherwise it either cancels, or lets a member_role_admin
 * user delete the selected transition or save permissions through exec. populateForm writes each
 * checkbox key with getTransitionAccessKey, and exec parses the same keys back, so their formats
 * must stay in step. After a save or delete, the action redirects with the tracker id appended.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EditTransitionPermissionAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(EditTransitionPermissionAction.class);

	/**
	 * The setters below fill these collaborators; doExecute does not check any of them for null.
	 */
	private RoleDao roleDao;
	private TrackerDao trackerDao;
	private LicenseCode licenseCode;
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
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		EditTransitionPermissionForm editForm = (EditTransitionPermissionForm)form;
		// tracker_id must be a decimal string; new Integer throws NumberFormatException for null
		// or non-numeric text.
		Integer trackerId = new Integer(editForm.getTracker_id());
		boolean isDelete = (request.getParameter("DELETE")!=null);
		// An "editing" forward in the mapping selects display mode; a mapping without one is
		// treated as a submit of the form.
		ActionForward forw = mapping.findForward("editing");
		if (forw!=null) {
			populateForm(request, editForm, trackerId);
		} else if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		} else if (request.isUserInRole("member_role_admin")) {
			if (isDelete) {
				/* Delete transition */
				if(licenseCode.isEnabled("customWorkflow")) {
					// The form's selected transition id, posted back from the page, names the
					// transition to delete.
					String deleteTransitionId = editForm.getSelectedTransitionId();

					// Checked before conversion so a bad id becomes a page error rather than a
					// NumberFormatException.
					if (StringUtils.isNumeric(deleteTransitionId)) {
						log.info("Deleting transition (id: " + deleteTransitionId + ")");
						workflowTransitionDao.delete(trackerId, new Integer(deleteTransitionId));
					} else {
						final ActionMessages errors = new ActionMessages();
						errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", "Invalid transition id: " + deleteTransitionId));
						saveErrors(request, errors);
						log.warn("Invalid deleteTransitionId (" + deleteTransitionId + ")");
					}
				} else {
					final ActionMessages errors = new ActionMessages();
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.license.not.includes", licenseCode.getType(),"workflow customization"));
					saveErrors(request, errors);
				}
			} else {
				try {
					// A PersistenceException during the save is shown as a database error, and the
					// redirect still follows.
					exec(request,(EditTransitionPermissionForm)form, trackerId);
				} catch (PersistenceException ex) {
					final ActionMessages errors = new ActionMessages();
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.database", ex.getMessage()));
					saveErrors(request, errors);
				}
			}
		}
		// Only submit paths reach here with no forward: a save goes to "success" and a delete to
		// "continue".
		if (forw==null) {
			forw = mapping.findForward(!isDelete ? "success" : "continue");
			// For example, a path "/tracker.do" with tracker 12 becomes
			// "/tracker.do?tracker_id=12". A new ActionForward is built so the configured one,
			// which all requests share, is not altered.
			String path = forw.getPath()+"?tracker_id="+trackerId;
			forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		}
		forw = TrackerConfigAction.resolveRestfulIds(request, forw);
		// When the action runs inside a tile it returns no forward, though any save or delete
		// above has already happened.
		if (request.getParameter("from_tile")!=null) {
			return null;
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	/**
	 * Rebuilds every transition's permission set from only the checked boxes, so a box that was
	 * not submitted clears its permission.
	 */
	private void exec(final HttpServletRequest request, final EditTransitionPermissionForm form, final Integer trackerId) {
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(trackerId, true);
		if (transitions!=null && transitions.size()>0) {
			Map<Integer, WorkflowTransitionDto> transMap = new HashMap<>(transitions.size());
			for(WorkflowTransitionDto transition : transitions) {
				// Works on a clone so that emptying the permissions does not change the DTO the
				// DAO returned.
				transition = (WorkflowTransitionDto)transition.clone();
				transition.setAccessPermissions(new HashSet<AccessPermissionDto>());
				// Keyed by transition id, so keys for transitions outside this tracker find
				// nothing and are skipped below.
				transMap.put(transition.getId(), transition);
			}
			Map<String, Boolean> transPerms = form.getTransPerms();
			if (transPerms!=null && transPerms.size()>0) {
				for(Map.Entry<String, Boolean> entry : transPerms.entrySet()) {
					if (Boolean.TRUE.equals(entry.getValue())) {
						// The key is split at its first "-": "12-3" gives transition 12 and access
						// id 3, while "12--5" gives transition 12 and access id -5.
						Integer transId = NumberUtils.createInteger(StringUtils.substringBefore(entry.getKey(), "-"));
						WorkflowTransitionDto transition = transMap.get(transId);
						if (transition==null)
							continue;
						// positive ids are roles, negative ids are member fields
						Integer accessId = NumberUtils.createInteger(StringUtils.substringAfter(entry.getKey(), "-"));
						// Continuing the example, 3 becomes role 3, and -5 is negated into member
						// field 5; each grant uses access level 1.
						boolean roleBased = accessId!=null && accessId.intValue()>0;
						((Set) transition.getAccessPermissions()).add(new AccessPermissionDto(roleBased ? accessId : null, roleBased ? null : Integer.valueOf(-accessId.intValue()), 1));

					}
				}
			}
			// All transitions are written, including those left with an empty permission set.
			workflowTransitionDao.insupd(trackerId, transMap.values());
		}
	}

	/**
	 * Prepares the edit page: it fills the form's checked boxes and overrides, and puts
	 * transitions, member fields, project roles, the admin flag and a state chart into request
	 * attributes.
	 */
	private void populateForm(final HttpServletRequest request, final EditTransitionPermissionForm form, final Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerDao.findById(user, trackerId);
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(trackerId);
		// Maps a transition id to the permissions that are overloaded for it; only the keys of the
		// inner map are used.
		Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> overloadedTransPerms = workflowTransitionDao.getOverloadedTransitionPermissions(trackerId);
		Map<String, Boolean> overloaded = new HashMap<String, Boolean>();

		// An "ascend" value of "DESC", in any case, reverses the sort; any other value sorts
		// ascending.
		sortTransitions(transitions, request.getParameter("order_by"), StringUtils.equalsIgnoreCase("DESC", request.getParameter("ascend")));
		request.setAttribute("transitions", transitions);

		String selectedTransitionId = request.getParameter("transitionId");
		if (StringUtils.isNotBlank(selectedTransitionId)) {
			form.setSelectedTransitionId(selectedTransitionId);
		}

		for(WorkflowTransitionDto transition : transitions) {
			// With no transitionId parameter and no id already in the form, the first transition
			// in sorted order becomes selected.
			if (form.getSelectedTransitionId()==null) {
				form.setSelectedTransitionId(transition.getId().toString());
			}

			Collection<? extends AccessPermissionDto> perms = transition.getAccessPermissions();
			if (perms!=null && perms.size()>0)
				for(AccessPermissionDto perm : perms)
					if (perm!=null && perm.hasAccess(1))
						form.setTransPerm(getTransitionAccessKey(transition.getId(), perm), Boolean.TRUE);
			Map<AccessPermissionDto, AccessPermissionDto> overloadedPerms = overloadedTransPerms.get(transition.getId());
			if (overloadedPerms!=null)
				for(AccessPermissionDto perm : overloadedPerms.keySet())
					overloaded.put(getTransitionAccessKey(transition.getId(), perm), Boolean.TRUE);
		}
		form.setOverrides(overloaded);
		request.setAttribute("memberFields", TrackerItemFieldHandler.getInstance(user).getMemberFields(trackerId));
		List<RoleDto> roles = roleDao.findByProjectId(tracker.getProject().getId());
		request.setAttribute("roles", roles);
		boolean canAdmin = request.isUserInRole("member_role_admin");
		request.setAttribute("canAdminPermission", canAdmin);

		try {
			// The chart is rendered from wiki plugin markup. Any failure, even an Error, is only
			// logged, so the rest of the page still shows.
			String graph = WikiMarkupProcessor.getInstance().transformToHtml(request, "[{TrackerStateTransitionChart trackerId="+trackerId+"}]", "W");
			request.setAttribute("stateTransitionChart", graph);
		} catch (Throwable ex) {
			log.warn("Creating StateTransitionChart failed", ex);
		}
	}

	/*
	 * Builds "transitionId-roleId" for role permissions and "transitionId--fieldId" for member field permissions.
	 */
	public static String getTransitionAccessKey(Integer transitionId, AccessPermissionDto perm) {
		// exec reads these keys back: because the field form has a second "-", the text after the
		// first "-" is negative and is taken as a field id.
		StringBuilder key = new StringBuilder(20);
		key.append(transitionId).append("-");
		if (perm.getRoleId()!=null)
			key.append(perm.getRoleId());
		else
			key.append("-").append(perm.getFieldId());
		return key.toString();
	}

	/**
	 * Orders by source status, then target status, then name by default. "to" puts the target
	 * status first, and "label" puts the name first.
	 */
	private void sortTransitions(List<WorkflowTransitionDto> transitions, String orderBy, boolean reverseSort) {
		ComparatorChain comparatorChain = new ComparatorChain();
		if("to".equals(orderBy)) {
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		} else if("label".equals(orderBy)) {
			comparatorChain.addComparator(new NamedDto.NameComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
		} else {
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		}
		if(reverseSort) {
			// Each comparator in the chain is reversed, so ties at every level are also broken in
			// descending order.
			for(int i = 0; i < comparatorChain.size(); i++) {
				comparatorChain.setReverseSort(i);
			}
		}
		Collections.sort(transitions, comparatorChain);
	}
}
