/*
 * Struts form that carries the tracker id, the selected transition, and the transition permission
 * checkboxes as a map from access key to TRUE. It also carries the set of overloaded keys and the
 * icon markup for each workflow action listener. reset runs before request parameters are bound,
 * so it empties the checkbox map and rebuilds the icon map each time. Keys follow the
 * "transitionId-roleId" or "transitionId--fieldId" format used by EditTransitionPermissionAction.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.impl.DefaultWorkflowListener;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class EditTransitionPermissionForm extends ActionForm {
	private String tracker_id = null;
	private String selectedTransitionId = null;
	private Map<String,Boolean> transPerms;
	private Map<String,String> actionIcon = new HashMap<>();
	private Map<String,Boolean> overrides;

	public String getTracker_id() {
		return tracker_id;
	}
	public void setTracker_id(String id) {
		// Blank or whitespace-only ids are stored as null.
		tracker_id = StringUtils.trimToNull(id);
	}

	public TrackerDto getTracker() {
		return TrackerDaoImpl.getInstance().findById(NumberUtils.createInteger(tracker_id));
	}

	/**
	 * Returns the icon markup of each workflow action listener, keyed by listener id
	 */
	public Map<String, String> getActionIcon() {
		return actionIcon;
	}

	public Map<String,Boolean> getTransPerms() {
		return transPerms;
	}

	public void setTransPerms(Map<String,Boolean> transPerms) {
		this.transPerms = transPerms;
	}

	/**
	 * Only TRUE values are stored; FALSE or null removes the key, so the map holds only checked
	 * boxes. The map is created on the first TRUE.
	 */
	public void setTransPerm(String key, Boolean value) {
		if (Boolean.TRUE.equals(value)) {
			if (transPerms==null)
				transPerms = new HashMap<String,Boolean>();
			transPerms.put(key, value);
		} else if (transPerms!=null) {
			transPerms.remove(key);
		}
	}

	public Boolean getTransPerm(String key) {
		// Never returns null: a missing key or an absent map reads as FALSE.
		Boolean value = transPerms!=null ? transPerms.get(key) : null;
		return value!=null ? value : Boolean.FALSE;
	}

	public String getSelectedTransitionId() {
		return selectedTransitionId;
	}
	public void setSelectedTransitionId(String selectedTransitionId) {
		this.selectedTransitionId = selectedTransitionId;
	}

	/**
	 * The transition access keys whose permissions are overloaded.
	 */
	public Map<String,Boolean> getOverrides() {
		return overrides;
	}
	public void setOverrides(Map<String, Boolean> overrides) {
		this.overrides = overrides;
	}

	/**
	 * Reset form data to default values.
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Reset all checkbox states
		super.reset(mapping, request);
        // Browsers do not submit unchecked boxes, so clearing here is what lets an unchecked box
        // end up false after binding.
        transPerms = null;

        // Rebuilt on every reset from the listeners that are registered at that moment.
        actionIcon.clear();
        for(DefaultWorkflowListener listener : EventMulticaster.getInstance().getListeners(DefaultWorkflowListener.class)) {
			// The listener whose id is "defaultWorkflowListener" gets no icon entry.
			if(!"defaultWorkflowListener".equals(listener.getId())) {
	            String iconUrl = listener.getIconUrl();

	            if(StringUtils.isNotBlank(iconUrl)) {
		            // With context path "/cb" and icon URL "/img/a.png", src becomes
		            // "/cb/img/a.png", the title is the listener label and the alt text is its id.
		            StringBuilder buf = new StringBuilder(80);
		            buf.append("<img src=\"").append(request.getContextPath()).append(iconUrl);
		            buf.append("\" title=\"").append(listener.getLabel());
		            buf.append("\" alt=\"").append(listener.getId()).append("\"/>");
		            iconUrl = buf.toString();
	            } else {
	            	// A listener with no icon URL is shown by its id alone.
	            	iconUrl = listener.getId();
	            }

	            actionIcon.put(listener.getId(), iconUrl);
			}
		}

	}
}
