/*
 * Handles the search page as a Spring form controller whose SearchForm command lives in the HTTP
 * session, so search settings persist between requests. A request counts as a submission when it
 * carries a filter or owner pattern. Binding then trims strings and normalizes the advanced flag,
 * and onSubmit runs and times the search through the search manager. Quick searches (no advanced
 * parameter) reset all but the filter and render the success view. Advanced searches render the
 * advanced view with the same option lists that referenceData builds, through populateFormLists,
 * for the initial form display.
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
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.IOException;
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

/**
 * Form controller for the Search page
 */
public class SearchController extends SimpleFormController implements LicenseAware {
    private static final Logger logger = Logger.getLogger(SearchController.class);

    /**
     * Bit flags, each a distinct power of two, so several item types can be OR-ed into one
     * searchOn mask; e.g. users plus trackers is 1 | 4 = 5.
     */
    public static final int SEARCH_ON_USER = 1;
    public static final int SEARCH_ON_PROJECT = 2;
    public static final int SEARCH_ON_TRACKER = 4;
    public static final int SEARCH_ON_FORUM = 16;
    public static final int SEARCH_ON_FORUM_ATTACHMENT = 32;
    public static final int SEARCH_ON_DOCUMENT = 64;
    public static final int SEARCH_ON_SRC_COMMIT = 1024;
    public static final int SEARCH_ON_LABEL = 2048;

    public static final int SEARCH_ON_ALL = 64511;
    public static final int SEARCH_ON_REPOSITORY = 4096;

    private ProjectDao projectDao;

    /**
     * workingSet manager
     */
    private WorkingSetManager workingSetManager;

    private SearchManager searchManager;

    private LicenseCode licenseCode;

    /**
     * View name used for advanced searches; quick searches use the inherited success view instead.
     */
    private String advancedSuccessView;

    /**
     * Is this form a submission ?
     *
     * Resets the searched item types of the session form, then treats the request as a submission
     * if it carries a filter or an owner pattern.
     */
    protected boolean isFormSubmission(HttpServletRequest request) {
        // Gets the session form, creating it if absent, and clears its item-type mask before
        // binding, so only this request's parameters decide which types are searched; a failure is
        // only logged at debug level and does not stop the submission check.
        try {
            SearchForm form = (SearchForm) formBackingObject(request);
            form.setSearchOn(0);
        }
        catch (Exception ex) {
            logger.debug(ex);
        }

        // Only these two parameters decide; a request with neither shows the form instead of
        // searching.
        return request.getParameter("filter") != null || request.getParameter("ownerPattern") != null;
    }

    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        String formAttrName = getFormSessionAttributeName(request);
        // One SearchForm per session, stored under the form's session attribute name, is reused
        // across page loads.
        SearchForm form = (SearchForm) request.getSession().getAttribute(formAttrName);

        if (form == null) {
            // First visit: create the command and store it so later calls return the same
            // instance.
            form = (SearchForm) createCommand();
            request.getSession().setAttribute(formAttrName, form);
        }

        return form;
    }

    // action related methods
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
                                                    BindException errors) throws IOException {
        Map model = errors.getModel();

        // save the filter in the session
        SearchForm form = (SearchForm) command;
        String formAttrName = getFormSessionAttributeName(request);
        // Stores the bound command so the next page load shows the last criteria.
        request.getSession().setAttribute(formAttrName, form);

        if (isQuickSearch(request)) {
            // Quick search: only the filter text from the request counts; every other criterion
            // reverts to its default.
            form.resetEverythingButFilterToDefaults();
        }

        // search
        UserDto user = ControllerUtils.getCurrentUser(request);
        long startTime = System.currentTimeMillis();
        SearchResults searchResults = searchManager.search(user, request.getLocale(), form, errors);

        model.put("searchResults", searchResults);
        long endTime = System.currentTimeMillis();
        // Converts elapsed milliseconds to seconds; e.g. 1500 ms gives 1.5.
        double time = (endTime - startTime) / 1000.0;
        model.put("time", new Double(time));
        String viewName = null;
        if (!isQuickSearch(request)) {
            viewName = advancedSuccessView;
            // Advanced results are shown alongside the form, so the option lists are rebuilt;
            // false leaves the bound working-set and search-in choices as they are instead of
            // reselecting the current working sets.
            populateFormLists(user, form, model, false);
        }
        else {
            viewName = getSuccessView();
        }
        logger.info("View <" + viewName + ">");
        ModelAndView mav = new ModelAndView(viewName, model);
        return mav;
    }

    @Override
    protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
        super.initBinder(request, binder);
        // Trims every bound String; the false argument keeps empty strings as empty rather than
        // turning them into null.
        binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
        // Only the advanced property uses the lenient boolean editor below.
        binder.registerCustomEditor(Boolean.class, "advanced", new AdvancedFieldPropertyEditor());
    }

    class AdvancedFieldPropertyEditor extends CustomBooleanEditor {

        public AdvancedFieldPropertyEditor() {
            // Accepts "true" and "false"; allowEmpty is true, so an empty value binds as null
            // instead of failing.
            super("true", "false", true);
        }

        /**
         * The advanced field may arrive as a comma separated list of strings, e.g. "false,",
         * which the boolean editor would not recognize.
         *
         * The function parses the text until the first comma.
         *
         */
        public void setAsText(String text) throws IllegalArgumentException {
            if (text != null) {
                // E.g. "false," splits to ["false"], so "false" is parsed; "true,false" yields
                // "true".
                String firstPart = text.split(",")[0];
                text = firstPart;
            }
            super.setAsText(text);
        }

    }

    // preload related methods
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        SearchForm form = (SearchForm) command;
        Map<String, Object> data = new HashMap<String, Object>();
        // True: on initial display, the working sets the user has currently selected are
        // preselected in the form.
        populateFormLists(user, form, data, true);
        return data;
    }

    private boolean isQuickSearch(HttpServletRequest request) {
        // Advanced mode is signalled by the parameter's presence alone; its value is not looked at
        // here.
        return null == request.getParameter("advanced");
    }

    private Map<String, Object> populateFormLists(UserDto user, SearchForm searchForm,
                                                  Map<String, Object> data, boolean selectCurrentWorkingSet) {
        final boolean isAnonymous = Acl.isAnonymousUser(user);
        data.put("anonymousUser", isAnonymous);

        // Marks the form as advanced because these lists feed the advanced form view.
        searchForm.setAdvanced(true);
        searchForm.getSearchOn();

        // Projects
        List<ProjectDto> projects = projectDao.findAll(user);
        Collections.sort(projects);
        data.put("availableProjects", projects);
        // Selector height is clamped to 6..12 rows: 3 projects gives 6, 8 gives 8, 20 gives 12.
        data.put("projSelectorSize", Math.max(6, Math.min(12, projects == null ? 0 : projects.size())));

        if (!isAnonymous) {
            final List<WorkingSetDto> workingSets = workingSetManager.findAll(user);
            data.put("availableWorkingSets", workingSets);

            if (selectCurrentWorkingSet) {
                final List<String> selected = new ArrayList<String>();

                for (final WorkingSetDto set : workingSets) {
                    // Boolean.TRUE.equals treats a null flag as not selected.
                    if (Boolean.TRUE.equals(set.getSelected())) {
                        selected.add(set.getId().toString());
                    }
                }

                searchForm.setWsId(selected.toArray(new String[selected.size()]));

                int wsConf = workingSetManager.getConfiguration(user);

                // Search scope is "2" only under configuration 2 with at least one selected
                // working set; every other case, including anonymous users, gets "1".
                if (wsConf == 2) {
                    if (selected.isEmpty()) {
                        searchForm.setSearchIn("1");
                    }
                    else {
                        searchForm.setSearchIn("2");
                    }
                }
                else {
                    searchForm.setSearchIn("1");
                }
            }
        }
        else {
            searchForm.setSearchIn("1");
        }

        // Searchable items
        Map<String, Integer> searchCheckboxes = new LinkedHashMap<String, Integer>();
        Map<String, String> searchIcons = new LinkedHashMap<String, String>();

        searchCheckboxes.put("Accounts", SEARCH_ON_USER);
        searchIcons.put("Accounts", new UserDto().getIconUrl());

        searchCheckboxes.put("Projects", SEARCH_ON_PROJECT);
        searchIcons.put("Projects", new ProjectDto().getIconUrl());

        // Licensed types appear only when enabled; accounts, projects and tags are offered
        // regardless of license.
        if (licenseCode.isEnabled("documents")) {
            searchCheckboxes.put("Documents", SEARCH_ON_DOCUMENT);
            searchIcons.put("Documents", new ArtifactDto().getIconUrl());
        }

        if (licenseCode.isEnabled("trackers")) {
            searchCheckboxes.put("Trackers", SEARCH_ON_TRACKER);
            searchIcons.put("Trackers", new TrackerItemDto().getIconUrl());
        }

        if (licenseCode.isEnabled("forums")) {
            searchCheckboxes.put("Forums", SEARCH_ON_FORUM);
            searchIcons.put("Forums", new ForumPostDto().getIconUrl());

            searchCheckboxes.put("Forum Attachments", SEARCH_ON_FORUM_ATTACHMENT);
            // Forum attachments reuse the forum post icon.
            searchIcons.put("Forum Attachments", new ForumPostDto().getIconUrl());
        }

        searchCheckboxes.put("Tags", SEARCH_ON_LABEL);
        searchIcons.put("Tags", new LabelDto().getIconUrl());

        if (licenseCode.isEnabled("scm")) {
            searchCheckboxes.put("Repositories", SEARCH_ON_REPOSITORY);
            searchIcons.put("Repositories", new ScmRepositoryDto().getIconUrl());

            searchCheckboxes.put("Source commits", SEARCH_ON_SRC_COMMIT);
            searchIcons.put("Source commits", new ScmChangeSetDto().getIconUrl());
        }

        data.put("searchCheckboxes", searchCheckboxes);
        data.put("searchIcons", searchIcons);

        return data;
    }

    // bean methods
    /**
     * Set the WorkingSet manager.
     */
    public void setWorkingSetManager(WorkingSetManager workingSetManager) {
        this.workingSetManager = workingSetManager;
    }

    /**
     * Spring bean accessor and mutator.
     */
    public String getAdvancedSuccessView() {
        return advancedSuccessView;
    }

    /**
     * Spring bean accessor and mutator.
     */
    public void setAdvancedSuccessView(String advancedSuccessView) {
        this.advancedSuccessView = advancedSuccessView;
    }

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
}
