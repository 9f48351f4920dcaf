/*
 * Form bean for the tracker settings page: it carries the submitted fields to TrackerConfigAction
 * and supplies the page with lists of template trackers, tracker types and email inboxes.
 * setInitialValues fills it once per instance, loading an existing tracker's stored values when
 * the id is positive. reset runs per request, capturing the user and locale the list getters rely
 * on and clearing the checkboxes. validate skips checks on delete and, for a new tracker, rejects
 * a name already used in the current project.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.InboxDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

/**
 * TrackerConfigForm - extracts/submits Form data.
 *
 */
public class TrackerConfigForm extends ValidatorForm
{
	/**
	 * The logger instance for this class.
	 */
	private static final Logger log = Logger.getLogger(TrackerConfigForm.class);
	/**
	 * Shared by validate and isPossibleTemplate.
	 */
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	private int desc_id;
	private String description;
	private String descriptionFormat;
	private Integer trackerId;
	private String trackerName;
	private String trackerKeyName;
	/**
	 * -1 means no template; the action treats any value <= 0 as none.
	 */
	private int templateTrackerId = -1;
	/**
	 * Set in reset and used to query the trackers offered as templates.
	 */
	private UserDto user = null;
	private Locale locale;
	private boolean workflowActive;
	/**
	 * Selects category-type trackers and types in the list getters; reset sets it from the CMDB
	 * request parameter.
	 */
	private boolean CMDB;
	private boolean copyConfig;
	private boolean template = false;
	private Integer inboxId;

	public int getTracker_id()
	{
		// An unset id reads as -1, which callers treat as a new tracker.
		return trackerId == null ? -1 : trackerId.intValue();
	}

	public void setTracker_id(int id)
	{
		this.trackerId = new Integer(id);
	}

	public int getDescId()
	{
		return desc_id;
	}

	public void setDescId(int id)
	{
		desc_id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String s)
	{
		// Trims to empty, like the other text setters.
		description = StringUtils.trimToEmpty(s);
	}

	public String getDescriptionFormat()
	{
		return descriptionFormat;
	}

	public void setDescriptionFormat(String s)
	{
		// Null becomes ""; the action turns an empty format back into null with trimToNull.
		descriptionFormat = StringUtils.trimToEmpty(s);
	}

	public void setTracker_name(String n)
	{
		trackerName = StringUtils.trimToEmpty(n);
	}

	public String getTracker_name() {
		return this.trackerName;
	}
	
	public String getTrackerKeyName()
	{
		return trackerKeyName;
	}

	/**
	 * Unlike name and description, the key name is stored untrimmed.
	 */
	public void setTrackerKeyName(String trackerShortName) {
		this.trackerKeyName = trackerShortName;
	}

	public void setInitialValues(Object tracker_id)
	{
		// Only the first call on an instance loads values; once trackerId is set, later calls
		// change nothing. The argument's string form must parse as an int.
		boolean newForm = this.trackerId == null;
		if (newForm)
		{
			this.trackerId = new Integer(Integer.parseInt(tracker_id.toString()));
			setTemplateTrackerId(-1);
			desc_id = -1;
			description = "";
			trackerName = "";
			trackerKeyName = "";
			copyConfig = false;
			if (getTracker_id()<=0)
			{
				// A new tracker starts with workflow switched on.
				setUsingWorkflow(true);
			}
			else
			{
				loadTrackerDetails();
			}
		}
	}

	private void loadTrackerDetails()
	{
		// When no tracker is found, only a warning is logged and the blank defaults set above
		// remain.
		TrackerDto tracker = TrackerDaoImpl.getInstance().findById(trackerId);
		if (tracker == null)
		{
			log.warn("Tracker not found with ID: "+trackerId);
		}
		else
		{
			setTracker_name(tracker.getName());
			setTrackerKeyName(tracker.getKeyName());
			setDescId(tracker.getType().getId());
			setDescription(tracker.getDescription());
			setDescriptionFormat(tracker.getDescriptionFormat());
			setUsingWorkflow(tracker.isUsingWorkflow());
			setTemplateTrackerId(tracker.getTemplateId()!=null ? tracker.getTemplateId() : -1);
			this.setCMDB(tracker.isCategory());
			this.setTemplate(tracker.isTemplate());
			// load inbox assignment
			
			InboxDto inbox = InboxDaoImpl.getInstance().findByTarget(ReferenceDto.of(tracker));
			// A tracker with no inbox targeting it gets a null inbox id.
			setInboxId(inbox != null ? inbox.getId() : null);
			
		}
	}

	/**
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		this.user = (UserDto)request.getUserPrincipal();
		this.locale = request.getLocale();
		// Checkboxes are cleared first because unchecked boxes are not submitted; a submitted
		// value sets them true again during population.
		this.setUsingWorkflow(false);
		this.setTemplate(false);
		// Lets the page disable the workflow option when the workflow license feature is off.
		request.setAttribute("workflowDisabled", !LicenseCodeImpl.getInstance().isEnabled("workflow"));
		// Only the literal value "true" marks the form as CMDB.
		this.CMDB = "true".equals(request.getParameter("CMDB"));
	}

	public List<TrackerDto> getAvailableTrackersForTemplate()
	{
		TrackerManager manager = TrackerManager.getInstance();

		List<TrackerDto> trackers = manager.findByUser(user, false);
		// The tracker's current template is looked up even if it no longer passes the template
		// filter.
		TrackerDto parent = (this.templateTrackerId > 0 ? manager.findById(null, this.templateTrackerId) : null);

		if (trackers != null && trackers.size()>0)
		{
			// Copied so the removals do not touch the list the manager returned.
			trackers = new ArrayList<TrackerDto>(trackers);
			for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();)
			{
				if (!isPossibleTemplate(it.next()))
				{
					it.remove();
				}
			}

			// Keeps the current template selectable, e.g. a former template whose template flag
			// was cleared is added back.
			if (parent != null && !trackers.contains(parent))
			{
				trackers.add(parent);
			}

			if (trackers.size()>1)
			{
				Collections.sort(trackers);
			}
		}
		else if (parent != null)
		{
			// When the user has no trackers, only the current template is offered; with no
			// template either, the manager's null or empty result is returned as is.
			trackers = Collections.singletonList(parent);
		}

		return trackers;
	}

	protected boolean isPossibleTemplate(TrackerDto tracker)
	{
		// A candidate must match the CMDB kind and either be the current template or be flagged as
		// a template; for a tracker id >= 0, trackerDao.isTemplateOfTracker(trackerId, candidate
		// id) must also be false.
		return tracker != null
				&& TrackerTypeDto.isA(tracker.getType(), isCMDB())
				&& (this.trackerId==null || this.trackerId<0 || !trackerDao.isTemplateOfTracker(this.trackerId, tracker.getId()))
				&& (tracker.getId().intValue() == this.templateTrackerId || tracker.isTemplate());
	}

	public int getTemplateTrackerId()
	{
		return templateTrackerId;
	}

	public void setTemplateTrackerId(int i)
	{
		this.templateTrackerId = i;
	}

	public boolean isCopyConfig()
	{
		return copyConfig;
	}

	public void setCopyConfig(boolean copyConfig)
	{
		this.copyConfig = copyConfig;
	}

    /**
     * Executed right after {@link #reset(ActionMapping, HttpServletRequest)}.
     *
     * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
    	// in case of delete, don't validate data
		if(request.getParameter("DELETE") != null) {
			// dismiss validate, if delete is triggered
			return null;
		}

    	// The name uniqueness check runs only when the Validator rules pass and the tracker is
    	// new.
    	ActionErrors errors = super.validate(mapping, request);
        if (errors.isEmpty() && getTracker_id()<=0)
        {
            // make sure the new tracker will have a unique name
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			// Requires a current project on the request.
			TrackerDto tracker = trackerDao.findByNameAndProjectId(getTracker_name(), project.getId());
			if (tracker != null)
			{
				String msg = "Tracker "+"\""+getTracker_name()+"\"" + " already exists.";

                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
			}

        }
        return errors;
    }

	public List<TrackerTypeDto> getAvailableTypes()
	{
		// Sorted by localized names (keys tracker.type.<name>) only when there are at least two
		// types and reset has captured a locale.
		List<TrackerTypeDto> types = TrackerManager.getInstance().findTrackerTypes(isCMDB());
		if (types != null && types.size()>1 && this.locale != null)
		{
				Collections.sort(types, new NamedDto.NameComparator(this.locale, false) {
					TrackerManager trackerManager = TrackerManager.getInstance();
					@Override
					protected int collateStrings(String s1, String s2)
					{
						return super.collateStrings(
								trackerManager.getText(TrackerConfigForm.this.locale, "tracker.type."+s1, s1),
								trackerManager.getText(TrackerConfigForm.this.locale, "tracker.type."+s2, s2));
					}
				});
		}

		return types;
	}

	public boolean isUsingWorkflow()
	{
		// True only when the checkbox was set and the workflow license feature is enabled.
		return this.workflowActive && LicenseCodeImpl.getInstance().isEnabled("workflow");
	}

	public void setUsingWorkflow(boolean workflowActive)
	{
		this.workflowActive = workflowActive;
	}

	public void setCMDB(boolean flag)
	{
		CMDB = flag;
	}
	public boolean isCMDB()
	{
		return CMDB;
	}

	public void setTemplate(boolean template)
	{
		this.template = template;
	}
	public boolean isTemplate()
	{
		return template;
	}
	
	public Integer getInboxId() {
		return inboxId;
	}
	
	public void setInboxId(Integer inboxId) {
		this.inboxId = inboxId;
	}
	
	public List<InboxDto> getAvailableInboxes() {
		InboxDao inboxDao = InboxDaoImpl.getInstance();
		// The current inbox is placed first, ahead of the unused ones, so a tracker's existing
		// assignment stays selectable.
		List<InboxDto> result = inboxDao.findAllUnused();
		if(inboxId != null && inboxId > 0) {
			// if there was a preselected inbox, add it to the list
			InboxDto current = inboxDao.findById(inboxId);
			if(current != null) {
				List<InboxDto> merged = new ArrayList<>(result.size() + 1);
				merged.add(current);
				merged.addAll(result);
				result = merged;
			}
		}
		return result;
	}
}
