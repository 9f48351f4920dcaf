/*
 * Handles the quick and advanced search pages as a Spring form controller whose SearchForm lives
 * in the HTTP session across requests. Every request first clears the form's selected targets, and
 * it counts as a submission when a filter or owner pattern parameter is present. onSubmit decodes
 * the patterns for non-POST requests, runs SearchManager.search, and puts the results and the
 * elapsed seconds in the model. referenceData and the advanced path share populateFormLists, which
 * adds projects, working sets and license-gated target checkboxes to the model.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class SearchController extends SimpleFormController implements LicenseAware {

	private static final Logger logger = Logger.getLogger(SearchController.class);

	/**
	 * Bit flags for search targets, each one left shift of the previous one: USER=1, PROJECT=2,
	 * TRACKER=4, on up to LABEL=2048, so targets can be ORed into a single int.
	 */
	public static final int SEARCH_ON_USER = 1;
	public static final int SEARCH_ON_PROJECT = SEARCH_ON_USER << 1;
	public static final int SEARCH_ON_TRACKER = SEARCH_ON_PROJECT << 1;
	public static final int SEARCH_ON_TRACKER_ATTACHMENT = SEARCH_ON_TRACKER << 1;
	public static final int SEARCH_ON_FORUM = SEARCH_ON_TRACKER_ATTACHMENT << 1;
	public static final int SEARCH_ON_FORUM_ATTACHMENT = SEARCH_ON_FORUM << 1;
	public static final int SEARCH_ON_DOCUMENT = SEARCH_ON_FORUM_ATTACHMENT << 1;
	public static final int SEARCH_ON_BUILD = SEARCH_ON_DOCUMENT << 1;
	public static final int SEARCH_ON_SYMBOL = SEARCH_ON_BUILD << 1;
	public static final int SEARCH_ON_FILE = SEARCH_ON_SYMBOL << 1;
	public static final int SEARCH_ON_SRC_COMMIT = SEARCH_ON_FILE << 1;
	public static final int SEARCH_ON_LABEL = SEARCH_ON_SRC_COMMIT << 1;
	/**
	 * All twelve flags set: (2048 << 1) - 1 = 4095.
	 */
	public static final int SEARCH_ON_ALL = (SEARCH_ON_LABEL << 1) - 1;

	private ProjectDao projectDao;

	private WorkingSetManager workingSetManager;

	private SearchManager searchManager;

	private LicenseCode licenseCode;

	/**
	 * View used when the request carries an "advanced" parameter; quick searches use the
	 * configured success view instead.
	 */
	private String advancedSuccessView;

	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		try {
			// This may create and store the session form as a side effect, so a form exists even
			// on a first GET.
			SearchForm form = (SearchForm) formBackingObject(request);

			// clear the selected search targets before binding
			form.setSearchOn(0);
		} catch (Exception ex) {
			// ignore
			logger.debug(ex);
		}

		// Either parameter turns a plain GET link into a search, which bypasses Spring's default
		// POST-only check.
		return request.getParameter("filter") != null || request.getParameter("ownerPattern") != null;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// One SearchForm per session attribute name; createCommand runs only when the session has
		// none yet.
		String formAttrName = getFormSessionAttributeName(request);
		SearchForm form = (SearchForm) request.getSession().getAttribute(formAttrName);
		if (form == null) {
			form = (SearchForm) createCommand();
			request.getSession().setAttribute(formAttrName, form);
		}
		return form;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) {

		// Starting from the binding model keeps the command object and its errors available to the
		// view.
		Map model = errors.getModel();

		SearchForm form = (SearchForm)command;
		String formAttrName = getFormSessionAttributeName(request);
		// Storing it again keeps the session form in step with the object that was bound.
		request.getSession().setAttribute(formAttrName, form);

		if(isQuickSearch(request)) {
			// Without an "advanced" parameter the request is a quick search, so all criteria
			// except the filter go back to defaults.
			form.resetEverythingButFilterToDefaults();
		}
		String filterPattern = form.getFilter();
		String ownerPattern = form.getOwnerPattern();

		// Spring's base check is true only for POST. Parameters from other methods, such as links,
		// are decoded with Utils.decodeParameterString and written back so the form shows the
		// decoded text.
		if (!super.isFormSubmission(request)) {
			filterPattern = Utils.decodeParameterString(filterPattern);
			form.setFilter(filterPattern);

			ownerPattern = Utils.decodeParameterString(ownerPattern);
			form.setOwnerPattern(ownerPattern);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		long startTime = System.currentTimeMillis();

		SearchResults searchResults = searchManager.search(user, form, errors);
		model.put("searchResults", searchResults);

		long endTime = System.currentTimeMillis();
		// Milliseconds to seconds, for example 1250 ms gives 1.25.
		double time = (endTime - startTime) / 1000.0;
		model.put("time", new Double(time));

		String viewName = null;
		if(!isQuickSearch(request)) {
			viewName = advancedSuccessView;
			// Passing false keeps the working-set ids and searchIn the user just submitted instead
			// of resetting them to the stored selection.
			populateFormLists(user, form, model, false);
		} else {
			viewName = getSuccessView();
		}
		logger.info("View <" + viewName + ">");
		ModelAndView mav = new ModelAndView(viewName, model);

		return mav;
	}

	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);

		// Trims every bound String; false keeps empty strings as "" instead of null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
		binder.registerCustomEditor(Boolean.class, "advanced", new AdvancedFieldPropertyEditor());
	}

	/**
	 * Property editor for the Advanced search checkbox field. If the "advanced" parameter
	 * arrives with several comma separated values, only the first one is used.
	 */
	class AdvancedFieldPropertyEditor extends CustomBooleanEditor {

		/**
		 * Accepts only "true"/"false"; the third argument lets an empty value bind as null.
		 */
		public AdvancedFieldPropertyEditor() {
			super("true", "false", true);
		}

		@Override
		public void setAsText(String text) throws IllegalArgumentException {
			// For "true,false" only "true" is passed on, so a checkbox paired with a hidden field
			// still binds to one value.
			if (text != null) {
				final String[] parts = text.split(",");
				final String firstPart = parts[0];
				text = firstPart;
			}
			super.setAsText(text);
		}
	}

	/**
	 * Called when the form is shown, so the current working-set selection is preselected.
	 */
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		SearchForm form = (SearchForm)command;

		Map<String, Object> data = new HashMap<String, Object>();
		populateFormLists(user, form, data, true);

		return data;
	}

	private boolean isQuickSearch(HttpServletRequest request) {
		return request.getParameter("advanced") == null;
	}

	private Map<String, Object> populateFormLists(UserDto user, SearchForm searchForm, Map<String, Object> data, boolean selectCurrentWorkingSet) {
		boolean isAnonymous = Acl.isAnonymousUser(user);
		// Callers pass either the submit model or a fresh map; the JSP reads these keys from it.
		data.put("anonymousUser", isAnonymous);
		// Any page built here is the advanced form, so the flag is forced on.
		searchForm.setAdvanced(true);

		searchForm.getSearchOn();

		List<ProjectDto> projects = projectDao.findAll(user);
		Collections.sort(projects);
		data.put("availableProjects", projects);

		// Clamps the project list height to 6..12 rows: 3 projects give 6, 9 give 9, 20 give 12.
		int projSelectorSize = Math.max(6, Math.min(12, projects == null ? 0 : projects.size()));
		data.put("projSelectorSize", projSelectorSize);

		if (!isAnonymous) {
			List<WorkingSetDto> workingSets = workingSetManager.findAll(user);
			data.put("availableWorkingSets", workingSets);

			if (selectCurrentWorkingSet) {
				List<String> selected = new ArrayList<String>();
				// Collects the ids of the working sets flagged selected, as strings for the
				// multi-select.
				for (WorkingSetDto set : workingSets) {
					if (Boolean.TRUE.equals(set.getSelected())) {
						selected.add(set.getId().toString());
					}
				}
				searchForm.setWsId(selected.toArray(new String[selected.size()]));

				int wsConf = workingSetManager.getConfiguration(user);
				// With configuration 2, searchIn becomes "2" only when at least one set is
				// selected; any other configuration or an empty selection gives "1".
				if (wsConf == 2) {
					if (selected.isEmpty()) {
						searchForm.setSearchIn("1");
					} else {
						searchForm.setSearchIn("2");
					}
				} else {
					searchForm.setSearchIn("1");
				}
			}
		} else {
			// Anonymous users get no working sets and always "1".
			searchForm.setSearchIn("1");
		}

		// LinkedHashMaps keep insertion order, which is the order the checkboxes and icons are
		// rendered in.
		Map<String, Integer> searchCheckboxes = new LinkedHashMap<String, Integer>();
		Map<String, String> searchIcons = new LinkedHashMap<String, String>();

		// The literals 1, 2 and 2048 equal SEARCH_ON_USER, SEARCH_ON_PROJECT and SEARCH_ON_LABEL.
		// Accounts, Projects and Tags are always offered, while the other targets depend on
		// licenseCode.
		searchCheckboxes.put("Accounts", 1);
		// Icons come from a throwaway instance of each DTO type.
		searchIcons.put("Accounts", new UserDto().getIconUrl());

		if (licenseCode.isEnabled("trackers")) {
			searchCheckboxes.put("Trackers", SearchController.SEARCH_ON_TRACKER);
			searchIcons.put("Trackers", new TrackerItemDto().getIconUrl());

			searchCheckboxes.put("Tracker Attachments", SearchController.SEARCH_ON_TRACKER_ATTACHMENT);
			searchIcons.put("Tracker Attachments", new TrackerItemAttachmentDto().getIconUrl());
		}

		if (licenseCode.isEnabled("documents")) {
			searchCheckboxes.put("Documents", SearchController.SEARCH_ON_DOCUMENT);
			searchIcons.put("Documents", new ArtifactDto().getIconUrl());
		}

		searchCheckboxes.put("Projects", 2);
		searchIcons.put("Projects", new ProjectDto().getIconUrl());

		if (licenseCode.isEnabled("forums")) {
			searchCheckboxes.put("Forums", SearchController.SEARCH_ON_FORUM);
			searchIcons.put("Forums", new ForumPostDto().getIconUrl());

			searchCheckboxes.put("Forum Attachments", SearchController.SEARCH_ON_FORUM_ATTACHMENT);
			// Forum attachments reuse the forum post icon.
			searchIcons.put("Forum Attachments", new ForumPostDto().getIconUrl());
		}

		if (licenseCode.isEnabled("builds")) {
			searchCheckboxes.put("Builds", SearchController.SEARCH_ON_BUILD);
			searchIcons.put("Builds", new BuildDto().getIconUrl());
		}

		if (licenseCode.isEnabled("scm")) {
			searchCheckboxes.put("Source files", SearchController.SEARCH_ON_FILE);
			searchIcons.put("Source files", new SourceFileDto().getIconUrl());

			searchCheckboxes.put("Source symbols", SearchController.SEARCH_ON_SYMBOL);
			searchIcons.put("Source symbols", new SourceFileSymbolDto().getIconUrl());

			searchCheckboxes.put("Source commits", SearchController.SEARCH_ON_SRC_COMMIT);
			searchIcons.put("Source commits", new ScmChangeSetDto().getIconUrl());
		}

		searchCheckboxes.put("Tags", 2048);
		searchIcons.put("Tags", new LabelDto().getIconUrl());

		data.put("searchCheckboxes", searchCheckboxes);
		data.put("searchIcons", searchIcons);

		return data;
	}

	/**
	 * @param workingSetManager the workingSetManager to set
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		// Supplies working sets and the user's working-set configuration to populateFormLists.
		this.workingSetManager = workingSetManager;
	}

	/**
	 * @return the advancedSuccessView
	 */
	public String getAdvancedSuccessView() {
		return advancedSuccessView;
	}

	/**
	 * @param advancedSuccessView the advancedSuccessView to set
	 */
	public void setAdvancedSuccessView(String advancedSuccessView) {
		this.advancedSuccessView = advancedSuccessView;
	}

	public void setSearchManager(SearchManager searchManager) {
		// Produces the SearchResults placed in the model by onSubmit.
		this.searchManager = searchManager;
	}

	public void setProjectDao(ProjectDao projectDao) {
		// findAll(user) supplies the project list, which populateFormLists sorts in place.
		this.projectDao = projectDao;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.license.LicenseAware#getLicenseCode()
	 */
	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.license.LicenseAware#setLicenseCode(com.oblavel.codebeamer.license.LicenseCode)
	 */
	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		// Checked in populateFormLists for every licensed target, so it must be set before any
		// form is rendered.
		this.licenseCode = licenseCode;
	}

}
