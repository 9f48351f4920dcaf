/*
 * Spring MVC controller for the traceability browser, which lays out trackers, their items and the
 * links between them as levels. showMain renders the main page, either as a project-level tracker
 * picker or for one tracker, optionally at a revision or branch. The AJAX handlers fill that page
 * with the table, an item's traceability tab, view and branch lists and the candidate trackers for
 * adding a level. Named presets are kept as a list in the project attribute
 * "traceabilityBrowserSetting", which saveSetting and deleteSetting rewrite through
 * projectManager.update. Export is a GET that shows the options dialog, then a POST that builds an
 * Excel or Word file and hands it out through temporary storage.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Function;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.importexport.DocxMergeFieldExporter;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityBrowserExtendedSetting;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityBrowserSetting;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityEntity;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityParameters;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.support.traceability.TrackerParameter;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserExcelExporter;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserExportCommand;
import com.oblavel.codebeamer.controller.support.traceability.export.TraceabilityBrowserWordExporter;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Extends AbstractJsonController and supplies its logger through getLogger. Every handler resolves
 * the current user from the request itself, so the controller keeps no per-request state in
 * fields.
 */
@Controller
public class TraceabilityController extends AbstractJsonController {

	/**
	 * Shared static logger; getLogger at the end of the class returns this same instance.
	 */
	public static final Logger logger = Logger.getLogger(TraceabilityController.class);

	/**
	 * JSP view paths. SELECT_TRACKER_JSP is the fallback whenever showMain cannot work out a
	 * project or a readable tracker.
	 */
	private static final String MAIN_JSP = "/bugs/tracker/traceabilityBrowser/main.jsp";
	private static final String CONFIG_JPS = "/bugs/tracker/traceabilityBrowser/configuration.jsp";
	private static final String MANAGE_PRESETS_JPS = "/bugs/tracker/traceabilityBrowser/manageSettings.jsp";
	private static final String SELECT_TRACKER_JSP = "/agile/selectTracker.jsp";

	/**
	 * The bean qualified as "TraceabilityBrowser". It supplies entity conversion, presets,
	 * per-user settings and item traceability markup for most handlers.
	 */
	@Autowired
	@Qualifier("TraceabilityBrowser")
	private TraceabilityBrowserSupport support;

	/**
	 * Builds the HTML table, tree, permanent links and display parameters used by loadTraceability
	 * and by export.
	 */
	@Autowired
	private TraceabilityUISupport traceabilityUISupport;

	@Autowired
	private TemplateRenderer templateRenderer;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

    @Autowired
    private ProjectManager projectManager;

	/**
	 * Used only by showMain, to load a tracker as it stood at a requested revision.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	/**
	 * Supplies the recently visited projects that addCustomTracker lists first.
	 */
	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	/**
	 * Resolves branch hierarchies for getBranches and addCustomTracker. Its AccessRightsException
	 * is caught by both callers.
	 */
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Renders the item name (with permission checking) and the key/id label for the item
	 * traceability tab.
	 */
	@Autowired
	private DtoFieldRenderers dtoFieldRenderers;

	/**
	 * Takes one of two paths. Without tracker_id, it resolves a project (the request parameter
	 * first, then the session project) and lists that project's trackers so one can be chosen.
	 * With tracker_id, it loads the tracker, switches to the given revision if there is one, and
	 * fills the model with the entities, defaults, URLs and initial level parameters the browser
	 * page needs. Both paths render MAIN_JSP; the "projectLevel" attribute tells the page which
	 * mode it is in.
	 */
	@RequestMapping(value = "/proj/tracker/traceabilitybrowser.spr", method = RequestMethod.GET)
	public String showMain(final HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) final Integer projectId,
			@RequestParam(value = "tracker_id", required = false) final Integer trackerId,
			@RequestParam(value = "view_id", required = false) final Integer viewId,
			@RequestParam(value = "branchId", required = false) final Integer branchId,
			final TraceabilityParameters parameters,
			final Model model) {


		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		final String contextPath = request.getContextPath();
		// Not final, because it may be filled from the session project below.
		Integer projId = projectId;
		Baseline baseline = null;

		// Kept as the raw string so it can be appended unchanged to the preset URLs. It is parsed
		// to an Integer only for the revision lookup, which is given whatever tryToCreateInteger
		// yields for a missing or non-numeric value.
		final String revisionId = request.getParameter("revision");

		if(trackerId==null) {
			if(projId==null) {
				ProjectDto sessionProject = ControllerUtils.getCurrentProject(request);
				if (sessionProject!=null) {
					projId = sessionProject.getId();
				}
			}
			// Neither a tracker nor any project is known, so the user is sent to the tracker
			// selector instead of an empty browser.
			if(projId==null) {
				logger.warn("Tracker or project ID must be provided!");
				return SELECT_TRACKER_JSP;

			} else {
				// The same project query runs twice, once with FALSE and once with TRUE as the
				// last argument; the two results become the work and config tracker lists on the
				// page.
				final List<TrackerDto> workTrackers = trackerManager.findByProjects(user, Collections.singletonList(projId), Boolean.FALSE);
				final List<TrackerDto> configTrackers = trackerManager.findByProjects(user, Collections.singletonList(projId), Boolean.TRUE);
				model.addAttribute("contextPath", contextPath);
				model.addAttribute("projectLevel", Boolean.TRUE);
				model.addAttribute("traceabilityEnabled", String.valueOf(true));
				model.addAttribute("projectWorkTrackers", support.convertTrackerDtoListToEntityList(user, workTrackers, locale));
				model.addAttribute("projectConfigTrackers", support.convertTrackerDtoListToEntityList(user, configTrackers, locale));
				// The URL ends in "tracker_id=" so the page can append the id of the tracker the
				// user picks.
				model.addAttribute("browserUrl", contextPath + "/proj/tracker/traceabilitybrowser.spr?tracker_id=");
				model.addAttribute("manageSettingUrl", contextPath + "/traceabilityBrowser/managePresets.spr?proj_id="+ projId
					+ (revisionId != null ? "&revision=" + revisionId : ""));
			}
		} else {
			// findById may return null for an unknown or inaccessible id; that case falls back to
			// the tracker selector.
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			if (tracker == null) {
				logger.warn("Tracker not found or not readable: " + trackerId);
				return SELECT_TRACKER_JSP;
			}
			// The project is taken from the live tracker before any revision swap, so the
			// available entities, suggestions and admin check all refer to the current project.
			ProjectDto currentProject = tracker.getProject();

			// findRevision returns a wildcard revision, so it is cast through ArtifactRevision<?>.
			// The instanceof check below ensures the DTO is used only when it really is a
			// TrackerDto.
			@SuppressWarnings("unchecked")
			final ArtifactRevision<TrackerDto> rev = (ArtifactRevision<TrackerDto>)(ArtifactRevision<?>)artifactDao.findRevision(user,
					trackerId, Common.tryToCreateInteger(revisionId));

			// Only a found revision that holds a tracker replaces the tracker and sets the
			// baseline. Otherwise the head tracker is shown and baseline stays null.
			if (rev != null && rev.getDto() instanceof TrackerDto) {
				tracker = rev.getDto();
				baseline = rev.getBaseline();
			}

			final TraceabilityEntity currentTrackerEntity = support.createTrackerEntity(tracker, locale, user);

			final Map<String, List<TraceabilityEntity>> availableEntities = support.getAvailableEntities(user, currentProject, locale);

			// Boolean.valueOf on the stored string gives TRUE only for "true" in any case; null or
			// any other text gives FALSE.
			final Boolean showSuggestions = Boolean.valueOf(support.getShowSuggestionsUserSetting(user));

            // Starts as an empty map, so with suggestions off the "preferred" and "other" lookups
            // below put null into the model.
            Map<String, List<TraceabilityEntity>> combinedTrackersAndTypes = new HashMap<>();

            if (showSuggestions !=null && showSuggestions.equals(Boolean.TRUE)) {
                final Map<String, List<TraceabilityEntity>> referencingTrackersAndTypes = support.getReferencingTrackerAndTrackerTypes(trackerId,
                        null, locale, currentProject, user, contextPath);
                combinedTrackersAndTypes = support.combineTrackersAndTrackerTypes(user, referencingTrackersAndTypes, availableEntities);
            }
			final ReportSelectorSupport reportSelectorSupport = ReportSelectorSupport.getInstance();
			// A missing view id or the document view both become the all-items view, while any
			// other id passes through. For example, view 5 stays 5, and no view_id gives
			// ATV_ALL_ITEMS.
			final Integer currentViewId = viewId == null || TrackerViewManager.ATV_DOCUMENT_VIEW.equals(viewId) ? TrackerViewManager.ATV_ALL_ITEMS : viewId;

			model.addAttribute("contextPath", contextPath);
			model.addAttribute("currentTracker", currentTrackerEntity);
			model.addAttribute("currentTrackerDto", tracker);
			model.addAttribute("revisionId", revisionId);
			model.addAttribute("currentViewId", currentViewId);
			model.addAttribute("defaultViews", reportSelectorSupport.getPredefinedReports(user, null, null));
			model.addAttribute("excludePreviousLevelTypes", PersistenceUtils.grabIds(TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES));
			model.addAttribute("trackerTypeEntities", availableEntities.get("trackerTypes"));
			model.addAttribute("trackerEntities", availableEntities.get("trackers"));
			model.addAttribute("initialTrackerEntities", availableEntities.get("initialTrackers"));
            model.addAttribute("commitTypeId", TrackerTypeDto.CHANGESET.getId());
            model.addAttribute("preferredReferencingTrackersAndTypes", combinedTrackersAndTypes.get("preferred"));
            model.addAttribute("referencingTrackersAndTypes", combinedTrackersAndTypes.get("other"));
			model.addAttribute("exportToExcelImgUrl", contextPath + "/images/newskin/action/icon_excel_export_blue.png");
			model.addAttribute("exportUrl", contextPath + "/proj/tracker/traceabilitybrowser_export.spr?tracker_id=" + tracker.getId());
			model.addAttribute("exportColumnLimit", Integer.valueOf(8));
			model.addAttribute("changeTrackerUrl", contextPath + "/traceabilityBrowser/changeTracker.spr?tracker_id=" + tracker.getId());
			model.addAttribute("addTrackerUrl", contextPath + "/traceabilityBrowser/addTracker.spr?tracker_id=" + tracker.getId());
			model.addAttribute("configUrl", contextPath + "/traceabilityBrowser/configuration.spr");
			// Each *Setting attribute uses the request value when present and otherwise the
			// TraceabilityUISupport default. The raw values are added again later as current*
			// attributes, so the page can tell an explicit choice from a default.
			model.addAttribute("showAssociationsSetting", parameters.getShowIncomingAssociations() == null ? TraceabilityUISupport.DEFAULT_SHOW_INCOMING_ASSOCIATIONS : parameters.getShowIncomingAssociations());
			model.addAttribute("showRelationsSetting", parameters.getShowIncomingRelations() == null ? TraceabilityUISupport.DEFAULT_SHOW_INCOMING_REFERENCES : parameters.getShowIncomingRelations());
			model.addAttribute("showOutgoingAssociationsSetting", parameters.getShowOutgoingAssociations() == null ? TraceabilityUISupport.DEFAULT_SHOW_OUTGOING_ASSOCIATIONS : parameters.getShowOutgoingAssociations());
			model.addAttribute("showOutgoingRelationsSetting", parameters.getShowOutgoingRelations() == null ? TraceabilityUISupport.DEFAULT_SHOW_OUTGOING_REFERENCES : parameters.getShowOutgoingRelations());
			// The request carries "exclude folders" while the page expects "show folders", so the
			// value is inverted. FALSE gives TRUE, TRUE gives FALSE, and null uses the default.
			model.addAttribute("showFoldersSetting", parameters.getExcludeFoldersAndInformation() == null ? TraceabilityUISupport.DEFAULT_SHOW_FOLDERS_AND_INFORMATION : parameters.getExcludeFoldersAndInformation().equals(Boolean.FALSE) ? Boolean.TRUE : Boolean.FALSE);
			model.addAttribute("showChildrenSetting", parameters.getShowChildren() == null ? TraceabilityUISupport.DEFAULT_SHOW_CHILDREN : parameters.getShowChildren());
			model.addAttribute("showDescriptionSetting", parameters.getShowDescription() == null ? TraceabilityUISupport.DEFAULT_SHOW_DESCRIPTION : parameters.getShowDescription());
			model.addAttribute("ignoreRedundantsSetting", parameters.getIgnoreRedundants() == null ? TraceabilityUISupport.isIgnoreRedundantsInBrowser() : parameters.getIgnoreRedundants());
			model.addAttribute("showSuggestions", showSuggestions);
			model.addAttribute("traceabilityEnabled", String.valueOf(true));
			model.addAttribute("baseline", baseline);
			model.addAttribute("levelReferenceTypes", parameters.getLevelReferenceTypes());

			// Preset or permanent-link requests bring their own initial level list. Otherwise a
			// list of "trackerId viewId" is built, with the branch id appended when there is one.
			// For example, tracker 12, view 3 and branch 7 give "12 3 7", and without a branch "12
			// 3".
			if (parameters.getInitialTrackerList() != null) {
				model.addAttribute("currentInitialTrackerList", parameters.getInitialTrackerList());
				model.addAttribute("currentInitialTrackerParameters", support.parseInitialParameters(user,
					locale, currentProject, parameters.getInitialTrackerList()));
			} else {
				model.addAttribute("currentInitialTrackerList", trackerId.toString() + " " + currentViewId.toString()
                        + (branchId != null ? " " + branchId : ""));
                // If no parameter can be built for the requested id, it is tried again with the id
                // of the loaded tracker DTO, which may have come from a revision.
                TrackerParameter trackerParameter = support.createTrackerParameter(user, locale, currentProject, trackerId, currentViewId, branchId);
                if (trackerParameter == null) {
                    trackerParameter = support.createTrackerParameter(user, locale, currentProject, tracker.getId(), currentViewId, branchId);
                }

				model.addAttribute("currentInitialTrackerParameters", Collections.singletonList(trackerParameter));
				model.addAttribute("shouldDisplayFilter", Boolean.TRUE); // by default hide filter but if there is one we should display
			}

            // The CbQL arrives URL-encoded and is decoded before it reaches the page. Its presence
            // also forces the filter to be shown.
            if (parameters.getInitialCbQL() != null) {
                model.addAttribute("currentInitialCbQL", URLCoder.decode(parameters.getInitialCbQL()));
                model.addAttribute("shouldDisplayFilter", Boolean.TRUE);
            }

			if (parameters.getTrackerList() != null) {
				model.addAttribute("currentTrackerList", parameters.getTrackerList());
				model.addAttribute("currentTrackerParameters", support.parseParameters(user, locale,
					currentProject, parameters.getTrackerList()));
			}

			model.addAttribute("currentShowAssociation", parameters.getShowIncomingAssociations());
			model.addAttribute("currentShowRelation", parameters.getShowIncomingRelations());
			model.addAttribute("currentShowOutgoingAssociation", parameters.getShowOutgoingAssociations());
			model.addAttribute("currentShowOutgoingRelation", parameters.getShowOutgoingRelations());
			model.addAttribute("currentShowChildren", parameters.getShowChildren());
	        model.addAttribute("currentShowDescription", parameters.getShowDescription());
			model.addAttribute("currentIgnoreRedundants", parameters.getIgnoreRedundants());
			model.addAttribute("currentExcludeFolders", parameters.getExcludeFoldersAndInformation());
			// Used by the page to decide whether to offer project-admin actions, such as shared
			// presets.
			model.addAttribute("userIsProjectAdmin", EntityCache.getInstance(user).isProjectAdmin(currentProject.getId()));

			model.addAttribute("browserUrl", contextPath + "/proj/tracker/traceabilitybrowser.spr?tracker_id=");
			model.addAttribute("saveSettingUrl", contextPath + "/traceabilityBrowser/saveSetting.spr");
			model.addAttribute("manageSettingUrl", contextPath + "/traceabilityBrowser/managePresets.spr?tracker_id=" + tracker.getId()
					+ (revisionId != null ? "&revision=" + revisionId : ""));

			// An explicit branchId is looked up and narrowed to a BranchDto when it is readable.
			// If no branchId is given but the tracker itself is a branch, that tracker is used,
			// and the "branchId" attribute is then null while "branch" is set.
			BranchDto branchDto = null;
			if (branchId != null) {
				TrackerDto branch = trackerManager.findById(user, branchId);
				if (branch != null) {
					branchDto = BranchDto.narrow(branch);
				}
			} else if (tracker.isBranch()) {
				branchDto = BranchDto.narrow(tracker);
			}
			if (branchDto != null) {
				model.addAttribute("branchId", branchId);
				model.addAttribute("branch", branchDto);
			}
		}
		return MAIN_JSP;
	}

	/**
	 * Returns an HTML fragment for an item's traceability tab, or an empty string when the id is
	 * missing or the item cannot be read. The output is, in order: the top arrow with outgoing
	 * traceability, then the item's own HTML, then the bottom arrow with incoming traceability.
	 * Each markup block is converted from wiki markup to HTML separately.
	 */
	@RequestMapping(value = "/proj/tracker/loadItemTraceability.spr", method = RequestMethod.GET)
	@ResponseView
	public String loadItemTraceabilityTab(
		final HttpServletRequest request,
		@RequestParam("itemId") final Integer itemId,
		@RequestParam(value = "baselineId", required = false) final Integer baselineId,
		@RequestParam(value = "showAssociations", required = false) Boolean showAssociations,
		@RequestParam(value = "showDescription", required = false) Boolean showDescription,
		@RequestParam(value = "showSCM", required = false) Boolean showSCM,
		@RequestParam(value = "ignoreRedundants", required = false) Boolean ignoreRedundants,
		@RequestParam(value = "depth", required = false) Integer depth) {

		if (itemId == null) {
			return "";
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = trackerItemManager.findById(user, itemId);
		if (item == null) {
			return "";
		}

		// Defaults for omitted flags: associations shown, descriptions and SCM hidden, redundant
		// links handled by the tab-level setting, and depth 2 levels.
		showAssociations = showAssociations == null ? Boolean.TRUE : showAssociations;
		showDescription = showDescription == null ? Boolean.FALSE : showDescription;
		showSCM = showSCM == null ? Boolean.FALSE : showSCM;
		ignoreRedundants = ignoreRedundants == null ? TraceabilityUISupport.isIgnoreRedundantsInTab() : ignoreRedundants;
		// item is known to be non-null here.
		boolean showChildren = item.isA(TrackerTypeDto.TESTRUN);
		// Children are expanded only for test run items; no request parameter can change this.
		depth = depth == null ? 2 : depth;

		final String itemSummary = dtoFieldRenderers.renderNameWithPermissionChecking(user, request.getLocale(), item);
		final String itemKey = dtoFieldRenderers.renderKeyAndId(item);
		final WikiMarkupProcessor wmp = WikiMarkupProcessor.getInstance();
		final StringBuilder result = new StringBuilder();
		// The arrow label is filled with the item's key/id and its permission-checked name. Both
		// arrows share the same two message arguments.
		String markup = support.getItemTraceabilityTopArrowMarkup(
			messageSource.getMessage("tracker.traceability.browser.top.arrow.label",
				new Object[] { itemKey, itemSummary }, null, request.getLocale()));

		// OUTGOING and INCOMING calls differ only in direction; every other flag is the same, so
		// both halves of the tab agree.
		markup += support.getItemTraceabilityMarkup(itemId, baselineId, TraceabilityBrowserSupport.ItemTraceabilityType.OUTGOING,
				showAssociations, showDescription, showSCM, ignoreRedundants, depth, showChildren);
		result.append(wmp.transformToHtml(request, markup, "W"));
		// Renders the focused item between the two arrows. getCurrentUser is called again here and
		// returns the same user as above.
		result.append(support.getItemTraceabilityItemHtml(ControllerUtils.getCurrentUser(request), item,
			request.getContextPath(), request.getLocale()));
		markup = support.getItemTraceabilityBottomArrowMarkup(
			messageSource.getMessage("tracker.traceability.browser.bottom.arrow.label",
				new Object[] { itemKey, itemSummary }, null, request.getLocale()));
		markup += support.getItemTraceabilityMarkup(itemId, baselineId, TraceabilityBrowserSupport.ItemTraceabilityType.INCOMING,
				showAssociations, showDescription, showSCM, ignoreRedundants, depth, showChildren);
		result.append(wmp.transformToHtml(request, markup, "W"));
		return result.toString();
	}

	/**
	 * Renders the browser table for one tracker and view. It fills in an initial level list
	 * ("trackerId viewId") and the ignore-redundants default when the request has none. It then
	 * fetches the counts and rows for the page, optionally computes suggestions, and renders a
	 * Velocity template inside the revision's baseline context. The page parameter selects the
	 * template, so a first load gets the whole plugin and paging gets only the table body.
	 */
	@RequestMapping(value = "/proj/tracker/loadTraceability.spr", method = RequestMethod.GET)
	@ResponseView
	public String loadTraceability(final HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("view_id") final Integer viewId,
			@RequestParam(value = "revision", required = false) final Integer revisionId,
			@RequestParam(value = "page", required = false) final Integer page,
			final TraceabilityParameters parameters) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Both null and empty lists are replaced. For example, tracker 12 with view 3 gives "12
		// 3", the same form showMain builds.
		if (parameters.getInitialTrackerList() == null || parameters.getInitialTrackerList().isEmpty()) {
			parameters.setInitialTrackerList(trackerId.toString() + " " + viewId.toString());
		}
		// Pages are 1-based; a missing page means the first one.
		int currentPage = 1;
		if (page != null) {
			currentPage = page;
		}

		if (parameters.getIgnoreRedundants() == null) {
			parameters.setIgnoreRedundants(TraceabilityUISupport.isIgnoreRedundantsInBrowser());
		}

		// The pair's left side holds the counts and its right side the table whose rows are
		// rendered; both go into the template context below.
		final Pair<List<Integer>, TraceabilityUISupport.HtmlTable> result = traceabilityUISupport.getHtmlTableWithCount(request, user, parameters, revisionId,
				currentPage, TraceabilityUISupport.getPageSize());
		final List<TraceabilityUISupport.HtmlParameter> htmlParameters = traceabilityUISupport.getHtmlParameters(user, parameters);
		// Suggestions need the tracker's project, so they are computed only when the setting is on
		// and the tracker is readable. Otherwise combinedTrackersAndTypes stays null.
		final Boolean showSuggestions = Boolean.valueOf(support.getShowSuggestionsUserSetting(user));
        Map<String, List<TraceabilityEntity>> combinedTrackersAndTypes = null;

        if (showSuggestions !=null && showSuggestions.equals(Boolean.TRUE)) {
            final Locale locale = request.getLocale();
            final TrackerDto tracker = trackerManager.findById(user, trackerId);
            if (tracker != null) {
                final ProjectDto currentProject = tracker.getProject();
                final Map<String, List<TraceabilityEntity>> availableEntities = support.getAvailableEntities(user, currentProject, locale);
                final Map<String, List<TraceabilityEntity>> referencingTrackersAndTypes = support.getReferencingTrackerAndTrackerTypes(trackerId,
                        null, locale, currentProject, user, request.getContextPath());
                combinedTrackersAndTypes = support.combineTrackersAndTrackerTypes(user, referencingTrackersAndTypes, availableEntities);
            }
        }


		final VelocityContext context = new VelocityContext();
		context.put("rows", result.getRight().getRows());
		context.put("counts", result.getLeft());
		context.put("htmlParameters", htmlParameters);
		// Level reference types are derived from the display parameters together with the request,
		// not copied straight from the request.
		context.put("levelReferenceTypes", traceabilityUISupport.parseLevelReferenceTypes(htmlParameters, parameters));
		context.put("coloredEntityIconProvider", coloredEntityIconProvider);
		context.put("pluginId", "UI");
		context.put("contextPath", request.getContextPath());
		context.put("command", parameters);
		context.put("reverseArrows", Boolean.FALSE);
		context.put("hideHeader", Boolean.FALSE);
		context.put("hideWikiBox", Boolean.TRUE);
		context.put("isTraceabilityBrowserPage", Boolean.TRUE);
		context.put("page", currentPage);
		// The permanent link encodes tracker, view, revision and parameters so the same table can
		// be reopened.
		context.put("permanentLink", traceabilityUISupport.createPermanentLink(trackerId, viewId, revisionId, parameters));
		context.put("showSuggestions", showSuggestions);
        context.put("showDescription", parameters.getShowDescription());
		context.put("user", user);
		context.put("newBrowserWindowTarget", UserSettingSupport.getNewBrowserWindowTarget(user));

		// The servlet request is exposed to the template only when descriptions are shown.
		if (parameters.getShowDescription() != null && parameters.getShowDescription().equals(Boolean.TRUE)) {
			context.put("httpServletRequest", request);
		}

		// The null check covers the case where suggestions are on but the tracker lookup returned
		// null; the suggestion entries are then left out.
		if (showSuggestions !=null && showSuggestions.equals(Boolean.TRUE) && combinedTrackersAndTypes != null) {
			context.put("preferredSuggestions", combinedTrackersAndTypes.get("preferred"));
			context.put("suggestions", combinedTrackersAndTypes.get("other"));
		}

		// A missing page renders the full plugin with its header; a given page, such as page=3,
		// renders only the table body for that page.
		final String templateName = page == null ? "wiki-plugin/traceabilityBrowser-plugin.vm" : "wiki-plugin/traceabilityBrowser-plugin-tableBody.vm";
		final TemplateRenderer.Parameters rendererParameters = new TemplateRenderer.Parameters(request.getLocale());

		// Rendering happens inside the page context of the baseline for revisionId, so the
		// template sees data as of that revision.
		return ProviderUtils.withPageContext(ArtifactDaoImpl.getInstance().getBaseline(revisionId), new Function<Void, String>() {
			@Override
			public String apply(Void input) {
				return templateRenderer.renderTemplateOnPath(templateName, context, rendererParameters);
			}
		});
	}

	/**
	 * Returns the tracker's custom table views as a map with at most one key, "table", holding
	 * id/name pairs. If the tracker has no such views, the map is empty. trackerId is bound from
	 * the request parameter of the same name.
	 */
	@RequestMapping(value = "/ajax/traceabilitybrowser/getTrackerViews.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, List<Map<String, Object>>> getTrackerViews(final HttpServletRequest request,
			final Integer trackerId) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		final Map<String, List<TrackerViewDto>> views = support.getTrackerViews(user, tracker);
		final Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
		final List<TrackerViewDto> customTableViews = views.get("table");

		// Only the "table" group from getTrackerViews is copied; any other group in that map is
		// not sent to the client.
		if (customTableViews != null && !customTableViews.isEmpty()) {
			final List<Map<String, Object>> tableViews = new ArrayList<Map<String, Object>>();

			for (final TrackerViewDto view : customTableViews) {
				final Map<String, Object> props = new HashMap<String, Object>();
				props.put("name", view.getName());
				props.put("id", view.getId());
				tableViews.add(props);
			}
			result.put("table", tableViews);
		}
		return result;
	}

	/**
	 * Returns the tracker's branch tree flattened into a list of id, name and level, where level
	 * is the nesting depth the client can use for indentation.
	 */
	@RequestMapping(value = "/ajax/traceabilitybrowser/getBranches.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getBranches(final HttpServletRequest request, final Integer trackerId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		List<BranchNode> branches = new ArrayList<>();
		// If the hierarchy lookup throws AccessRightsException, branches stays the empty list, so
		// the client gets [] instead of an error.
		try {
			branches = branchSupport.getBranchHierarchy(user, tracker, null);
			branches = BranchNode.flatten(branches);
		} catch (final AccessRightsException e) {
		}
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (final BranchNode branchNode : branches) {
			final Map<String, Object> props = new HashMap<String, Object>();
			final BranchDto branch = branchNode.getBranch();
			props.put("id", branch.getId());
			props.put("name", branch.getName());
			props.put("level", branchNode.getLevel());
			result.add(props);
		}
		return result;
	}

	/**
	 * Builds the data for the add-tracker dialog: projects split into recent and other, and a flat
	 * tracker list tagged by projectId. The current tracker's project is left out entirely.
	 * Tracker types are narrowed by the global exclusions, by the user's excluded types, and by
	 * whether the initial level or a later level is being added. Hidden trackers appear only when
	 * the user setting allows them. Each tracker is followed by its branches when the user may
	 * view branches in that project.
	 */
	@RequestMapping(value = "/ajax/traceabilityBrowser/addCustomTracker.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> addCustomTracker(final HttpServletRequest request,
			final Integer trackerId, final boolean initial) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		// Boolean.valueOf gives TRUE only for the text "true", so a missing setting counts as not
		// showing hidden trackers.
		final boolean showHiddenTrackers = Boolean.TRUE.equals(Boolean.valueOf(support.getShowHiddenTrackersUserSetting(user)));
		final Map<ProjectDto, List<TrackerDto>> trackersByProject = new HashMap<ProjectDto, List<TrackerDto>>();
		// At most six recently visited projects. They are used only to decide which list a project
		// goes into, never to add projects.
		final List<ProjectDto> recentProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, 6);
		final List<ProjectDto> projects = projectManager.findAll(user);
		TrackerDto currentTracker = trackerManager.findById(user, trackerId);
		if (currentTracker != null) {
			// The current tracker's project is removed from both lists, so its trackers never
			// appear as candidates.
			recentProjects.remove(currentTracker.getProject());
			projects.remove(currentTracker.getProject());
		}
		final List<TrackerTypeDto> trackerTypes = trackerManager.findTrackerTypes(null);
		trackerTypes.removeAll(TraceabilityBrowserSupport.excludedTrackerTypes);
		trackerTypes.removeAll(support.getExcludedTrackerTypesUserSetting(user));
		// The initial level removes EXCLUDE_PREVIOUS_LEVEL_TYPES and later levels remove
		// EXCLUDE_TYPES, so the two pickers can offer different tracker types.
		if (initial) {
			trackerTypes.removeAll(TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES);
		} else {
			trackerTypes.removeAll(TraceabilityUISupport.EXCLUDE_TYPES);
		}
		// Maps a branch id to its depth in the hierarchy. Only branches are put here, so plain
		// trackers get a null branchLevel below.
		Map<Integer, Integer> branchesAndLevels = new HashMap<>();
		for (final ProjectDto project : projects) {
			final List<TrackerDto> trackers = trackerManager.findByProjectAndTypes(user, project.getId(), trackerTypes);
			// Sorting by name before branches are inserted keeps the trackers in name order, with
			// each tracker's branches directly after it.
			Collections.sort(trackers, new TrackerListComparator(TrackerListComparator.SortingType.name));
			List<TrackerDto> missingTrackers = new ArrayList<>();
			for (final TrackerDto tracker : trackers) {
				final boolean visible = Boolean.TRUE.equals(tracker.getVisible());
				// Hidden trackers are skipped, together with their branches, unless the user
				// setting shows hidden trackers.
				if (!visible && !showHiddenTrackers) {
					continue;
				}
				missingTrackers.add(tracker);

				// add branches
				try {
					// The branch_view permission is checked on the tracker's project. An
					// AccessRightsException from the hierarchy lookup skips only that tracker's
					// branches; the tracker itself stays in the list.
					if (EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {
						List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
						branchNodes = BranchNode.flatten(branchNodes);
						if (branchNodes != null && !branchNodes.isEmpty()) {
							for (BranchNode branchNode : branchNodes) {
								BranchDto branch = branchNode.getBranch();
								branchesAndLevels.put(branch.getId(), branchNode.getLevel());
								missingTrackers.add(branch);
							}
						}
					}
				} catch (AccessRightsException e) {
				}
			}
			// Projects that end up with no eligible trackers are left out of every result list.
			if (!missingTrackers.isEmpty()) {
				trackersByProject.put(project, missingTrackers);
			}
		}

		final List<Map<String, Object>> recentProjectList = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> projectList = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> trackerList = new ArrayList<Map<String, Object>>();

		// Entries come from a HashMap, so the recent project list and the tracker list follow its
		// iteration order; only projectList is sorted afterwards.
		for (final Map.Entry<ProjectDto, List<TrackerDto>> entry : trackersByProject.entrySet()) {
			final ProjectDto project = entry.getKey();
			final Map<String, Object> projectMap = new HashMap<String, Object>();

			projectMap.put("id", project.getId());
			projectMap.put("name", project.getName());

			if (recentProjects.contains(project)) {
				recentProjectList.add(projectMap);
			} else {
				projectList.add(projectMap);
			}
			final List<TrackerDto> trackers = entry.getValue();

			for (final TrackerDto tracker : trackers) {
				final Map<String, Object> trackerMap = new HashMap<String, Object>();

				trackerMap.put("id", tracker.getId());
				trackerMap.put("projectId", project.getId());
				trackerMap.put("iconUrl", coloredEntityIconProvider.getIconUrl(tracker));
				trackerMap.put("trackerTypeId", tracker.getType().getId());
				// The display name is the localized message "tracker.<name>.label", falling back
				// to the raw tracker name when no message exists.
				trackerMap.put("name", messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale));
				trackerMap.put("isBranch", tracker.isBranch());
				trackerMap.put("branchLevel", branchesAndLevels.get(tracker.getId()));

				trackerList.add(trackerMap);
			}
		}
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". The recent projects
		// are not sorted.
		Collections.sort(projectList, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(final Map<String, Object> o1, final Map<String, Object> o2) {
				final String projectName1 = (String)o1.get("name");
				final String projectName2 = (String)o2.get("name");
				return projectName1.compareTo(projectName2);
			}
		});
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("recentProjects", recentProjectList);
		result.put("projects", projectList);
		result.put("trackers", trackerList);
		return result;
	}

	/**
	 * Renders the per-user settings page. CHANGESET is appended to the tracker types so commits
	 * can be excluded like other types. The referer header is passed on so the save handler can
	 * return the user to the page they came from.
	 */
	@RequestMapping(value = "/traceabilityBrowser/configuration.spr", method = RequestMethod.GET)
	public String configuration(final HttpServletRequest request,
			final HttpServletResponse response,
			Model model) {


		final UserDto currentUser = ControllerUtils.getCurrentUser(request);

		final String showHiddenTrackerUserSetting = support.getShowHiddenTrackersUserSetting(currentUser);
		final String showSuggestionsUserSetting = support.getShowSuggestionsUserSetting(currentUser);
		final List<TrackerTypeDto> availableTrackerTypes = support.findTrackerTypes();
        availableTrackerTypes.add(TrackerTypeDto.CHANGESET);

		model.addAttribute("showHiddenTrackers", Boolean.valueOf(showHiddenTrackerUserSetting));
		model.addAttribute("showSuggestions", Boolean.valueOf(showSuggestionsUserSetting));
		model.addAttribute("availableTrackerTypes", availableTrackerTypes);
        model.addAttribute("commitTypeId", TrackerTypeDto.CHANGESET.getId());
		model.addAttribute("excludedTrackerTypeIds", support.getExcludedTrackerTypeIdsUserSetting(currentUser));
		model.addAttribute("submitUrl", request.getContextPath() + "/traceabilityBrowser/saveUserSettings.spr");
		model.addAttribute("referer", request.getHeader("referer"));

		return CONFIG_JPS;
	}

	/**
	 * All four parameters are required. The three settings are written in turn, then the user is
	 * redirected to the referer after it has been checked by getLocalRedirectTarget.
	 */
	@RequestMapping(value = "/traceabilityBrowser/saveUserSettings.spr", method = RequestMethod.POST)
	public void saveUserSettings(
		final HttpServletRequest request,
		final HttpServletResponse response,
		@RequestParam("showHiddenTrackers") final Boolean showHiddenTrackers,
		@RequestParam("showSuggestions") final Boolean showSuggestions,
		@RequestParam("excludedTrackerTypeIds") final String excludedTrackerTypeIds,
		@RequestParam final String referer) throws IOException {

		final UserDto currentUser = ControllerUtils.getCurrentUser(request);

		support.setShowHiddenTrackersUserSetting(currentUser, showHiddenTrackers);
		support.setShowSuggestionsUserSetting(currentUser, showSuggestions);
		support.setExcludedTrackerTypesUserSetting(currentUser, excludedTrackerTypeIds);

		response.sendRedirect(getLocalRedirectTarget(request, referer));
	}

	private static String getLocalRedirectTarget(final HttpServletRequest request, final String target) {
		if (target != null) {
			try {
				final URI uri = new URI(target);
				final String scheme = uri.getScheme();
				// Both scheme and authority must be absent. A scheme-relative "//host/path" has an
				// authority and does not match here.
				if (scheme == null && uri.getRawAuthority() == null) {
					return target;
				}
				if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
						&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName())) {
					return target;
				}
			} catch (final URISyntaxException e) {
				// An unparseable target is logged only at debug level and then treated like any
				// other non-matching target.
				logger.debug("Invalid redirect target: " + target);
			}
		}
		return request.getContextPath() + "/";
	}

	/**
	 * Saves the current browser state as a named preset on the tracker's project. Missing or null
	 * flags are stored as false. A non-empty name that matches an existing preset raises an
	 * exception carrying the localized "already exists" message. Any failure is returned as the
	 * JSON form of the exception, or as {"success":false} if that conversion fails too. On success
	 * the reply is {"success":true}.
	 */
	@RequestMapping(value = "/traceabilityBrowser/saveSetting.spr", method = RequestMethod.POST)
	@ResponseView
	public String saveSetting(final HttpServletRequest request,
			@RequestParam("name") final String name,
			@RequestParam("initial_tracker_list") final String initialTrackerList,
			@RequestParam(value = "initial_cbQL", required = false) final String initialCbQL,
			@RequestParam("tracker_list") final String trackerList,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestParam("view_id") final Integer viewId,
			@RequestParam("show_associations") final Boolean showAssociations,
			@RequestParam("show_relations") final Boolean showRelations,
			@RequestParam("show_outgoing_associations") final Boolean showOutgoingAssociations,
			@RequestParam("show_outgoing_relations") final Boolean showOutgoingRelations,
			@RequestParam("exclude_folders") final Boolean excludeFolders,
			@RequestParam("show_children") final Boolean showChildren,
			@RequestParam("show_description") final Boolean showDescription,
			@RequestParam("ignore_redundants") final Boolean ignoreRedundants,
			@RequestParam(value = "level_reference_types", required = false) final String levelReferenceTypes) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		final TraceabilityBrowserSetting setting = new TraceabilityBrowserSetting();
		setting.setName(name);
		setting.setTrackerId(trackerId);
		setting.setInitialTrackerList(initialTrackerList);

		// Optional values are copied only when present, so the setting keeps whatever the
		// TraceabilityBrowserSetting defaults are.
		if (initialCbQL != null) {
			setting.setInitialCbQL(initialCbQL);
		}
		setting.setTrackerList(trackerList);
		setting.setViewId(viewId);
		setting.setShowAssociations(showAssociations != null && showAssociations.booleanValue());
		setting.setShowRelations(showRelations != null && showRelations);
		setting.setShowOutgoingAssociations(showOutgoingAssociations != null && showOutgoingAssociations.booleanValue());
		setting.setShowOutgoingRelations(showOutgoingRelations != null && showOutgoingRelations.booleanValue());
		setting.setExcludeFolders(excludeFolders != null && excludeFolders.booleanValue());
		setting.setShowChildren(showChildren != null && showChildren.booleanValue());
		setting.setShowDescription(showDescription != null && showDescription.booleanValue());
		setting.setIgnoreRedundants(ignoreRedundants != null && ignoreRedundants.booleanValue());

		if (levelReferenceTypes != null) {
			setting.setLevelReferenceTypes(levelReferenceTypes);
		}

		try {
			final TrackerDto tracker = trackerManager.findById(user, trackerId);
			ProjectDto project = tracker.getProject();
			// A read-only project is replaced by its clone, so the attribute below is set on a
			// separate copy that is then passed to update.
			if (project instanceof ReadOnlyProjectDto) {
				project = project.clone();
			}
			final List<TraceabilityBrowserSetting> existingSettings = support.getPresets(user, trackerId);
			// With no presets yet, a new one-element list is stored. Otherwise the new preset is
			// appended to the existing list after the duplicate check.
			if (existingSettings.isEmpty()) {
				final List<TraceabilityBrowserSetting> settings = new ArrayList<TraceabilityBrowserSetting>();
				settings.add(setting);
				project.setAttribute("traceabilityBrowserSetting", settings);
			} else {
				for (final TraceabilityBrowserSetting existingSetting : existingSettings) {
					// An empty or null name skips the check, so several unnamed presets can
					// coexist. A name equal to an existing preset's name aborts the save before
					// update is called.
					if (name != null && !name.isEmpty() && name.equals(existingSetting.getName())) {
						throw new Exception(messageSource.getMessage("tracker.traceability.browser.save.setting.existing.alert",
							new Object[] { name }, locale));
					}
				}
				existingSettings.add(setting);
				project.setAttribute("traceabilityBrowserSetting", existingSettings);
			}
			// The modified project, holding the whole preset list, is written back; until this
			// call nothing is persisted.
			projectManager.update(user, project, new ActionData<ProjectDto>(request));
			return "{\"success\":true}";
		} catch (final Exception e) {
			try {
				return JsonView.toJSON(e, false);
			} catch (final Exception ex) {
				return "{\"success\":false}";
			}
		}
	}

	/**
	 * Shows the preset management page. The project comes from proj_id, but is replaced by the
	 * tracker's project when tracker_id is also given; with neither, AccessRightsException is
	 * thrown. Only presets that have an initial tracker list are listed, each with its initial and
	 * level parameters parsed for display.
	 */
	@RequestMapping(value = "/traceabilityBrowser/managePresets.spr", method = RequestMethod.GET)
	public String managePreset(final HttpServletRequest request,
			@RequestParam(value = "tracker_id", required = false) final Integer currentTrackerId,
			@RequestParam(value = "proj_id", required = false) final Integer projectId,
			@RequestParam(value = "revision", required = false) final Integer revisionId,
			Model model) throws AccessRightsException {


		final UserDto currentUser = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		final String contextPath = request.getContextPath();

		ProjectDto currentProject = null;
		if (projectId != null) {
			currentProject = projectManager.findById(currentUser, projectId);
		}
		if (currentTrackerId != null) {
			final TrackerDto currentTracker = trackerManager.findById(currentUser, currentTrackerId);
			currentProject = currentTracker.getProject();
		}

		if (currentProject == null) {
			throw new AccessRightsException();
		}
		final List<TraceabilityBrowserSetting> existingSettings = support.getPresets(currentProject);
		final List<TraceabilityBrowserExtendedSetting> extendedSettings = new ArrayList<TraceabilityBrowserExtendedSetting>();
		// Presets without an initial tracker list are skipped and do not appear on the page.
		for (final TraceabilityBrowserSetting setting : existingSettings) {
			if (setting.getInitialTrackerList() != null) {
				final TraceabilityBrowserExtendedSetting extendedSetting = new TraceabilityBrowserExtendedSetting(setting);
				final List<TrackerParameter> initialTrackerParams = support.parseInitialParameters(currentUser,
					locale, currentProject, setting.getInitialTrackerList());
                final List<List<TrackerParameter>> trackerParams = support.parseParameters(currentUser, locale,
                    currentProject, setting.getTrackerList());
				extendedSetting.setInitialTrackerParams(initialTrackerParams);
				extendedSetting.setTrackerParams(trackerParams);
				extendedSettings.add(extendedSetting);
			}
		}

		model.addAttribute("projectId", currentProject.getId());
		model.addAttribute("contextPath", contextPath);
		model.addAttribute("settings", extendedSettings);
		model.addAttribute("revisionId", revisionId);
		model.addAttribute("userIsProjectAdmin", EntityCache.getInstance(currentUser).isProjectAdmin(currentProject.getId()));

		model.addAttribute("browserUrl", contextPath + "/proj/tracker/traceabilitybrowser.spr");
		model.addAttribute("deletePresetUrl", contextPath + "/traceabilityBrowser/deleteSetting.spr");

		return MANAGE_PRESETS_JPS;
	}

	/**
	 * Removes every preset whose name equals the given one, so duplicates from unnamed saves are
	 * removed together. The remaining list is written back to the project. A missing project or
	 * any exception gives {"success":false}.
	 */
	@RequestMapping(value = "/traceabilityBrowser/deleteSetting.spr", method = RequestMethod.POST)
	@ResponseView
	public String deleteSetting(final HttpServletRequest request, @RequestParam("name") final String name
			, @RequestParam("proj_id") final Integer projectId) {
            final UserDto user = ControllerUtils.getCurrentUser(request);
            try {
                ProjectDto project = projectManager.findById(user, projectId);
                if (project == null) {
                    return "{\"success\":false}";
                }
                // As in saveSetting, a read-only project is swapped for its clone before its
                // attribute is changed.
                if (project instanceof ReadOnlyProjectDto) {
                    project = project.clone();
                }
			final List<TraceabilityBrowserSetting> settings = support.getPresets(project);
			// The iterator's remove is used so entries can be deleted while the list is being
			// walked.
			final Iterator<TraceabilityBrowserSetting> it = settings.iterator();
			while (it.hasNext()) {
				final TraceabilityBrowserSetting setting = it.next();
				if (name.equals(setting.getName())) {
					it.remove();
				}
			}
			project.setAttribute("traceabilityBrowserSetting", settings);
			projectManager.update(user, project, new ActionData<ProjectDto>(request));
			return "{\"success\":true}";
		} catch (final Exception e) {
			return "{\"success\":false}";
		}
	}

	/**
	 * Shows the export options dialog with Excel preselected and the template selection filled
	 * into the model. The command is closed in the finally block even if the setup throws. export
	 * also calls this method to show the dialog again when a Word export has too many items.
	 */
	@RequestMapping(value = "proj/tracker/traceabilitybrowser_export.spr", method = RequestMethod.GET)
	public ModelAndView exportUI(final HttpServletRequest request, final TraceabilityBrowserExportCommand command)
			throws Exception {

		ModelAndView mav = new ModelAndView("/bugs/tracker/traceabilityBrowser/export.jsp");

		// init must run before the template selection is read, and close in the finally block
		// pairs with it.
		command.init(request);

		try {
			command.setExportKind(RoundtripExportCommand.ExportKind.excelExport);

			command.getTemplateSelection().initModel(request, TraceabilityBrowserSupport.class, mav.getModel());

			logger.info("Configuring export requirements for:" + command);

			mav.addObject("command", command);
		} finally {
			command.close();
		}

		return mav;
	}


	/**
	 * Builds the export for the browser state carried by the command. Excel renders the first page
	 * of the table, capped at getMaxFirstLevelElements rows. Word builds an item tree and uses
	 * either the merge-field exporter or the traceability Word exporter, depending on the chosen
	 * template. The file is then handed to showExportFileDownloadDialog. The command is closed in
	 * the finally block on every path.
	 */
	@RequestMapping(value = "proj/tracker/traceabilitybrowser_export.spr", method = RequestMethod.POST)
	public ModelAndView export(final HttpServletRequest request,
		final TraceabilityBrowserExportCommand command) throws Exception {

		// The revision id is copied into the command's revision before init, so initialization
		// sees it.
		if (command.getRevisionId() != null) {
			command.setRevision(command.getRevisionId());
		}

		command.init(request);

		ModelAndView view;

		try {
			final Locale locale = ControllerUtils.getLocale(request);
			final UserDto user = ControllerUtils.getCurrentUser(request);
			// The export file name is based on the session's current project, not on the exported
			// tracker's project.
			final ProjectDto project = ControllerUtils.getCurrentProject(request);
			// The command's fields are copied one by one into TraceabilityParameters, so export
			// uses the same table and tree builders as the browser page.
			final TraceabilityParameters parameters = new TraceabilityParameters();
			parameters.setInitialTrackerList(command.getInitialTrackerList());

			if(command.getInitialCbQL() != null) {
				parameters.setInitialCbQL(command.getInitialCbQL());
			}
			parameters.setTrackerList(command.getTrackerList());
			parameters.setShowIncomingAssociations(command.isShowAssociations());
			parameters.setShowOutgoingAssociations(command.isShowOutgoingAssociations());
			parameters.setShowIncomingRelations(command.isShowRelations());
			parameters.setShowOutgoingRelations(command.isShowOutgoingRelations());
			parameters.setExcludeFoldersAndInformation(command.isExcludeFoldersAndInformation());
			parameters.setShowChildren(command.isShowChildren());
			parameters.setShowDescription(command.isShowDescription());
			parameters.setLevelReferenceTypes(command.getLevelReferenceTypes());
			parameters.setIgnoreRedundants(command.isIgnoreRedundants());
			final Integer revisionId = command.getRevisionId();
			if (command.getExportKind() == RoundtripExportCommand.ExportKind.excelExport) {
				final TraceabilityUISupport.HtmlTable htmlTable = traceabilityUISupport.getHtmlTable(request, user, parameters, revisionId, 1,
					TraceabilityUISupport.getMaxFirstLevelElements());
				final List<TraceabilityUISupport.HtmlParameter> htmlParameters = traceabilityUISupport.getHtmlParameters(user, parameters);
				// A null description flag counts as false for the Excel exporter.
				boolean showDescription = parameters.getShowDescription() != null ? parameters.getShowDescription() : false;
				final TraceabilityBrowserExcelExporter exporter = new TraceabilityBrowserExcelExporter(request,
					htmlTable, htmlParameters, showDescription, locale);
				exporter.setMessageSource(messageSource);
				exporter.setColoredEntityIconProvider(coloredEntityIconProvider);
				exporter.setTraceabilityBrowserSupport(support);
				exporter.setAuthorInfo(messageSource.getMessage("tracker.createdBy.label", null, "Created by", locale)
					+ " " + user.getRealName());
				exporter.setDateTime(Calendar.getInstance(locale));
				exporter.setPaletteColors(issueStatusStyles.getPaletteColors());

				// The workbook is written to a temp file. A failure inside createWorkbook is
				// logged, the stream is closed in finally, and the file is still offered for
				// download.
				File file = exporter.createTempFile();
				OutputStream output = exporter.getOutputStream(file);

				try {
					exporter.createWorkbook(output);
				} catch (Exception e) {
					logger.warn("Cannot export Traceability Browser", e);
				} finally {
					output.close();
				}

				String fileName = getExportFileName("xlsx", project);
				// The MIME type is looked up from the servlet context using the lower-cased file
				// name.
				String mimeType = request.getSession().getServletContext().getMimeType(fileName.toLowerCase());
				return showExportFileDownloadDialog(request, file, fileName, mimeType);
			} else {
				final List<TraceabilityUISupport.ItemTreeNode> tree = traceabilityUISupport.getTree(request, user, parameters, revisionId, 1,
						TraceabilityUISupport.getMaxFirstLevelElements());
				final TraceabilityBrowserWordExporter exporter = new TraceabilityBrowserWordExporter(command, tree, command.getDepth(), request, null, traceabilityUISupport);

				try {
					// getTemplate returns a pair whose left side is the template file name; a name
					// starting with "cb-mm" selects the merge-field exporter.
					final String templateFileName = command.getTemplateSelection().getTemplate(request, TraceabilityBrowserSupport.class, false, true, command.getExportKind()).getLeft();
					File exportFile = null;

					if (templateFileName.startsWith("cb-mm")) {
						DocxMergeFieldExporter mergeFieldExporter = new DocxMergeFieldExporter();

						exportFile = mergeFieldExporter.export(request, command, TraceabilityBrowserSupport.class);
					} else {
						exportFile = exporter.export();
					}

					view = showExportFileDownloadDialog(request, exportFile, getExportFileName("docx", project), "application/msword");
				} catch (TooManyItemsDocxExportException e) {
					return exportUI(request, command);

				}
			}
		} finally {
			command.close();
		}
		return view;
	}

	/**
	 * Reads the whole export into memory, deletes the temp file, and stores the bytes with their
	 * MIME type and file name in TempStorageService. It returns the download page pointing at the
	 * temporary-storage URL. The read must come before delete, since the file is gone afterwards.
	 */
	private static ModelAndView showExportFileDownloadDialog(HttpServletRequest request, File exportFile, String fileName, String mimeType) throws IOException {
		final byte[] data = Common.readFileToByteArray(exportFile);

		exportFile.delete();

		final TempStorageService.StoreData resultData = new TempStorageService.StoreData(data, mimeType);
		resultData.setFileName(fileName);

		final TempStorageService tempStorageService = ControllerUtils.getSpringDispatcherServletContext(request).getBean(TempStorageService.class);
		final String tempStorageId = tempStorageService.storeData(resultData);
		final String downloadUrl = request.getContextPath() + TempStorageController.getUrl(tempStorageId);

		final ModelAndView mav = new ModelAndView("/bugs/tracker/traceabilityBrowser/exportDownload.jsp");
		mav.getModelMap().put("downloadUrl", downloadUrl);
		mav.getModelMap().put("fileName", fileName);

		return mav;
	}

	/**
	 * Uses the project's trimmed key name. If that is blank, the project name is title-cased with
	 * its spaces removed. For example, a key "DEMO" gives "TraceabilityBrowser-DEMO.xlsx". No key
	 * and the name "north WING app" give "NorthWingApp" and so
	 * "TraceabilityBrowser-NorthWingApp.docx".
	 */
	private String getExportFileName(final String extension, final ProjectDto project) {
		String projectInfo = StringUtils.trimToNull(project.getKeyName());

		if (projectInfo == null) {
			projectInfo = StringUtils.trimToEmpty(StringUtils.
				replaceChars(WordUtils.capitalizeFully(project.getName()), " ", ""));
		}

		return "TraceabilityBrowser-" + String.format("%s", projectInfo) + "." + extension;
	}

	/**
	 * Returns the shared static logger declared at the top of the class.
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}
}
