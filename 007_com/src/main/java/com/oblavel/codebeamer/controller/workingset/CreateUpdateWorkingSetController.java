/*
 * Spring form controller that creates, updates or deletes a user's working set of projects.
 * referenceData fills the form for editing from the stored working set, lists candidate projects
 * (narrowed by a full-text search when a filter is entered) and the administrators of each. A
 * FILTER parameter only redisplays the form and a DELETE parameter removes the set;
 * suppressValidation skips validation for both. onBind puts the current user on the form before
 * validate uses it for the duplicate-name check, and after a new set is created its id is stored
 * as the selected working set.
 */
package com.oblavel.codebeamer.controller.workingset;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.WorkingSetForm;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.search.IndexSearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to create or update a working set.
 */
public class CreateUpdateWorkingSetController extends CancellableFormController implements Validator {

	private static final Logger logger = Logger.getLogger(CreateUpdateWorkingSetController.class);

	/**
	 * Collaborators are injected through the setters below and must all be set before any request
	 * is handled.
	 */
	private WorkingSetManager workingSetManager;
	private WorkingSetDao workingSetDao;
	private ProjectManager projectManager;
	private SearchManager searchManager;
	private WorkingSetSelectorSupport workingSetSelectorSupport;

	/*
	 * (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors) throws Exception {

		ModelAndView mav;

		// The filter button submits the form only to rerun referenceData with the new filter;
		// nothing is saved and validation was already suppressed for this request.
		if (request.getParameter("FILTER") != null) {
			// Filter is in progress
			mav = showForm(request, errors, getFormView());
			return mav;
		}


		UserDto user = ControllerUtils.getCurrentUser(request);
		WorkingSetForm form = (WorkingSetForm) command;

		// Deleting needs an existing id; afterwards the selection falls back to all projects
		// because the deleted set can no longer be selected.
		if ((form.getWorkingSetId() != null) && (request.getParameter("DELETE") != null)) {
			// Delete the working set
			workingSetManager.delete(user, form.getWorkingSetId());
			workingSetSelectorSupport.selectAllProjects(request);
		} else {
			Integer workingSetId = createUpdate(user, form);
			// Tests the form's id, not the returned one, so only a newly created set becomes the
			// selected working set; updates leave the current selection alone.
			if (form.getWorkingSetId() == null) {
				String[] ids = {workingSetId.toString()};
				workingSetSelectorSupport.saveSelectedWorkingSet(request, null, ids);
			}
		}

		mav = new ModelAndView(getSuccessView());

		return mav;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#initBinder(javax.servlet.http.HttpServletRequest, org.springframework.web.bind.ServletRequestDataBinder)
	 */
	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Trims whitespace from every bound String; false keeps empty strings as "" instead of
		// null, so a name of "  A " is validated and saved as "A".
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#onBind(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected void onBind(HttpServletRequest request, Object command) throws Exception {

		super.onBind(request, command);

		WorkingSetForm form = (WorkingSetForm) command;
		// validate reads the user from the form, so it must be set here, during binding and before
		// validation.
		form.setUser(ControllerUtils.getCurrentUser(request));
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#referenceData(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);
		WorkingSetForm form = (WorkingSetForm) command;

		Map model = new HashMap();

		// Set name and description
		if (form.getWorkingSetId() != null) {

			model.put("workingSetId", form.getWorkingSetId());

			WorkingSetDto workingSet = workingSetDao.findById(user, form.getWorkingSetId());
			// A missing or inaccessible set is only logged; the form is still shown, without
			// stored data.
			if (workingSet == null) {
				logger.warn("Working Set not found. Id=" + form.getWorkingSetId());
			} else {
				// Do not overwrite the form data on a filter run
				if (StringUtils.isBlank(form.getName())) {
					form.setName(workingSet.getName());
				}
				if (StringUtils.isBlank(form.getDescription())) {
					form.setDescription(workingSet.getDescription());
				}
				form.setDescriptionFormat(workingSet.getDescriptionFormat());

				// Show the project that are in the working set so we can edit it
				form.setSelectedItemId(workingSetDao.getItemIds(workingSet.getId()));
			}
		}

		// Set available items
		Map<Integer, Set<UserDto>> projectAdmins = new HashMap<Integer, Set<UserDto>>();
		// projectAdmins is filled by getAvailableItems as a side effect, so it must be created
		// before this call.
		model.put("availableItems", getAvailableItems(user, form.getFilter(), form.getSelectedItemId(), projectAdmins));

		// add administrators of each project
		model.put("projectAdmins", projectAdmins);

		return model;
	}

	/**
	 * Returns null when no project is selected; for an id the user cannot load it logs a warning
	 * and returns that id without saving anything.
	 */
	private Integer createUpdate(UserDto user, WorkingSetForm form) throws AccessRightsException {

		if (form.getSelectedItemId() == null || form.getSelectedItemId().isEmpty()) {
			// No item selected
			return null;
		}

		// Loads the selected projects as the given user; this list replaces the set's contents on
		// create or update.
		List<ProjectDto> items = projectManager.findById(user, form.getSelectedItemId());

		// Create or update ?
		Integer workingSetId = null;
		WorkingSetDto workingSet;
		if (form.getWorkingSetId() == null) {
			workingSet = new WorkingSetDto();
			// Set user and form data
			saveFormDataToWorkingSet(form, user, workingSet);
			workingSetManager.create(user, workingSet, items);
			workingSetId = workingSet.getId();
		} else {
			workingSet = workingSetDao.findById(user, form.getWorkingSetId());
			if (workingSet != null) {
				// Set user and form data
				saveFormDataToWorkingSet(form, user, workingSet);
				workingSetManager.update(user, workingSet, items);
				workingSetId = workingSet.getId();
			} else {
				logger.warn(user + " has no access to workingSet-id:" + form.getWorkingSetId());
				workingSetId = form.getWorkingSetId();
			}
		}

		return workingSetId;
	}

	/**
	 * Copies only user, name, description and format; the project list is handed to the manager
	 * separately.
	 */
	private void saveFormDataToWorkingSet(WorkingSetForm form, UserDto user, WorkingSetDto workingSet) {
		// Set user and form data
		workingSet.setUser(user);
		workingSet.setName(form.getName());
		workingSet.setDescription(form.getDescription());
		workingSet.setDescriptionFormat(form.getDescriptionFormat());
	}

	/**
	 * @param user
	 * @param filter
	 * @param selectedItemIds
	 * @param projectAdmins receives the administrators of each returned project
	 * @return the available item (Projects) for the select box
	 * @throws SearchNotAvailableException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private List<ProjectDto> getAvailableItems(UserDto user, String filter, List<Integer> selectedItemIds, Map<Integer, Set<UserDto>> projectAdmins) throws IOException, IndexSearcherFactory.SearchNotAvailableException {

		// Starts empty, so a filter with no search hits shows only the projects already selected.
		List<ProjectDto> filtered = new ArrayList<ProjectDto>();

		if (StringUtils.isNotBlank(filter)) {
			// Filtered
			if (logger.isDebugEnabled()) {
				logger.debug("Looking for project list by filter: <" + filter + ">");
			}
			List<Integer> matchingProjIds = this.getMatchingProjects(filter);
			if (CollectionUtils.isNotEmpty(matchingProjIds)) {
				filtered = projectManager.findById(user, matchingProjIds);
			}

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Use all available projects.");
			}
			filtered = projectManager.findAll(user);
		}

		// Selected projects are appended when missing, so checked entries stay visible even when
		// the filter excludes them; the contains check, based on ProjectDto equality, avoids
		// listing a project twice.
		if (selectedItemIds != null && !selectedItemIds.isEmpty()) {
			List<ProjectDto> selected = projectManager.findById(user, Arrays.asList(selectedItemIds));

			for (ProjectDto proj : selected) {
				if (!filtered.contains(proj)) {
					filtered.add(proj);
				}
			}
		}

		// Administrators are looked up for the final list, including the appended selected
		// projects, and merged into the caller's map.
		projectAdmins.putAll( projectManager.findAdministratorUsers( filtered ) );

		return filtered;
	}

	/**
	 * Returns a list of matching project ids for the filter.
	 * @param pattern
	 * @return
	 * @throws SearchNotAvailableException
	 * @throws IOException
	 */
	private List<Integer> getMatchingProjects(String pattern) throws IOException, IndexSearcherFactory.SearchNotAvailableException {
		// Blank patterns give null; the only caller passes non-blank filters and tolerates null
		// through CollectionUtils.isNotEmpty.
		if (StringUtils.isBlank(pattern)) {
			return null;
		}
		String[] fields = {"text", "text", "text"};

		// Searches the project index with the pattern and returns the ids of the matching
		// projects.
		return searchManager.search(pattern, ProjectDto.class, fields, null);
	}

	/*
	 * Setters
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}
	public void setWorkingSetDao(WorkingSetDao workingSetDao) {
		this.workingSetDao = workingSetDao;
	}
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}
	public void setWorkingSetSelectorSupport(WorkingSetSelectorSupport workingSetSelectorSupport) {
		this.workingSetSelectorSupport = workingSetSelectorSupport;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.validation.Validator#supports(java.lang.Class)
	 */
	@Override
	public boolean supports(Class clazz) {
		// Only WorkingSetForm commands are validated by this controller.
		return WorkingSetForm.class.equals(clazz);
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.validation.Validator#validate(java.lang.Object, org.springframework.validation.Errors)
	 */
	@Override
	public void validate(Object target, Errors errors) {
		WorkingSetForm form = (WorkingSetForm)target;
		UserDto user = form.getUser();

		// A name clashes only with another set of the same user: if editing set 5 finds set 5 the
		// name is kept, but finding set 7, or any set while creating, rejects it.
		WorkingSetDto wrk = this.workingSetManager.findByName(user, form.getName());
		if (wrk != null) {
			if (form.getWorkingSetId()==null || !wrk.getId().equals(form.getWorkingSetId())) {
				String[] errorArgs = new String[] {"Name"};
				errors.rejectValue("name", "workingset.add.name.exists", errorArgs, "Name is already used");
			}
		}
		if (form.getSelectedItemId() == null || form.getSelectedItemId().isEmpty()) {
			// No message code is given, so the default text is what the view shows.
			errors.rejectValue("selectedItemId", null, "One or more projects must be selected");
		}
	}

	@Override
	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		// DELETE and FILTER requests skip validation, so a set can be deleted or the list filtered
		// even when the name or project selection would be rejected.
		return super.suppressValidation(request, command) || request.getParameter("DELETE") != null || request.getParameter("FILTER") != null;
	}

}
