/*
 * A Struts form for the tracker configuration page, holding the name, key, type id, description,
 * template id and workflow and CMDB flags. setInitialValues fills a fresh form once and loads an
 * existing tracker's values through the DAO when the id is positive. reset runs before each
 * request is applied: it captures the user, clears the workflow flag and reads the CMDB parameter.
 * The CMDB flag and the tracker id decide which trackers are offered as templates and which types
 * are listed. validate skips delete requests and, for new trackers, adds a check for a duplicate
 * name within the project.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

public class TrackerConfigForm extends ValidatorForm {
	private static final Logger log = Logger.getLogger(TrackerConfigForm.class);
	/**
	 * A static DAO shared by all instances and used by isPossibleTemplate and validate.
	 */
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	private int desc_id;
	private String description;
	private String descriptionFormat;
	private Integer trackerId;
	private String trackerName;
	private String trackerKeyName;
	/**
	 * A value of -1 means no template; the action treats any value of zero or below as none.
	 */
	private int templateTrackerId = -1;
	/**
	 * Set in reset, and used as the owner when listing template candidates.
	 */
	private UserDto user = null;
	/**
	 * CMDB comes from the request in reset, or from the tracker's category flag in
	 * loadTrackerDetails.
	 */
	private boolean workflowActive, CMDB;
	private boolean copyConfig;

	public int getTracker_id() {
		// An unset id reads as -1, which the action treats as a new tracker.
		return trackerId == null ? -1 : trackerId.intValue();
	}

	public void setTracker_id(int id) {
		this.trackerId = new Integer(id);
	}

	public int getDescId() {
		return desc_id;
	}

	public void setDescId(int id) {
		desc_id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		// Like the other setters, a null description is trimmed to empty.
		description = StringUtils.trimToEmpty(s);
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String s) {
		descriptionFormat = StringUtils.trimToEmpty(s);
	}

	public void setTracker_name(String n) {
		trackerName = StringUtils.trimToEmpty(n);
	}

	public String getTracker_name() {
		return trackerName;
	}

	public String getTrackerKeyName() {
		return trackerKeyName;
	}

	public void setTrackerKeyName(String trackerShortName) {
		// Stored as given, without the trimming that the name and description setters apply.
		this.trackerKeyName = trackerShortName;
	}

	public void setInitialValues(Object tracker_id) {
		// The form is filled only while trackerId is still null; once it is set, later calls
		// change nothing.
		boolean newForm = trackerId == null;

		if (newForm) {
			// The id is parsed from the argument's string form, so "42" or Integer 42 both give
			// 42.
			this.trackerId = new Integer(Integer.parseInt(tracker_id.toString()));
			setTemplateTrackerId(-1);

			desc_id = -1;
			description = "";
			trackerName = "";
			trackerKeyName = "";
			copyConfig=false;
			// A new tracker starts with workflow on and needs no lookup.
			if (getTracker_id() <= 0) {
				setUsingWorkflow(true);
				return;
			}

			loadTrackerDetails();
		}
	}

	private void loadTrackerDetails() {
		TrackerDto tracker = TrackerDaoImpl.getInstance().findById(trackerId);
		if (tracker == null) {
			log.warn("Tracker not found with ID: " + trackerId);
		} else {
			setTracker_name(tracker.getName());
			setTrackerKeyName(tracker.getKeyName());
			setDescId(tracker.getType().getId());
			setDescription(tracker.getDescription());
			setDescriptionFormat(tracker.getDescriptionFormat());
			setUsingWorkflow(tracker.isUsingWorkflow());
			// A tracker with no template maps back to the form's -1.
			setTemplateTrackerId(tracker.getTemplateId() != null ? tracker.getTemplateId() : -1);
			setCMDB(tracker.isCategory());
		}
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		user = (UserDto) request.getUserPrincipal();
		// The flag is cleared before the request's values are applied, so an unchecked checkbox,
		// which submits nothing, stays false.
		setUsingWorkflow(false);
		request.setAttribute("workflowDisabled", !LicenseCodeImpl.getInstance().isEnabled("workflow"));
		// Only the exact parameter "true" turns CMDB on.
		CMDB = "true".equals(request.getParameter("CMDB"));
	}

	@SuppressWarnings("unchecked")
	public List<TrackerDto> getAvailableTrackersForTemplate() {
		List<TrackerDto> trackers = TrackerManager.getInstance().findByUser(user, false);
		if(trackers !=null && !trackers.isEmpty()){
			// Removals are done on a new ArrayList, so the list that findByUser returned is left
			// as it was.
			trackers = new ArrayList<TrackerDto>(trackers);

			//Removing the trackers that cannot be used as a template
			for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
				TrackerDto t = it.next();
				if ( ! isPossibleTemplate(t) ) {
					it.remove();
				}
			}
			if (trackers.size() > 1) {
				// The sort uses TrackerDto's natural ordering.
				Collections.sort(trackers);
			}
		}
		return trackers;
	}

	protected boolean isPossibleTemplate(TrackerDto tracker) {
		// A candidate must be non-null and of the CMDB or non-CMDB kind that matches this form;
		// when editing an existing tracker, isTemplateOfTracker(trackerId, candidate id) must also
		// be false.
		return tracker != null && TrackerTypeDto.isA(tracker.getType(), isCMDB())
				&& (trackerId == null || trackerId.intValue() < 0 || !trackerDao.isTemplateOfTracker(trackerId, tracker.getId()));
	}

	public int getTemplateTrackerId() {
		return templateTrackerId;
	}

	public void setTemplateTrackerId(int i) {
		templateTrackerId = i;
	}

	public boolean isCopyConfig() {
		return copyConfig;
	}

	public void setCopyConfig(boolean copyConfig) {
		this.copyConfig = copyConfig;
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Delete requests skip all validation; null means no errors.
		if (request.getParameter("DELETE") != null) {
			return null;
		}
		ActionErrors errors = super.validate(mapping, request);
		// The name check runs only for a new tracker and only when the configured validation
		// passed, and it looks within the current project.
		if (errors.isEmpty() && getTracker_id() <= 0) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			TrackerDto tracker = trackerDao.findByNameAndProjectId(getTracker_name(),project.getId());
			if (tracker != null) {
				String msg = "Tracker \"" + getTracker_name() + "\" already exists.";
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			}
		}
		return errors;
	}

	public List<TrackerTypeDto> getAvailableTypes() {
		// The offered types depend on the CMDB flag.
		return TrackerManager.getInstance().findTrackerTypes(isCMDB());
	}

	public boolean isUsingWorkflow() {
		// The stored flag is ANDed with the workflow license, so without that license this returns
		// false even after setUsingWorkflow(true).
		return workflowActive && LicenseCodeImpl.getInstance().isEnabled("workflow");
	}

	public void setUsingWorkflow(boolean workflowActive) {
		this.workflowActive = workflowActive;
	}

	public void setCMDB(boolean flag) {
	    this.CMDB = flag;
	}

	public boolean isCMDB() {
	    return this.CMDB;
	}
}
