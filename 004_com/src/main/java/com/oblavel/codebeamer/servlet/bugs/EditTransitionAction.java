/*
 * Edits or creates a workflow transition of a tracker. In display mode, meaning the mapping has an
 * "editing" forward, populate fills request attributes with guard view choices and reference type
 * layouts. Otherwise a tracker_admin's submit that is not cancelled runs exec. exec copies form
 * values onto a clone of the stored transition, or onto a new one with default permissions, saves
 * it, and gives the target status default field permissions when it has none. After a submit, the
 * success path with tracker_id is URL-encoded into the "close" forward's targetURL together with
 * the transition id; a cancel goes straight to the success path.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemDetailsController;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditTransitionAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(EditTransitionAction.class);

	/**
	 * These collaborators are set through the setters below and used without null checks.
	 */
	private RoleDao roleDao;

	private TrackerManager trackerManager;

	private TrackerViewDao trackerViewDao;

	private TrackerLayoutDao trackerLayoutDao;

	private WorkflowTransitionDao workflowTransitionDao;

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.struts.AutowiringAction#doExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		EditTransitionForm editForm = (EditTransitionForm)form;
		Integer trackerId = editForm.getTracker_id();
		Integer transitionId = null;
		ActionForward forw = mapping.findForward("editing");
		if (forw != null) {
			populate(editForm, request);
		} else if (!isCancelled(request) && request.isUserInRole("tracker_admin")) {
			transitionId = exec(editForm);
		}

		if (forw == null) {
			forw = mapping.findForward("success");
			String targetURL = forw.getPath() + "?tracker_id=" + trackerId;
			forw = new ActionForward(forw.getName(), targetURL, forw.getRedirect());

			// Example: success path "/t.do", tracker 5, saved transition 9 give targetURL
			// "/t.do?tracker_id=5&transitionId=9", which is encoded into the close path's
			// targetURL parameter.
			if (!isCancelled(request)) {
				forw = mapping.findForward("close");
				targetURL += "&transitionId=" + transitionId;
				String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL);
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			}
		}

		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());

		return forw;
	}

	private void populate(EditTransitionForm form, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// NumberUtils.toInt yields 0 for a missing or non-numeric viewId, so the form's guard is
		// then left as it is.
		int viewId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("viewId")));
		if (viewId > 0) {
			form.setGuard(viewId);
		}

		// Stays an empty map when the tracker has no reference types; otherwise a LinkedHashMap
		// keeps the order of refTypes.
		Map<LabelValueBean, TrackerLayoutDto> references = Collections.emptyMap();

		Map<LabelValueBean, Set<TrackerDto>> refTypes = trackerManager.getReferenceTypes(user, request.getLocale(), form.getTracker_id(),
			true, true, null);

		if (refTypes != null && refTypes.size() > 0) {
			references = new LinkedHashMap<LabelValueBean, TrackerLayoutDto>(refTypes.size());
			for(Map.Entry<LabelValueBean, Set<TrackerDto>> refType : refTypes.entrySet()) {
				LabelValueBean reference = refType.getKey();
				Set<TrackerDto> trackers = refType.getValue();
				// the reference type value is Base64 encoded again, without whitespace
				reference = new LabelValueBean(reference.getLabel(), Base64.encode(reference.getValue()).replaceAll("\\s", ""));
				// Each relabeled type maps to one layout built from all trackers of that type.
				references.put(reference, trackerLayoutDao.getMultiLayout(user, trackers));
			}
		}
		List<TrackerViewDto> views = trackerViewDao.findAll(null, form.getTracker_id(),
			TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS);
		// The list puts an entry with a null id labelled "--" ahead of the tracker's filter views.
		List<NamedDto> guardList =  new ArrayList<NamedDto>(1 + views.size());
		guardList.add(new ReadOnlyNamedDto(null, "--"));
		guardList.addAll(views);

		request.setAttribute("guardList", guardList);
		request.setAttribute("referenceTypeList", references.entrySet());
		request.setAttribute("referenceFlagsList", TrackerItemFlagsOption.LIST);
		request.setAttribute("referenceFilterList", TrackerItemDetailsController.FILTER_LIST);
	}

	private Integer exec(EditTransitionForm form) {
		WorkflowTransitionDto transition = null;

		// The stored transition is looked up only when the form carries an id; without one, or
		// when none is found, a new transition is built.
		if (form.getTransition_id() != null) {
			transition = workflowTransitionDao.findById(form.getTracker().getId(), form.getTransition_id());
		}

		if (transition != null) {
			transition = (WorkflowTransitionDto) transition.clone();
		} else {
			transition = new WorkflowTransitionDto();
			transition.setTracker(form.getTracker());
			// Only new transitions get default permissions; existing ones keep those on the clone.
			setDefaultTransitionPermissions(transition);
		}
		transition.setTracker(form.getTracker());

		transition.setFromStatus(form.getFromStatusDto());
		transition.setToStatus(form.getToStatusDto());
		// The name is set for a new transition, or when the posted name differs from the localized
		// label of the current name. Example: current name "Close" whose label resolves to
		// "Close"; posting "Close" keeps it, posting "Done" stores "Done".
		if (transition.getId() == null || !StringUtils.equals(form.getName(),
				form.getText("tracker.transition." + transition.getName() + ".label", transition.getName())))  {
			transition.setName(form.getName());
		}
		transition.setDescription(form.getDescription());
		transition.setDescriptionFormat(form.getDescriptionFormat());
		transition.setGuard(form.getGuardDto());
		transition.setActionClass(form.getActionClass());
		transition.setFieldUpdates(form.getFieldUpdates());
		transition.setRefFieldUpdates(form.getRefFieldUpdates());

		// create is called for new and existing transitions alike, and the id that exec returns is
		// read after this call.
		workflowTransitionDao.create(transition);

		// Checks whether the target status already has field permissions configured.
		Collection<TrackerLayoutLabelDto> permissions = trackerLayoutDao.findPermissionsByTracker(transition.getTracker().getId(), transition.getToStatusId());

		//if there is no permissions then set default one
		if (permissions == null || permissions.isEmpty()) {
			setDefaultTargetNodePermissions(transition);
		}

		return transition.getId();
	}

	/**
	 * Defaults grant the submitter plus each role of the tracker's project, each role at level 1.
	 */
	private void setDefaultTransitionPermissions(WorkflowTransitionDto transition) {
		List<RoleDto> roles = roleDao.findByProjectId(transition.getTracker().getProject().getId());
		Set<AccessPermissionDto> defaultPermissions = new HashSet<AccessPermissionDto>(1 + roles.size());

		defaultPermissions.add(WorkflowTransitionDto.GRANTED_TO_SUBMITTER);

		for(RoleDto role : roles) {
			defaultPermissions.add(new AccessPermissionDto(role, 1));
		}
		transition.setAccessPermissions(defaultPermissions);
	}

	private void setDefaultTargetNodePermissions(WorkflowTransitionDto transition) {
		Integer trackerId = transition.getTracker().getId();
		Integer statusId = transition.getToStatusId();
		// Copies the "any state" permissions, those with a null status, onto the transition's
		// target status.
		Collection<TrackerLayoutLabelDto> permissions = trackerLayoutDao.findPermissionsByTracker(trackerId, null);

		trackerLayoutDao.setPermissions(trackerId, statusId, permissions);
	}
}
