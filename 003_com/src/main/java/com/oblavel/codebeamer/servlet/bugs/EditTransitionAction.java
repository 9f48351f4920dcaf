package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edit a tracker transition
 */
public class EditTransitionAction extends Action {

	private static final Logger log = Logger.getLogger(EditTransitionAction.class);

	/**
	 * @see org.apache.struts.action.Action#execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		EditTransitionForm editForm = (EditTransitionForm)form;
		final String trackerId = editForm.getTracker_id();
		// Stays null when the action is cancelled, and is then left out of the target URL.
		Integer transitionId = null;

		ActionForward forw = mapping.findForward("editing");

		if (forw == null) {
			if (!isCancelled(request)) {
				transitionId = exec(editForm);
			}
		}

		if(forw == null) {
			forw = mapping.findForward("success");	//	forward to global forward "success"
			String targetURL = forw.getPath() + "?tracker_id=" + trackerId;
			forw = new ActionForward( forw.getName(), targetURL, forw.getRedirect() );
			// Unless cancelled, forward to the "close" page with the transition id
			if(!isCancelled(request)) {
				forw = mapping.findForward("close");
				// The success URL with the transition id is encoded and passed as the "close"
				// page's targetURL parameter.
				targetURL += "&transitionId="+transitionId;
				targetURL = forw.getPath()+"?targetURL=" + URLCoder.encode(targetURL);
				forw = new ActionForward( forw.getName(), targetURL, forw.getRedirect() );
			}
		}

		log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
		return forw;
	}

	/**
	 * Save the transition of the form
	 * @return the Id of the saved transition.
	 */
	private Integer exec(final EditTransitionForm form) {
		WorkflowTransitionDto transition = null;

		if(form.getTransition_id() != null) {	//	we want to UPDATE the transition
			transition = WorkflowTransitionDaoImpl.getInstance().findById(form.getTracker().getId(), form.getTransition_id());
		}

		if( transition != null ) { //	we have update
			// A clone is changed so that the object returned by the DAO is left untouched until it
			// is stored.
			transition = (WorkflowTransitionDto)transition.clone();
		} else { //	we have insert
			transition = new WorkflowTransitionDto();
			// A new transition is granted to every role of the tracker's project.
			transition.setRolesGranted( RoleDaoImpl.getInstance().findByProjectId(form.getTracker().getProject().getId()) );
		}

		transition.setTracker(form.getTracker());
		transition.setFromStatus(form.getFromStatusDto());
		transition.setToStatus(form.getToStatusDto());
		transition.setName(form.getName());
		transition.setFieldUpdates(form.getFieldUpdates());
		// Used for both insert and update.
		WorkflowTransitionDaoImpl.getInstance().create(transition);

		// Permissions are read after storing, so a target status that already has permissions
		// keeps them.
		final Collection<TrackerLayoutLabelDto> permissions = TrackerLayoutDaoImpl.getInstance().findPermissionsByTracker(transition.getTracker().getId(), transition.getToStatusId());

		// no permissions for the target node - we assign defaults from the "global" default
		if(permissions == null || permissions.isEmpty()) {
			setDefaultTargetNodePermissions(transition);
		}

		return transition.getId();
	}

	private void setDefaultTargetNodePermissions(WorkflowTransitionDto wfdto) {
		//	create layout permissions
		final Integer trackerId = wfdto.getTracker().getId();
		final Integer statusId = wfdto.getToStatusId();
		List<TrackerLayoutLabelDto> items = new ArrayList<TrackerLayoutLabelDto>(64);

		//	get the default layout for any record to use as a base for the individual roles
		final Collection<TrackerLayoutLabelDto> permissions = TrackerLayoutDaoImpl.getInstance().findPermissionsByTracker(trackerId, null);
		for(TrackerLayoutLabelDto ld : permissions) {
			// Each entry is cloned so the shared defaults are not changed.
			ld = (TrackerLayoutLabelDto)ld.clone();
			ld.setStatusId(statusId);
			// Field ids 5 and 15 become visible and editable, 7 visible only; every other field
			// becomes hidden.
			switch(ld.getId()) {
			case 5:
			case 15:
				ld.setVisible(Boolean.TRUE);
				ld.setEditable(Boolean.TRUE);
				break;

			case 7:
				ld.setVisible(Boolean.TRUE);
				ld.setEditable(Boolean.FALSE);
				break;

			default:
				ld.setVisible(Boolean.FALSE);
				ld.setEditable(Boolean.FALSE);
			}
			items.add(ld);
		}
		//	do not reset the values for all states!
		TrackerLayoutDaoImpl.getInstance().setStatusConfig(trackerId, statusId, false,  null, items);
	}
}
