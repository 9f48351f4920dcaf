/*
 * Runs a search across users, projects, documents, wiki pages, tracker items, repositories,
 * commits, labels, reports, trackers, baselines and branch items, and hands each hit type to the
 * view as its own page of results. The SearchForm is kept in the HTTP session. formBackingObject
 * creates or reuses it, and isFormSubmission clears its searchOn bits and decides whether the
 * request is a submission. onSubmit saves the user's settings, calls SearchManager.search and
 * builds one PaginatedDtoList for each Result whose filter bit is set in searchOn, resolving lazy
 * ReferenceDto entries through EntityCache. A request with no "advanced" parameter is a quick
 * search and uses the success view; otherwise the advanced view also gets the lists from
 * populateFormLists, which referenceData uses to display the form.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.SearchForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.search.SearchBoxesWithIcons;
import com.oblavel.codebeamer.controller.support.search.SearchControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.DataProviderControllerSupport;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettings;
import com.oblavel.codebeamer.controller.usersettings.AdvancedSearchUserSettingsManager;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.search.BaselineDto;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.search.IndexerInfo;
import com.oblavel.codebeamer.search.shared.BranchMarkerTrackerItemDto;
import com.oblavel.codebeamer.ui.view.action.ArtifactSearchInputBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Search controller for searching in everything: wikiPages, tracker items, documents
 *
 */
public class SearchController extends SimpleFormController implements LicenseAware {

	private static final Logger logger = Logger.getLogger(SearchController.class);

	/**
	 * Each SEARCH_ON_* value is a single bit, so several can be ORed into SearchForm.searchOn and
	 * tested with & against Result.filter in onSubmit.
	 */
	public static final int SEARCH_ON_USER = 0x0001;
	public static final int SEARCH_ON_PROJECT = 0x0002;
	public static final int SEARCH_ON_TRACKER = 0x0004;
	public static final int SEARCH_ON_DOCUMENT = 0x0040;
	public static final int SEARCH_ON_SRC_COMMIT = 0x0400;
	public static final int SEARCH_ON_LABEL = 0x0800;

	public static final int SEARCH_ON_REPOSITORY = 0x1000;
	public static final int SEARCH_ON_QUERY = 0x0100;
	public static final int SEARCH_ON_TRACKERS = 0x04000;
	public static final int SEARCH_ON_BASELINES = 0x08000;
	/**
	 * 0x10000 lies outside the bits of SEARCH_ON_ALL, so a searchOn of only SEARCH_ON_BRANCH_ITEMS
	 * shows the branchItems list but not the "all" list.
	 */
	public static final int SEARCH_ON_BRANCH_ITEMS = 0x10000;

	/**
	 * Equals the OR of every SEARCH_ON_* flag plus 0x2000 (the wikipages filter): 0x1 + 0x2 + 0x4
	 * + 0x40 + 0x100 + 0x400 + 0x800 + 0x1000 + 0x2000 + 0x4000 + 0x8000 = 64839. Adding a flag
	 * means updating this sum.
	 */
	public static final int SEARCH_ON_ALL = 64839;

	/**
	 * One result category: name is both the model key of its page and the prefix of its page
	 * request parameter ("usersPage"), filter is the bit tested against searchOn, and a null
	 * typeClass means the category takes every hit instead of the hits of one type.
	 */
	public static class Result {

		public String name;
		public int filter;
		public Integer typeId;
		//reference DTO type
		public Class<? extends IdentifiableDto> typeClass;

		public Result(String name, int filter, Integer typeId, Class<? extends IdentifiableDto> typeClass) {
			this.name = name;
			this.filter = filter;
			this.typeId = typeId;
			this.typeClass = typeClass;
		}

	}

	/**
	 * onSubmit walks this array in order, putting a page and a "show" flag into the model for each
	 * entry. The final "all" entry matches any searchOn that shares a bit with SEARCH_ON_ALL.
	 */
	private static final Result[] results = new Result[] { new Result("users", SEARCH_ON_USER, EntityCache.USER_TYPE, UserDto.class),
			new Result("projects", SEARCH_ON_PROJECT, EntityCache.PROJECT_TYPE, ProjectDto.class),
			new Result("documents", SEARCH_ON_DOCUMENT, EntityCache.ARTIFACT_TYPE, ArtifactDto.class),
			new Result("wikipages", 8192, EntityCache.ARTIFACT_TYPE, WikiPageDto.class),
			new Result("trackerItems", SEARCH_ON_TRACKER, EntityCache.TRACKER_ITEM_TYPE, TrackerItemDto.class),
			new Result("repositories", SEARCH_ON_REPOSITORY, EntityCache.REPOSITORY_TYPE, ScmRepositoryDto.class),
			new Result("commits", SEARCH_ON_SRC_COMMIT, SearchManager.SRC_COMMIT_TYPE, ScmChangeSetDto.class),
			new Result("labels", SEARCH_ON_LABEL, null, LabelDto.class),
			new Result("reports", SEARCH_ON_QUERY, EntityCache.ARTIFACT_TYPE, CbQLDto.class),
			new Result("trackers", SEARCH_ON_TRACKERS, EntityCache.TRACKER_TYPE, TrackerDto.class),
			new Result("baselinesResult", SEARCH_ON_BASELINES, EntityCache.ARTIFACT_TYPE, BaselineDto.class),
			new Result("branchItems", SEARCH_ON_BRANCH_ITEMS, EntityCache.TRACKER_ITEM_TYPE, BranchMarkerTrackerItemDto.class),
			new Result("all", SEARCH_ON_ALL, null, null) };

	private ProjectDao projectDao;
	private WorkingSetManager workingSetManager;

	private SearchManager searchManager;

	private LicenseCode licenseCode;
	private SearchControllerSupport searchControllerSupport;

	/** Holder of reference to 'advanced' success view */
	private String advancedSuccessView;

	private DataProviderControllerSupport dataProviderControllerSupport;

	private AdvancedSearchUserSettingsManager advancedSearchUserSettingsManager;

	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		try {
			SearchForm form = (SearchForm) formBackingObject(request);
			form.setSearchOn(0);
		} catch (Exception ex) {
			logger.debug(ex);
		}

		return request.getParameter("filter") != null || request.getParameter("ownerPattern") != null;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// The form is scoped to the session under the controller's form attribute name. It is
		// created once and then reused, so the settings of the previous search stay filled in.
		String formAttrName = getFormSessionAttributeName(request);
		SearchForm form = (SearchForm) request.getSession().getAttribute(formAttrName);
		if (form == null) {
			form = (SearchForm) createCommand();
			request.getSession().setAttribute(formAttrName, form);
		}
		return form;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws IOException {
		// Starting from the errors model puts the bound form and any binding errors into the model
		// that the view receives.
		Map model = errors.getModel();
		SearchForm form = (SearchForm) command;

		// Store the settings to the session, so when the form is loaded again the arguments were
		// kept.
		String formAttrName = getFormSessionAttributeName(request);
		request.getSession().setAttribute(formAttrName, form);

		// A running reindex only adds an info message; the search below still runs.
		IndexerInfo reindexInfo = Indexer.getInstance().getInfo();
		if (reindexInfo.getRunning()) {
			GlobalMessages.getInstance(request).info("indexing.reindex.running.warning");
		}

		if (isQuickSearch(request)) {
			// Clear the advanced search and set the defaults
			form.resetEverythingButFilterToDefaults();
		}

		// projIds is overwritten on every submit and becomes null when the request has no "projId"
		// parameter.
		form.setProjIds(request.getParameter("projId") != null ? request.getParameter("projId") : null);

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Settings are saved only for a known user. A blank last-modified duration is stored as
		// "all".
		if (user != null) {
			// Remember the advanced search settings of the user

			List<Integer> projectIds = new ArrayList<Integer>();
			if (form.getProjIdList() != null) {
				projectIds.addAll(dataProviderControllerSupport.convertIdStringList(form.getProjIds()));
			}

			AdvancedSearchUserSettings advancedSearchUserSettings = new AdvancedSearchUserSettings(StringUtils.isNotBlank(form.getLastModifiedAtDuration()) ? form.getLastModifiedAtDuration()
					: "all", projectIds, form.decodeSearchOnArtifact());

			advancedSearchUserSettingsManager.save(user, advancedSearchUserSettings);
		}

		// The flag is changed only when the parameter is present. Boolean.valueOf yields true only
		// for "true", ignoring case.
		if (request.getParameter("fromSearchPlugin") != null) {
			form.setFromSearchPlugin(Boolean.valueOf(request.getParameter("fromSearchPlugin")));
		}

		// do search
		long startTime = System.currentTimeMillis();
		SearchResults searchResults = searchManager.search(user, request.getLocale(), form, errors);

		// Resetting after the search keeps a quick search's last-modified filter from lingering in
		// the session form.
		if (isQuickSearch(request)) {
			// Reset the last modified filter after a quick search
			form.setLastModifiedAtDuration(null);
		}

		model.put("searchResults", searchResults);

		// When the search returns null, no result pages and no "show" flags are put into the
		// model.
		if (searchResults != null) {
			int searchOn = form.getSearchOn();

			// The page size is clamped to 25..500: "10" gives 25, "1000" gives 500, and a missing
			// or non-numeric value gives 25.
			int pageSize = Math.max(25, Math.min(500, NumberUtils.toInt(request.getParameter("pagesize"), 25)));
			for (Result result : results) {
				// Example: with searchOn = 0x5 (users and tracker items), "users", "trackerItems"
				// and "all" are shown, since 64839 & 0x5 != 0.
				boolean showResult = (searchOn & result.filter) != 0;

				if (showResult) {

					// Each category pages independently through its own parameter, such as
					// "trackerItemsPage=3". Values below 1, or values that are not numbers, give
					// page 1.
					int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(result.name + "Page"), 1));

					List<? extends IdentifiableDto> resultList = (result.typeClass == null ? searchResults.getHits() : searchResults.getTypeHits(result));

					// The empty PaginatedDtoList only carries pageNo and pageSize into getPage,
					// which cuts the requested page out of resultList.
					PaginatedDtoList<? extends IdentifiableDto> resultPage = PaginatedDtoList.getPage(resultList, new PaginatedDtoList(pageNo, pageSize, Collections.emptyList(), 0));

					if (resultPage.getList() != null && resultPage.getList().size() > 0) {
						List<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>(resultPage.getList().size());
						// First pass: a reference whose DTO is already loaded is replaced in place
						// by that DTO, and the rest are collected so they can be resolved in one
						// batch.
						for (ListIterator it = resultPage.getList().listIterator(); it.hasNext();) {
							Object item = it.next();
							if (item instanceof ReferenceDto) {
								ReferenceDto<?> ref = (ReferenceDto<?>) item;
								if (ref.getDto() == null) {
									refs.add(ref);
								} else {
									it.set(ref.getDto());
								}
							}
						}
						if (refs.size() > 0) {
							EntityCache entityCache = EntityCache.getInstance(user);
							entityCache.resolve(refs, false);

							// Second pass: only the entries that were still unresolved are
							// ReferenceDto at this point. Each is dropped, and the page total
							// reduced, when it is unusable; otherwise it is replaced by its
							// resolved DTO.
							for (ListIterator it = resultPage.getList().listIterator(); it.hasNext();) {

								Object item = it.next();

								if (item instanceof ReferenceDto) {

									ReferenceDto<?> ref = (ReferenceDto<?>) item;
									Object dto = ref.getDto();

									if (isReferenceUnsutiableForResults(dto, result.filter)) {
										it.remove();
										resultPage.decreaseTotal();
										continue;
									}

									if (dto instanceof TrackerItemDto) {
										final TrackerItemDto issue = (TrackerItemDto) dto;
										// A tracker item from a pull-request tracker is shown as
										// an ScmPullRequestDto when the cast succeeds; otherwise
										// it stays a plain TrackerItemDto.
										if (issue.getTracker() != null && issue.getTracker().isPullRequest()) {
											ScmPullRequestDto prq = ScmPullRequestDto.cast(issue);
											if (prq != null) {
												dto = prq;
											}
										}
									}
									it.set(dto);
								}
							}
						}
					}

					model.put(result.name, resultPage);
				}

				// The flag is put for every category, including hidden ones, as "show" plus the
				// capitalized name, e.g. "showTrackerItems" or "showBaselinesResult".
				model.put("show" + StringUtils.capitalize(result.name), showResult);
			}
		}

		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds become seconds for the view, e.g. 1500 ms gives 1.5. The time
		// covers the search and the paging above.
		double time = (endTime - startTime) / 1000d;
		model.put("time", new Double(time));

		String viewName = null;

		if (!isQuickSearch(request)) {
			viewName = advancedSuccessView;
			// Passing false leaves the working sets and searchIn that were just submitted on the
			// form untouched.
			populateFormLists(user, form, model, false);
		} else {
			viewName = getSuccessView();
		}

		logger.info("View <" + viewName + ">");

		return new ModelAndView(viewName, model);

	}

	/**
	 * Special case: we allow to display these referenced objects in one paginated page without type (Reference). For these type we need custom filters
	 *
	 * @param dto
	 *            - the DTO
	 * @param filterType
	 *            - one of the SEARCH_ON_* filter constants of this class
	 * @return true if this DTO is not usable for result list
	 */
	private boolean isReferenceUnsutiableForResults(Object dto, int filterType) {
		// A null DTO is a reference that EntityCache could not resolve, so it cannot be shown.
		boolean result = false;

		if (dto == null) {
			result = true;
		} else if (dto instanceof TrackerItemDto) {
			TrackerItemDto trackerItemDto = (TrackerItemDto) dto;
			// filter out branch items -- they are shown in branchitems results
			if (filterType == SEARCH_ON_TRACKER && trackerItemDto.getBranch() != null) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);

		// Trims every bound String. The false argument keeps an empty string as "" rather than
		// turning it into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));

		// "advanced" may arrive as a comma separated list of values; only the first one is used.
		binder.registerCustomEditor(Boolean.class, "advanced", new AdvancedFieldPropertyEditor());
	}

	/**
	 * Custom Boolean editor which processes the first part of "advanced" parameter
	 */
	class AdvancedFieldPropertyEditor extends CustomBooleanEditor {
		/**
		 * The third argument allows empty input, so empty text sets the property to null instead
		 * of failing.
		 */
		public AdvancedFieldPropertyEditor() {
			super("true", "false", true);
		}

		/**
		 * @see org.springframework.beans.propertyeditors.CustomBooleanEditor#setAsText(java.lang.String)
		 */
		@Override
		public void setAsText(String text) throws IllegalArgumentException {
			if (text != null) {
				// Only the text before the first comma is parsed: "true,false" gives true. Text
				// with no comma is parsed as it is.
				String firstPart = text.split(",")[0];
				text = firstPart;
			}

			super.setAsText(text);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		SearchForm form = (SearchForm) command;

		Map<String, Object> data = new HashMap<String, Object>();
		populateFormLists(user, form, data, true);

		return data;
	}

	private boolean isQuickSearch(HttpServletRequest request) {
		// Only the presence of "advanced" counts, so even "advanced=false" makes an advanced
		// search.
		return request.getParameter("advanced") == null;
	}

	/**
	 * Only populates form's lists for rendering on the JSP (no actual data)
	 *
	 * @param user
	 * @param searchForm
	 * @param data
	 * @param selectCurrentWorkingSet
	 *            set to true if the current working set will be selected
	 * @return the populated data map
	 */
	private Map<String, Object> populateFormLists(UserDto user, SearchForm searchForm, Map<String, Object> data, boolean selectCurrentWorkingSet) {

		boolean isAnonymous = Config.isAnonymousUser(user);
		data.put("anonymousUser", isAnonymous);

		// Every form rendered through this method is marked advanced, whatever the request asked
		// for.
		searchForm.setAdvanced(true);

		searchForm.getSearchOn();

		/*
		 * Projects
		 */
		List<ProjectDto> projects = projectDao.findAll(user);

		// Sort the projects
		Collections.sort(projects);

		data.put("availableProjects", projects);

		/*
		 * Working sets
		 */
		if (!isAnonymous) {
			List<WorkingSetDto> workingSets = workingSetManager.findAll(user);

			data.put("availableWorkingSets", workingSets);

			if (selectCurrentWorkingSet) {
				// Create the "what is selected" by the current user
				List<String> selected = new ArrayList<String>();
				// A working set is preselected only when getSelected() is Boolean.TRUE; a null
				// value counts as not selected.
				for (WorkingSetDto set : workingSets) {
					if (Boolean.TRUE.equals(set.getSelected())) {
						selected.add(set.getId().toString());
					}
				}

				searchForm.setWsId(selected.toArray(new String[selected.size()]));

				int wsConf = workingSetManager.getConfiguration(user);
				// 2: the user filters the search with working sets
				if (wsConf == 2) {
					if (selected.isEmpty()) {
						// The user has no set selected
						searchForm.setSearchIn("1");
					} else {
						searchForm.setSearchIn("2");
					}
				} else {
					// The user has no filtering with working sets set
					searchForm.setSearchIn("1");
				}
			}
		} else {
			searchForm.setSearchIn("1");
		}

		/*
		 * checkboxes. Split them, so we will be able to add extra data
		 */
		SearchBoxesWithIcons searchBoxesWithIcons = searchControllerSupport.createSearchCheckboxes(licenseCode, searchControllerSupport.createFieldListForAdvancedSearch());
		List<String> workingSetIds = searchForm.getWorkingSetIds();
		// The flag is set only for a non-empty id list without "-1"; otherwise the key is left out
		// of the model.
		if (workingSetIds != null && !workingSetIds.isEmpty() && !workingSetIds.contains("-1")) {
			data.put("filteredByWorkingSet", Boolean.TRUE);
		}
		data.put("searchCheckboxes", searchBoxesWithIcons.getSearchCheckboxes());
		data.put("searchIcons", searchBoxesWithIcons.getSearchIcons());
		// Keyed by the ArtifactSearchInputBuilder filter values, so the view can give the
		// baselines and trackers checkboxes extra CSS classes.
		Map<Integer, String> extraClasses = new HashMap<Integer, String>();
		extraClasses.put(ArtifactSearchInputBuilder.SEARCH_ON_BASELINES, "hiddenListElement");
		extraClasses.put(ArtifactSearchInputBuilder.SEARCH_ON_TRACKERS, "combinedListElement");
		data.put("extraClasses", extraClasses);

		return data;
	}

	/**
	 * @param workingSetManager
	 *            the workingSetManager to set
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	/**
	 * @return the advancedSuccessView
	 */
	public String getAdvancedSuccessView() {
		return advancedSuccessView;
	}

	/**
	 * @param advancedSuccessView
	 *            the advancedSuccessView to set
	 */
	public void setAdvancedSuccessView(String advancedSuccessView) {
		this.advancedSuccessView = advancedSuccessView;
	}

	/**
	 * @param searchManager
	 *            the searchManager to set
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * @param projectDao
	 *            the projectDao to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseAware#getLicenseCode()
	 */
	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseAware#setLicenseCode(com.oblavel.codebeamer.license.LicenseCode)
	 */
	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * @param searchControllerSupport the searchControllerSupport to set
	 */
	public void setSearchControllerSupport(SearchControllerSupport searchControllerSupport) {
		this.searchControllerSupport = searchControllerSupport;
	}

	public void setDataProviderControllerSupport(DataProviderControllerSupport dataProviderControllerSupport) {
		this.dataProviderControllerSupport = dataProviderControllerSupport;
	}

	public void setadvancedSearchUserSettingsManager(AdvancedSearchUserSettingsManager advancedSearchUserSettingsManager) {
		this.advancedSearchUserSettingsManager = advancedSearchUserSettingsManager;
	}

}
