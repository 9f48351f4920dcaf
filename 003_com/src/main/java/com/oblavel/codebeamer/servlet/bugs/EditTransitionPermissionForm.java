/*
 * Struts form bean that collects, for one tracker, which roles and whether the submitter or
 * assignee are granted each transition. Role grants arrive through setters keyed by a
 * "transitionId-roleId" string and are stored in a nested map per transition, while submitter and
 * assignee grants are flat maps per transition id. reset empties all three maps before each
 * population, so any key the request does not set reads back as false from the getters.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class EditTransitionPermissionForm extends ActionForm {
    /** tracker which is configured */
    private String tracker_id = null;

    private String selectedTransitionId = null;

    /** transitionId -> <roleId -> Boolean value> */
    private Map<String, Map<Integer, Boolean>> rolesGranted = new HashMap<String, Map<Integer, Boolean>>();
    /** The submitter is granted . */
    private Map<String, Boolean> submitterGranted = new HashMap<String, Boolean>();
    /** The assignee is granted . */
    private Map<String, Boolean> assigneeGranted = new HashMap<String, Boolean>();

    public String getTracker_id() {
        return this.tracker_id;
    }

    public void setTracker_id(String id) {
        // Blank or whitespace-only ids are stored as null rather than as an empty string.
        this.tracker_id = StringUtils.trimToNull(id);
    }

    public TrackerDto getTracker() {
    	// The stored id is parsed with NumberUtils.createInteger, so a non-numeric id throws
    	// NumberFormatException here.
    	return TrackerDaoImpl.getInstance().findById(NumberUtils.createInteger(this.tracker_id));
    }

    /**
     * @param transitionIdRoleId The compound key of the transition's and role's id
     */
    public void setRoleGranted(final String transitionIdRoleId, final Boolean value) {
    	// Splits on "-" and skips the delimiters, so "12-3" gives transition "12" and role 3. A
    	// key with no second token throws NoSuchElementException, and any tokens after the second
    	// are ignored.
    	final StringTokenizer st = new StringTokenizer(transitionIdRoleId, "-", false);
    	final String transitionId = st.nextToken();
    	final Integer roleId = new Integer(st.nextToken());

    	// Creates the inner role table lazily, the first time a role is set for a transition.
    	Map<Integer, Boolean> roleTable = rolesGranted.get(transitionId);
        if (roleTable == null) {
        	roleTable = new HashMap<Integer, Boolean>();
        	rolesGranted.put(transitionId, roleTable);
        }
        roleTable.put(roleId, value);
    }

    /**
     * @param transitionIdRoleId The compound key of the transition's and role's id
     */
    public Boolean getRoleGranted(final String transitionIdRoleId) {
    	// Parses the key the same way as setRoleGranted, so both sides must use the same
    	// "transitionId-roleId" format.
    	final StringTokenizer st = new StringTokenizer(transitionIdRoleId, "-", false);
    	final String transitionId = st.nextToken();
    	final Integer roleId = new Integer(st.nextToken());

        final Map<Integer, Boolean> roleTable = rolesGranted.get(transitionId);
        if (roleTable == null) {
            return Boolean.FALSE;
        }
        // A missing role entry or a stored null both yield false, because only an explicit TRUE
        // matches.
        return Boolean.TRUE.equals(roleTable.get(roleId));
    }

    /**
     * Returns the live map itself, so changes a caller makes alter the form's state.
     */
    public Map<String, Map<Integer, Boolean>> getRolesGranted() {
    	return this.rolesGranted;
    }

    public void setSubmitterGranted(final String transitionId, final Boolean value) {
        this.submitterGranted.put(transitionId, value);
    }

    /**
     * @param transitionId The id of the transition
     */
    public Boolean getSubmitterGranted(final String transitionId) {
        final Boolean value = this.submitterGranted.get(transitionId);
        // Transitions that were never set default to false.
        return (value != null ? value : Boolean.FALSE);
    }

    public void setAssigneeGranted(final String transitionId, final Boolean value) {
        this.assigneeGranted.put(transitionId, value);
    }

    /**
     * @param transitionId The id of the transition
     */
    public Boolean getAssigneeGranted(final String transitionId) {
        final Boolean value = this.assigneeGranted.get(transitionId);
        // Transitions that were never set default to false, as for the submitter.
        return (value != null ? value : Boolean.FALSE);
    }

    public String getSelectedTransitionId() {
		return selectedTransitionId;
	}

	public void setSelectedTransitionId(String selectedTransitionId) {
		this.selectedTransitionId = selectedTransitionId;
	}

	/**
     * Clears the granted role, submitter and assignee permissions.
     *
     * @param mapping
     *            The mapping used to select this instance.
     * @param request
     *            The servlet request we are processing.
     */
    @Override
    public void reset(final ActionMapping mapping, final HttpServletRequest request) {
    	// The maps are cleared only here, so grants from an earlier request would persist in a
    	// reused form without this call.
    	super.reset(mapping, request);

        this.rolesGranted.clear();
        this.submitterGranted.clear();
        this.assigneeGranted.clear();
    }
}
