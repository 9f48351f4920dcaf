/*
 * Serves the statistics page of a release and the AJAX calls behind it. The page handler validates
 * the bound VersionStatsCommand and resolves the release, or redirects to a baselined item when
 * only a revision of it exists. It then gathers the release and its descendant releases, computes
 * grouped statistics, and puts a versions view model, a burn-down chart and a permanent link into
 * the request for the JSP. The filtering endpoints reuse the same command and the shared
 * filterTrackerItems chain, and the move and rank endpoints pass their work to
 * VersionControllerSupport and wrap the outcome as JSON. Every request-mapped handler first
 * resolves the current user and passes it through checkUser; the configuration handlers read and
 * save per-user relation, excluded-type and burn-down settings.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.calsanix.jspwiki.plugin.PluginException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.stats.BurnDownChartConfiguration;
import com.oblavel.codebeamer.controller.bugs.stats.IssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.ReleaseIssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.RowAttributeProvider;
import com.oblavel.codebeamer.controller.bugs.stats.TrackerItemContextInformationProvider;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.planner.stats.ActionOutcome;
import com.oblavel.codebeamer.controller.support.planner.stats.ActiveFilters;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupFilterValueValidator;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesBy;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByAssignee;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByPriority;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByProject;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByStatus;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByTeam;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByType;
import com.oblavel.codebeamer.controller.support.planner.stats.IssueMoveResponseBuilder;
import com.oblavel.codebeamer.controller.support.planner.stats.TrackerItemsFilter;
import com.oblavel.codebeamer.controller.support.planner.stats.VersionStatsCommandValidator;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContextBuilder;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownDataSource;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartManager;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartPlugin;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.support.WebContentGenerator;
import org.springframework.web.util.HtmlUtils;

/**
 * Extending WebContentGenerator supplies the inherited logger that filterVersionStats writes to.
 */
@Controller
@SuppressWarnings("unchecked")
public class VersionStatsController extends WebContentGenerator {

	/**
	 * Display mode of the stats page. populateModel sets view when the command carries no mode,
	 * and the JSP reads the value as the 'mode' attribute.
	 */
	enum Mode {
		edit, view;
	}
	
	/**
	 * Format for the redirect used when the page handler catches an input validation error. For
	 * release 42 it gives redirect:/item/42/stats, which drops every filter from the request.
	 */
	private static final String RELEASE_DASHBOARD_URL = "redirect:/item/%s/stats";

	/**
	 * Value of the 'open' parameter that turns off open/closed filtering in filterTrackerItems.
	 * The comparison ignores case, so 'Merged' behaves the same way.
	 */
	private static final String ALL_STATUS_FILTER = "merged";

	private final TrackerItemManager trackerItemManager;
	private final IssueStatusStyles issueStatusStyles;
	private final VersionControllerSupport versionControllerSupport;
	private final PlannerSupport plannerSupport;
	private final UserSettingSupport userSettingSupport;
	private final ArtifactDao artifactDao;
	private final CategoryColoringSupport categoryColoringSupport;
	private final TeamManager teamManager;
	private final LocalizedTextRetriever localizedTextRetriever;
	private final VersionIssuesRenderer versionIssuesRenderer;
	private final AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder;
	private final ReleaseGanttChartManager releaseGanttChartManager;
	private final RowAttributeProvider rowAttributeProvider;
	private final SpecialRequestResponder requestResponder;
	/**
	 * Checks the raw directionInput parameter and translates it to a RelationDirection before the
	 * setting is saved.
	 */
	private final RequestParameterValidator<String, RelationDirection> relationDirectionParameterValidator;
	/**
	 * Checks the raw dataSource parameter of the burn-down settings form and translates it to a
	 * BurnDownDataSource.
	 */
	private final RequestParameterValidator<String, BurnDownDataSource> burnDownDataSourceParameterValidator;
	/**
	 * Checks the status, assignee and priority filter values of the command against the groups
	 * computed for the page in populateModel.
	 */
	private final GroupFilterValueValidator<GroupIssuesBy<NamedDto>> namedDtoGroupFilterValueValidator;
	/**
	 * Does the same check for the project filter, whose groups hold ProjectDto values rather than
	 * NamedDto values.
	 */
	private final GroupFilterValueValidator<GroupIssuesBy<ProjectDto>> projectDtoGroupFilterValueValidator;
	private final VersionStatsCommandValidator versionStatsCommandValidator;

	/**
	 * Injected by field rather than through the constructor. It is read only to load the baselined
	 * revision of a release that cannot be found directly.
	 */
	@Autowired
    private TrackerItemDao trackerItemDao;

	@Autowired
	public VersionStatsController(
			final TrackerItemManager trackerItemManager,
			final IssueStatusStyles issueStatusStyles,
			final VersionControllerSupport versionControllerSupport,
			final PlannerSupport plannerSupport,
			final UserSettingSupport userSettingSupport,
			final ArtifactDao artifactDao,
			final CategoryColoringSupport categoryColoringSupport,
			final TeamManager teamManager,
			final LocalizedTextRetriever localizedTextRetriever,
			@Qualifier("defaultVersionIssuesRenderer")
			final VersionIssuesRenderer versionIssuesRenderer,
			final AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder,
			final ReleaseGanttChartManager releaseGanttChartManager,
			@Qualifier("trackerRelationsRowAttributeProvider")
			final RowAttributeProvider rowAttributeProvider,
			@Qualifier("static")
			final SpecialRequestResponder requestResponder,
			@Qualifier("relationDirectionParameterValidator")
			final RequestParameterValidator<String, RelationDirection> relationDirectionParameterValidator,
			@Qualifier("burnDownDataSourceParameterValidator")
			final RequestParameterValidator<String, BurnDownDataSource> burnDownDataSourceParameterValidator,
			@Qualifier("namedDtoFilterValueValidator")
			final GroupFilterValueValidator<GroupIssuesBy<NamedDto>> namedDtoFilterValueValidator,
			@Qualifier("projectDtoGroupFilterValueValidator")
			final GroupFilterValueValidator<GroupIssuesBy<ProjectDto>> projectDtoGroupFilterValueValidator,
			final VersionStatsCommandValidator versionStatsCommandValidator) {
		this.trackerItemManager = trackerItemManager;
		this.issueStatusStyles = issueStatusStyles;
		this.versionControllerSupport = versionControllerSupport;
		this.plannerSupport = plannerSupport;
		this.userSettingSupport = userSettingSupport;
		this.artifactDao = artifactDao;
		this.categoryColoringSupport = categoryColoringSupport;
		this.teamManager = teamManager;
		this.localizedTextRetriever = localizedTextRetriever;
		this.versionIssuesRenderer = versionIssuesRenderer;
		this.auxiliaryTeamContextBuilder = auxiliaryTeamContextBuilder;
		this.releaseGanttChartManager = releaseGanttChartManager;
		this.rowAttributeProvider = rowAttributeProvider;
		this.requestResponder = requestResponder;
		this.relationDirectionParameterValidator = relationDirectionParameterValidator;
		this.burnDownDataSourceParameterValidator = burnDownDataSourceParameterValidator;
		this.namedDtoGroupFilterValueValidator = namedDtoFilterValueValidator;
		this.projectDtoGroupFilterValueValidator = projectDtoGroupFilterValueValidator;
		this.versionStatsCommandValidator = versionStatsCommandValidator;
	}

	@InitBinder("command")
	protected void initBinder(final WebDataBinder binder) {
		binder.addValidators(new Validator[] {versionStatsCommandValidator});
	}

	/**
	 * Full-page handler. The order of steps matters: validation errors first, then the baselined
	 * redirect for a release that cannot be loaded, then the access check, then model building.
	 * Any CodebeamerInputValidationException raised while the page is built becomes a redirect to
	 * the unfiltered dashboard.
	 */
	@RequestMapping(value = {"/proj/tracker/versionStats.spr"}, method = RequestMethod.GET)
	public String viewVersionStats(final HttpServletRequest request, final HttpServletResponse response, @Valid @ModelAttribute("command") final VersionStatsCommand command, final Model model, final BindingResult result) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		checkUser(request, response, user);

		// Errors reported by VersionStatsCommandValidator stop the request before any item lookup.
		if (result.hasErrors()) {
			throw new CodebeamerInputValidationException("Input validation error.");
		}

		// A null result is handled further down. Together with a revision it may lead to the
		// baselined redirect; otherwise checkAccess rejects it.
		final TrackerItemDto version = trackerItemManager.findById(user, command.getReleaseId());
		Baseline baseline = null;
		// The optional revision parameter selects a baseline. The branches below test it against
		// null before using it.
		final Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));

		// The release cannot be loaded directly but a revision was requested. The code takes the
		// release's item revision recorded in that artifact revision's baseline, loads the item at
		// that revision, and redirects to its baselined link with every '/stats' occurrence
		// removed.
		if (version == null && revision != null) {
			final ArtifactRevision<?> artifactRevision = artifactDao.findRevision(user, command.getReleaseId(), revision);

			if (artifactRevision != null) {
				final Integer itemRevision = artifactRevision.getBaseline().getItemRevision(command.getReleaseId());

				if (itemRevision != null) {
					final TrackerItemRevisionDto itemUnderBaseline = trackerItemDao.findRevision(user, command.getReleaseId(), itemRevision);

					if (itemUnderBaseline != null && itemUnderBaseline.getDto() != null) {
						return "redirect:" + itemUnderBaseline.getDto().getUrlLinkBaselined(revision).replace("/stats", "");
					}
				}
			}
		}

		// Throws for a missing release or for an item that is not a release. From here on the
		// release is non-null, which the getTracker() call below relies on.
		checkAccess(request, command, user, version);

		// The revision is looked up against the release's tracker. The baseline stays null unless
		// the revision found has a TrackerDto as its DTO.
		final ArtifactRevision<?> trackerRevision = artifactDao.findRevision(user, version.getTracker().getId(), revision);
		if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
			baseline = trackerRevision.getBaseline();
		}

		// The release followed by its descendant releases. Both populateModel and the versions
		// view model work from this one list.
		final List<TrackerItemDto> releaseAndDescendants = versionControllerSupport.findReleaseAndAllDescendants(user, version);

		try {
			populateModel(request, response, command, model, user, version, releaseAndDescendants);

			// The saved tree state string is used twice: converted to a map for the view model,
			// and passed as is to the JSP as versionTreeState.
			final String nodeSettings = userSettingSupport.getUserSetting(user, UserSetting.VERSION_STATS_TREE_STATE);
			// Boolean.valueOf yields true only for the text 'true', ignoring case, so a missing
			// setting turns auto-save off.
			final Boolean autoSaveReleaseTreeState = Boolean.valueOf(userSettingSupport.getUserSetting(user, UserSetting.RELEASE_STATS_AUTO_SAVE_TREE_STATE));

			final Map<String, Boolean> nodeStateMap = userSettingSupport.toMap(nodeSettings);
			final ActiveFilters activeFilters = new ActiveFilters(command);
			final Set<TrackerTypeDto> excludedTypes = versionControllerSupport.calculateExcludedTypes(command);
			// The full page leaves folder and information items out of the versions view model.
			// The AJAX refresh in filterVersionStats passes null instead.
			final EnumSet<TrackerItemDto.Flag> excludeByFlags = EnumSet.of(TrackerItemDto.Flag.Folder, TrackerItemDto.Flag.Information);
			request.setAttribute("versionsViewModel", getVersionsViewModel(request, user, command, releaseAndDescendants, nodeStateMap, excludedTypes, excludeByFlags));
			request.setAttribute("versionTreeState", nodeSettings);
			request.setAttribute("autoSaveReleaseTreeState", autoSaveReleaseTreeState);
			request.setAttribute("baseline", baseline);
			request.setAttribute("categoryColoringSupport", categoryColoringSupport);
			// Anonymous users get the page without the action bar controls.
			request.setAttribute("showActionBarControls", !Config.isAnonymousUser(user));
			// Holds the chart HTML, the plugin's error message, or null when the release id is
			// missing or the release cannot be found.
			request.setAttribute("burnDownChart", renderBurnDownChart(request, response, command));
			request.setAttribute("activeFilters", activeFilters);
			// Built from the same ActiveFilters object the JSP receives, so the link repeats the
			// filters the page shows as active.
			request.setAttribute("permanentLink", buildPermanentLinkURL(request, command.getReleaseId(), activeFilters));
			request.setAttribute("ganttChartAllowed", releaseGanttChartManager.isGanttChartAllowed());
			// Recorded in the navigation history only after every attribute has been set; an
			// exception earlier skips it.
			History.add(user, version);

			return "/bugs/tracker/versionStats.jsp";
		} catch (CodebeamerInputValidationException exp) {
			// Clearing the model keeps the attributes populateModel already added from being
			// appended to the redirect URL as query parameters.
			model.asMap().clear();
			return String.format(RELEASE_DASHBOARD_URL, command.getReleaseId());
		}
	}


	/**
	 * Moves one or more issues relative to a reference issue. With a release that can be found,
	 * the move happens inside that release; otherwise it happens in the project backlog. The
	 * request parameter taskId arrives here as releaseId.
	 */
	@RequestMapping(value = {"/ajax/moveIssue.spr"}, method = RequestMethod.POST)
	public JsonView moveIssue(
			final HttpServletRequest request,
			final HttpServletResponse response,
			@RequestParam(value = "taskId", required = false) final Integer releaseId,
			@RequestParam(required = false) final Integer releaseTrackerId,
			@RequestParam(required = false) final Integer movedIssueId,
			@RequestParam(required = false) final String movedIssueIds,
			@RequestParam("position") final String position,
			@RequestParam(value = "referenceId", required = false) final Integer referenceId,
			@RequestParam(value = "projectId", required = false) final Integer projectId,
			final Model model) {

		final JsonView view = new JsonView();
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		// Rejects the call when neither id is given, or when both are given and both are negative.
		// For example, taskId=-1 together with projectId=-1 fails, while taskId=-1 on its own
		// passes this check.
		if ((releaseId == null && projectId == null) || (releaseId != null && releaseId < 0 && (projectId != null && projectId < 0))) {
			throw new IllegalArgumentException("One of the parameters task_id or projectId must be specified, "
						+ "other must be null.");
		}
		// A null release sends the call to the project backlog branch below.
		final TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		List<Integer> issueIdsToMove = new ArrayList<Integer>();
		// movedIssueIds takes precedence over movedIssueId. When neither is sent, the list stays
		// empty and is still handed to the support call.
		if (movedIssueIds != null) {
			issueIdsToMove = QueryConditionWidgetSupport.convertIdStringList(movedIssueIds);
		} else if (movedIssueId != null) {
			issueIdsToMove = Collections.singletonList(movedIssueId);
		}
		// Starts as a failure; each branch below replaces it with the real outcome.
		ActionOutcome actionOutcome = new ActionOutcome(false);
		if (release != null) {
			actionOutcome = versionControllerSupport.moveIssue(user, release, issueIdsToMove, referenceId, position);
			if (actionOutcome.isSuccessful()) {
				// The planner cache is cleared only after a successful move inside a release.
				// Backlog moves leave it as it is.
				plannerSupport.clearCache();
			}
		} else {
			actionOutcome = versionControllerSupport.moveIssueInProjectBacklog(user, request, projectId, issueIdsToMove, referenceId, position, releaseTrackerId);
		}
		final IssueMoveResponseBuilder responseBuilder = new IssueMoveResponseBuilder();
		// The response carries the success flag and the outcome message, whichever branch ran.
		final String json = responseBuilder.setSuccess(actionOutcome.isSuccessful()).setMessage(actionOutcome.getMessage()).build();
		return view.setJson(json);
	}

	/**
	 * It moves an issue to a selected position relative to another issue in the project backlog.
	 *
	 * @param request
	 * @param response
	 * @param projectId - the ID of the {@link ProjectDto}
	 * @param movedIssueId - the {@link TrackerItemDto} to be moved
	 * @param position - the key of the position relative to the reference issue
	 * @param model
	 * @return the {@link JsonView} with the 'success' and 'reference' fields
	 */
	@RequestMapping(value = {"/ajax/moveIssueInBacklog.spr"}, method = RequestMethod.POST)
	public JsonView moveIssueToPositionInProjectBacklog(
			final HttpServletRequest request,
			final HttpServletResponse response,
			@RequestParam("movedIssueId") final Integer movedIssueId,
			@RequestParam("position") final String position,
			@RequestParam(value = "projectId", required = false) final Integer projectId,
			@RequestParam(value = "releaseTrackerId", required = false) final Integer releaseTrackerId,
			final Model model) {
		final JsonView view = new JsonView();
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);

		// The support call returns the reference id of the new position.
		final Integer referenceId = versionControllerSupport.moveIssueToPositionInProjectBacklog(user, request, projectId, releaseTrackerId, movedIssueId, position);
		final IssueMoveResponseBuilder responseBuilder = new IssueMoveResponseBuilder();
		final String json;
		// A positive id counts as success and is sent back as 'reference'. Zero or a negative id
		// gives success false with no reference.
		if (referenceId > 0) {
			json = responseBuilder.setSuccess(true).setReference(referenceId.toString()).build();
		} else {
			json = responseBuilder.setSuccess(false).build();
		}

		return view.setJson(json);
	}

	/**
	 * It resets the backlog rank of the issue in the project backlog.
	 *
	 * @param request
	 * @param response
	 * @param projectId - the ID of the {@link ProjectDto}
	 * @param movedIssueId - the {@link TrackerItemDto} to be moved
	 * @param model
	 * @return the {@link JsonView} with the 'success' and 'reference' fields
	 */
	@RequestMapping(value = {"/ajax/resetRankInBacklog.spr"}, method = RequestMethod.POST)
	public JsonView resetRankInProjectBacklog(
			final HttpServletRequest request, final HttpServletResponse response,
			@RequestParam("movedIssueId") final Integer movedIssueId,
			@RequestParam("projectId") final Integer projectId, final Model model) {

		final JsonView view = new JsonView();
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);

		// Same contract as the backlog move: a positive returned id means the rank was reset and
		// is echoed back as 'reference'.
		final Integer referenceId = versionControllerSupport.resetRankInProjectBacklog(user, request, projectId, movedIssueId);
		final IssueMoveResponseBuilder responseBuilder = new IssueMoveResponseBuilder();
		final String json;
		if (referenceId > 0) {
			json = responseBuilder.setSuccess(true).setReference(referenceId.toString()).build();
		} else {
			json = responseBuilder.setSuccess(false).build();
		}

		return view.setJson(json);
	}


	/**
	 * Re-renders the release list fragment after a filter change. The result is HTML sent with a
	 * text/html content type, even though it travels in a JsonView.
	 */
	@RequestMapping(value = {"/ajax/versionStats.spr"}, method = RequestMethod.POST)
	public View filterVersionStats(
			final HttpServletRequest request,
			final VersionStatsCommand command,
			final HttpServletResponse response,
			final Model model) throws IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		final TrackerItemDto version = trackerItemManager.findById(user, command.getReleaseId());
		// The command's toString goes into the log here and, escaped, into the HTML comment below.
		logger.info("Loading release statistics for release #" + command.getReleaseId() + ", with filters:" + command);

		// The HTML comment leads the fragment. htmlEscape turns characters such as < and > into
		// entities, so command text containing '-->' cannot close the comment early.
		String html = "<!-- loading release " + command.getReleaseId() + " and child issues with filter:\n"
						+ HtmlUtils.htmlEscape(command.toString()) + "-->";
		final List<TrackerItemDto> releaseAndDescendants = versionControllerSupport.findReleaseAndAllDescendants(user, version);
		// A tree state sent with the request takes precedence. A missing or empty parameter falls
		// back to the user's saved setting.
		String nodeSettings = request.getParameter("tree_node_states");
		if (StringUtils.isEmpty(nodeSettings)) {
			nodeSettings = userSettingSupport.getUserSetting(user, UserSetting.VERSION_STATS_TREE_STATE);
		}
		final Map<String, Boolean> nodeStateMap = userSettingSupport.toMap(nodeSettings);
		final Set<TrackerTypeDto> excludedTypes = versionControllerSupport.calculateExcludedTypes(command);
		// No flag exclusion is passed here, unlike the full page, which excludes folder and
		// information items.
		request.setAttribute("versionsViewModel", getVersionsViewModel(request, user, command, releaseAndDescendants, nodeStateMap, excludedTypes, null));
		request.setAttribute("versionTreeState", nodeSettings);
		request.setAttribute("releaseId", command.getReleaseId());
		// Delaying is switched off on the request's RequestResourceManager before the JSP is
		// rendered into a string.
		RequestResourceManager.getInstance(request).setAllowDelaying(false);

		// The trimmed JSP output is appended after the leading comment.
		final String jsp = StringUtils.trim(ControllerUtils.renderJSP(request, "/bugs/tracker/includes/versionsViewReleasesList.jsp"));
		html += jsp;
		final JsonView view = new JsonView(html);
		view.setContentType("text/html");

		return view;
	}


	/**
	 * Returns the filtered issues of one release as a JSON object, using the same
	 * filterTrackerItems chain as the HTML views.
	 */
	@RequestMapping(value = {"/ajax/jsonVersionStats.spr"}, method = RequestMethod.POST)
	public JsonView filterVersionStatsToJson(
			final HttpServletRequest request,
			final VersionStatsCommand command,
			final HttpServletResponse response,
			final Model model) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		final TrackerItemDto version = trackerItemManager.findById(user, command.getReleaseId());
		List<TrackerItemDto> trackerItems = findApplicableIssuesOfRelease(user, version);
		trackerItems = filterTrackerItems(trackerItems, command, user);

		// Sets the same request flag that populateModel sets before issues are rendered.
		request.setAttribute("LOADED_TEAMS_VERSION_RENDERER", Boolean.TRUE);

		return new JsonView(renderTrackerItemsForVersionsToJson(user, request, trackerItems));
	}

	/**
	 * Computes statistics for a release together with its descendants and, transitively, every
	 * release included into them. The sum is rendered either as an export or as the
	 * accumulated-stats fragment.
	 */
	@RequestMapping(value = {"/ajax/versionStatsWithIncludes.spr"}, method = RequestMethod.GET)
	public JsonView getVersionStatsWithIncludes(
			final HttpServletRequest request,
			final VersionStatsCommand command,
			final HttpServletResponse response) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		final TrackerItemDto version = trackerItemManager.findById(user, command.getReleaseId());
		// Only a non-null item that is not a release is rejected here; a null release passes this
		// check.
		if (version != null && !version.getTracker().isA(TrackerTypeDto.RELEASE)) {
			throw new IllegalArgumentException(command.getReleaseId() + " is not a release item.");
		}
		final List<TrackerItemDto> releaseAndDescendants = versionControllerSupport.findReleaseAndAllDescendants(user, version);
		// Collected in a set so that findIncludedReleaseClosure can test membership against it and
		// add the releases it reaches.
		final Set<TrackerItemDto> releasesWithIncludes = new HashSet<TrackerItemDto>();
		releasesWithIncludes.addAll(releaseAndDescendants);
		findIncludedReleaseClosure(user, PersistenceUtils.grabIds(releaseAndDescendants), releasesWithIncludes);
		final Set<TrackerTypeDto> typesExcludedFromStats = new HashSet<TrackerTypeDto>();
		typesExcludedFromStats.add(TrackerTypeDto.RELEASE); // it should be removed from stats anyway.
		typesExcludedFromStats.addAll(versionControllerSupport.calculateExcludedTypes(command));
		// Neither a tree state map nor flag exclusions are needed for a stats-only computation, so
		// both are passed as null.
		final VersionsViewModel versionsViewModel = getVersionsViewModel(request, user, command,
					new ArrayList<TrackerItemDto>(releasesWithIncludes), null, typesExcludedFromStats, null);
		// compute the "stats" (count data) of the selected release including all descendant and included releases.
		final Map<TrackerItemDto, VersionsViewModel.Info> infoMap = versionsViewModel.getInfo();
		final TrackerItemStatsDto stats = new TrackerItemStatsDto();
		// The totals add every entry's stats into one fresh TrackerItemStatsDto, covering every
		// release the view model holds info for.
		for (final VersionsViewModel.Info info : infoMap.values()) {
			stats.add(info.getStats());
		}
		request.setAttribute("stats", stats);
		request.setAttribute("version", version);
		// The per-release info is that of the requested release alone, next to the accumulated
		// totals.
		request.setAttribute("info", infoMap.get(version));
		final JsonView view = new JsonView("");
		view.setContentType("text/html");
		final String rendered;
		// The command's export flag chooses the export template over the on-page fragment. Both
		// are rendered into the same text/html view.
		if (command.isExport()) {
			rendered = ControllerUtils.renderJSP(request, "/export/releaseStatsExport.jsp");
		} else {
			rendered = ControllerUtils.renderJSP(request, "/bugs/tracker/includes/releaseAccumulatedStats.jsp");
		}
		view.setJson(rendered);
		return view;
	}

	/**
	 * Shows the relation configuration popup: the available tracker types without TESTRUN, the
	 * user's excluded types, and the saved relation direction.
	 */
	@RequestMapping(value = {"/bugs/tracker/versionStats/configuration.spr"}, method = RequestMethod.GET)
	public String displayConfigurationPage(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final Model model) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		List<TrackerTypeDto> availableTrackerTypes = versionControllerSupport.findTrackerTypes();
		if (availableTrackerTypes != null) {
			// Copying before the remove leaves the list returned by findTrackerTypes untouched.
			availableTrackerTypes = new ArrayList<TrackerTypeDto>(availableTrackerTypes);
			availableTrackerTypes.remove(TrackerTypeDto.TESTRUN);
		}
		final RelationDirection relationDirection = versionControllerSupport.getRelationDirection(user);
		// INCOMING and OUTGOING each set their own flag. Any other direction enables the
		// both-directions option.
		switch (relationDirection) {
			case INCOMING:
				model.addAttribute("icomingRelationsEnabled", Boolean.TRUE);
				break;
			case OUTGOING:
				model.addAttribute("outgoingRelationsEnabled", Boolean.TRUE);
				break;
			default:
				model.addAttribute("bothRelationDirectionsEnabled", Boolean.TRUE);
				break;
		}

		model.addAttribute("availableTrackerTypes", availableTrackerTypes);
		model.addAttribute("excludedTrackerTypes", versionControllerSupport.getExcludedTrackerTypes(user));
		// The form posts back to saveConfigurationUserSettings.
		model.addAttribute("submitUrl", request.getContextPath() + "/bugs/tracker/versionStats/configuration/saveUserSettings.spr");
		return "/bugs/tracker/includes/relationConfiguration.jsp";
	}

	/**
	 * Saves the relation configuration form. The excluded tracker types string goes to the support
	 * class exactly as received.
	 */
	@RequestMapping(value = {"/bugs/tracker/versionStats/configuration/saveUserSettings.spr"}, method = RequestMethod.POST)
	public String saveConfigurationUserSettings(
			final HttpServletRequest request,
			final HttpServletResponse response,
			@RequestParam("excludedTrackerTypes") final String excludedTrackerTypes,
			@RequestParam("directionInput") final String selectedRelationDirection) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		// The direction text is validated first and then translated to the enum that is stored.
		relationDirectionParameterValidator.validate(request, response, selectedRelationDirection);
		final RelationDirection relationDirection = relationDirectionParameterValidator.translate(selectedRelationDirection);
		versionControllerSupport.saveExcludedTrackerTypesSettings(user, excludedTrackerTypes);
		versionControllerSupport.saveRelationDirectionSettings(user, relationDirection);
		// Answers with the JSP that closes the inline popup instead of a page.
		return "/menu/closeInlinePopup.jsp";
	}

	@RequestMapping(value = {"/ajax/versionStats/configuration/loadUserSettings.spr"}, method = RequestMethod.GET)
	public JsonView loadConfigurationUserSetting(
			final HttpServletRequest request,
			final HttpServletResponse response) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		// The support class builds the JSON of the user's saved configuration.
		return new JsonView(versionControllerSupport.renderUserSettingsAsJsons(user));
	}

	/**
	 * Shows the burn-down configuration popup prefilled from the user's saved
	 * BurnDownChartConfiguration.
	 */
	@RequestMapping(value = {"/bugs/tracker/versionStats/burndown/configuration.spr"}, method = RequestMethod.GET)
	public String displayBurndownConfigurationPage(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final Model model) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		final BurnDownChartConfiguration burnDownChartConfiguration = versionControllerSupport.getBurnDownChartConfigurations(user);
		final BurnDownDataSource burnDownDataSource = BurnDownDataSource.lookup(burnDownChartConfiguration.getDataSource());
		// STORY_POINTS and BOTH get their own flags. Any other source enables the number-of-items
		// option.
		switch (burnDownDataSource) {
			case STORY_POINTS:
				model.addAttribute("storyPointsDataSourceEnabled", Boolean.TRUE);
				break;
			case BOTH:
				model.addAttribute("bothDataSourcesEnabled", Boolean.TRUE);
				break;
			default:
				model.addAttribute("numberOfItemsDataSourceEnabled", Boolean.TRUE);
				break;
		}
		// Each option adds its attribute only when it is on, so the JSP finds the attribute absent
		// for an option that is off.
		if (burnDownChartConfiguration.isShowBurnDown()) {
			model.addAttribute("isShowBurnDownEnabled" , Boolean.TRUE);
		}
		if (burnDownChartConfiguration.isShowVelocity()) {
			model.addAttribute("isShowVelocityEnabled" , Boolean.TRUE);
		}
		if (burnDownChartConfiguration.isShowNew()) {
			model.addAttribute("isShowNewEnabled" , Boolean.TRUE);
		}
		if (burnDownChartConfiguration.isShowIdealLine()) {
			model.addAttribute("isShowIdealLineEnabled" , Boolean.TRUE);
		}
		if (burnDownChartConfiguration.isApplyProjectCalendar()) {
			model.addAttribute("isApplyProjectCalendarEnabled" , Boolean.TRUE);
		}

		// The form posts to the burn-down save handler below.
		model.addAttribute("submitUrl", request.getContextPath() + "/bugs/tracker/versionStats/configuration/burndown/configuration.spr");
		return "/bugs/tracker/includes/burndownConfiguration.jsp";
	}

	/**
	 * Saves the burn-down configuration. A browser does not submit an unchecked checkbox, so its
	 * defaultValue of false stands in for it.
	 */
	@RequestMapping(value = {"/bugs/tracker/versionStats/configuration/burndown/configuration.spr"}, method = RequestMethod.POST)
	public String saveConfigurationUserSettings(
			final HttpServletRequest request,
			final HttpServletResponse response,
			@RequestParam("dataSource") final String dataSource,
			@RequestParam(value = "showBurnDown", defaultValue = "false") final boolean showBurnDown,
			@RequestParam(value = "showVelocity", defaultValue = "false") final boolean showVelocity,
			@RequestParam(value = "showNew", defaultValue = "false") final boolean showNew,
			@RequestParam(value = "showIdealLine", defaultValue = "false") final boolean showIdealLine,
			@RequestParam(value = "applyProjectCalendar",  defaultValue = "false") final boolean applyProjectCalendar) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		checkUser(request, response, user);
		burnDownDataSourceParameterValidator.validate(request, response, dataSource);
		final BurnDownDataSource burnDownDataSource = burnDownDataSourceParameterValidator.translate(dataSource);
		final BurnDownChartConfiguration burnDownChartConfiguration =
				new BurnDownChartConfiguration(burnDownDataSource.getName(), showBurnDown, showVelocity, showNew, showIdealLine, applyProjectCalendar);
		versionControllerSupport.saveBurnDownChartConfiguration(user, burnDownChartConfiguration);
		return "/menu/closeInlinePopup.jsp";
	}

	/**
	 * Depth-first walk that adds to visitedReleases every release included into the given
	 * releases, each with its descendants. The set is both the result and the guard against
	 * cycles. For example, if A is already in the set, A includes B and B includes A, then B is
	 * added and searched, and its include of A is skipped because A is already present.
	 */
	public void findIncludedReleaseClosure(
			final UserDto user,
			final Collection<Integer> releaseIds,
			final Set<TrackerItemDto> visitedReleases) {
		for (final Integer releaseId : releaseIds) {
			final List<TrackerItemDto> includedReleases = findIncludedReleases(user, releaseId);
			// A release that includes nothing adds nothing.
			if (includedReleases.isEmpty()) {
				continue;
			}
			for (final TrackerItemDto release : includedReleases) {
				if (!visitedReleases.contains(release)) {
					// check whether the release has an ancestor which is already in the set of visited releases: in this case
					// we can skip the recurrence. (it should not introduce a loop)
					TrackerItemDto child = release;
					boolean alreadyVisited = false;
					// Climbs the parent chain to the root. If any ancestor is already in the set,
					// the release is skipped, since its subtree was collected with that ancestor.
					while (child.getParentItem() != null) {
						child = child.getParentItem();
						if (visitedReleases.contains(child)) {
							alreadyVisited = true;
							break;
						}
					}
					if (!alreadyVisited) {
						visitedReleases.add(release);
						// load its descendants too...
						visitedReleases.addAll(versionControllerSupport.findReleaseAndAllDescendants(user, release));
						// The recursion follows only the newly added release's own id. Includes of
						// its descendants are not looked up by this call.
						findIncludedReleaseClosure(user, Collections.singletonList(release.getId()), visitedReleases);
					}
				}
			}
		}
	}

	/**
	 * Finds the Release-type items returned for this single release id. findIncludedReleaseClosure
	 * and the view model's included-release collector share it.
	 */
	private List<TrackerItemDto> findIncludedReleases(
			final UserDto user,
			final Integer releaseId) {
		final List<TrackerItemDto> includedReleases =
				trackerItemManager.findTrackerItemsByReleaseAndType(user, Collections.singletonList(releaseId), TrackerTypeDto.RELEASE);
		return includedReleases;
	}

	/**
	 * Turns the issues into maps through the renderer and serializes them, so two issues produce
	 * {"trackerItems":[{...},{...}]}.
	 */
	private String renderTrackerItemsForVersionsToJson(
			final UserDto user,
			final HttpServletRequest request,
			final List<TrackerItemDto> trackerItems) {

		final TrackerItemContextInformationProvider trackerItemContextInformationProvider = versionControllerSupport.getAdditionalRenderingContext(user, trackerItems, request.getLocale());
		final List<Map<String, Object>> issuesAsMaps = versionIssuesRenderer.renderTrackerItemsForVersionsToMaps(request,
				trackerItems, issueStatusStyles, trackerItemContextInformationProvider);
		try {
			// A new ObjectMapper is created on each call. Any IOException from writing is rethrown
			// as an unchecked CodebeamerRuntimeException.
			final ObjectMapper jsonMapper = new ObjectMapper();
			return "{\"trackerItems\":" + jsonMapper.writeValueAsString(issuesAsMaps) + '}';
		} catch (final IOException ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	/**
	 * Renders one release's rows for the versions view model's renderer callback. The issues are
	 * loaded in order, passed through filterTrackerItems, and drawn with the release cell renderer
	 * and the tracker-relations row attribute provider.
	 */
	private String renderVersionIssues(
			final UserDto user,
			final TrackerItemDto release,
			final VersionStatsCommand command,
			final HttpServletRequest request) {
		List<TrackerItemDto> trackerItems = versionControllerSupport.getIssuesByReleaseOrdered(user, release, null, false);
		trackerItems = filterTrackerItems(trackerItems, command, user);
		final IssueCellHtmlRenderer cellRenderer = new ReleaseIssueCellHtmlRenderer();

		final TrackerItemContextInformationProvider trackerItemContextInformationProvider = versionControllerSupport.getAdditionalRenderingContext(user, trackerItems, request.getLocale());

		return versionIssuesRenderer.renderTrackerItemsForVersionsToHtml(request,
				trackerItems, issueStatusStyles, cellRenderer, rowAttributeProvider, trackerItemContextInformationProvider);
	}

	/**
	 * Uses the same load and the same filter as renderVersionIssues, so the count matches the
	 * rendered rows. For example, a release with 10 issues, 4 of which match the assignee filter,
	 * reports 4.
	 */
	private Integer countVersionIssues(
			final UserDto user,
			final TrackerItemDto release,
			final VersionStatsCommand command,
			final HttpServletRequest request) {
		List<TrackerItemDto> trackerItems = versionControllerSupport.getIssuesByReleaseOrdered(user, release, null, false);
		trackerItems = filterTrackerItems(trackerItems, command, user);

		return new Integer(trackerItems.size());
	}

	/**
	 * Used by the JSON endpoint; it calls the two-argument overload of getIssuesByReleaseOrdered.
	 */
	private List<TrackerItemDto> findApplicableIssuesOfRelease(final UserDto user, final TrackerItemDto release) {
		return versionControllerSupport.getIssuesByReleaseOrdered(user, release);
	}

	/**
	 * The three callbacks capture the user, the command and the request, and they run only when
	 * the view model calls them. Rendering, counting and include lookup therefore all go through
	 * this request's filters.
	 */
	private VersionsViewModel getVersionsViewModel(
			final HttpServletRequest request,
			final UserDto user,
			final VersionStatsCommand command,
			final List<TrackerItemDto> trackerItems,
			final Map<String, Boolean> nodeStateMap,
			final Set<TrackerTypeDto> typesExcludedFromStats,
			final EnumSet<TrackerItemDto.Flag> excludeByFlags) {
		final VersionsViewModel model = new VersionsViewModel(request, user, excludeByFlags);

		// A null exclusion set becomes an empty set, so the model never receives null here.
		if (typesExcludedFromStats == null) {
			model.setTypesExcludedFromStats(new HashSet<TrackerTypeDto>());
		} else {
			model.setTypesExcludedFromStats(typesExcludedFromStats);
		}
		model.setTrackerItems(trackerItems);
		model.setVersionIssuesRenderer(new Function<TrackerItemDto, String>() {
			@Override
			@Nullable
			public String apply(@Nullable final TrackerItemDto release) {
				return renderVersionIssues(user, release, command, request);
			}
		});

		model.setVersionIssuesCounter(new Function<TrackerItemDto, Integer>() {
			@Override
			@Nullable
			public Integer apply(@Nullable final TrackerItemDto release) {
				return countVersionIssues(user, release, command, request);
			}
		});
		model.setIncludedReleasesCollector(new Function<TrackerItemDto, Collection<TrackerItemDto> >() {
			@Override
			public Collection<TrackerItemDto> apply(final TrackerItemDto release) {
				final List<TrackerItemDto> issues = findIncludedReleases(user, release.getId());
				return issues;
			}
		});

		// Turned on only when one of the six group filters checked in isFilteringRequested is set.
		model.setFilteringEnabled(isFilteringRequested(command));
		// May be null; getVersionStatsWithIncludes passes no tree state.
		model.setTreeNodeStates(nodeStateMap);
		return model;
	}

	/**
	 * Fills the page model. It gathers the issues of every release in the list, applies the main
	 * type filter, and computes grouped statistics into the model. It then checks the selected
	 * group filter values against those groups and finally stores the issue list filtered by the
	 * command.
	 */
	private void populateModel(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final VersionStatsCommand command,
			final Model model,
			final UserDto user,
			final TrackerItemDto version,
			final List<TrackerItemDto> releases) {

		model.addAttribute("version", version);
		model.addAttribute("isChild", Boolean.valueOf(version.getParent() != null));
		TrackerItemsFilter trackerItemsFilter = null;
		// Always false; it is passed as the last argument of getIssuesByReleaseNotOrdered.
		final boolean allColumn = false;
		// A main type filter that lookup does not recognise leaves trackerItemsFilter null, so no
		// tracker type is excluded and no type filtering is applied.
		if (command.getMainTypeFilter() != null) {
			final ReleaseFilterByTrackerTypes trackerType = ReleaseFilterByTrackerTypes.lookup(command.getMainTypeFilter());
			if (trackerType != null) {
				trackerItemsFilter = new TrackerItemsFilter(trackerType, command.getMainStatusFilter());
			}
		}

		List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();
		final Set<Integer> reloadReleases = new HashSet<>();
		for (final TrackerItemDto release : releases) {
			final List<ArtifactDto> issuesByVersionChoiceList =
					(List<ArtifactDto>) release.getChoiceList(TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX);
			// A release whose issue-order choice list is null or empty is evicted from the user's
			// EntityCache and queued for reload.
			if (issuesByVersionChoiceList == null || issuesByVersionChoiceList.isEmpty()) {
				EntityCache.getInstance(user).remove(release);
				reloadReleases.add(release.getId());
			}
		}

		// Reload the releases whose issue order choice list is missing.
		if (!reloadReleases.isEmpty()) {
			// The queued releases are reloaded by id in a single batch call.
			EntityCache.getInstance(user).load(EntityCache.TRACKER_ITEM_TYPE, reloadReleases);
		}

		// Issues are sorted per release and appended in release order, so the combined list stays
		// grouped by release.
		for (final TrackerItemDto rel : releases) {
			final List<TrackerItemDto> allIssuesByVersion =
						versionControllerSupport.getIssuesByReleaseNotOrdered(user, rel, false,
								trackerItemsFilter != null ? trackerItemsFilter.getExcludedTrackerTypes() : null, allColumn);
			trackerItems.addAll(versionControllerSupport.sortIssues(rel, allIssuesByVersion, false, user, false, false));
		}

		request.setAttribute("LOADED_TEAMS_VERSION_RENDERER", Boolean.TRUE);

		// The type filter runs once on the combined list, after all releases have been collected.
		if (trackerItemsFilter != null) {
			trackerItems = trackerItemsFilter.filterByType(trackerItems);
		}
		// The statistics are computed before the command's group filters are applied. The groups
		// therefore show counts for all issues that passed the type filter, not only those that
		// match the selected group.
		versionControllerSupport.computeStatisticsForIssues(model, user, trackerItems);
		final Map<String, Object> values = model.asMap();
		// Each selected value is checked against the groups computed just above. The casts rely on
		// the statistics having stored these types under these keys.
		namedDtoGroupFilterValueValidator.validate(
			(GroupIssuesByStatus) values.get("issueStatsByStatus"), command.getStatus());
		namedDtoGroupFilterValueValidator.validate(
			(GroupIssuesByAssignee) values.get("issueStatsByAssignee"), command.getAssignedTo());
		namedDtoGroupFilterValueValidator.validate(
			(GroupIssuesByPriority) values.get("issueStatsByPriority"), command.getPriority());
		projectDtoGroupFilterValueValidator.validate(
			(GroupIssuesByProject) values.get("issueStatsByProject"), command.getProject());

		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		// The edit flag depends only on the main release, not on its descendants.
		final boolean editable = fieldHandler.isEditable(version);
		model.addAttribute("canEdit", Boolean.valueOf(editable));

		// Collections2.filter returns a live view, so the matching releases are copied into their
		// own list.
		final List<TrackerItemDto> editableReleases =
				Lists.newArrayList(Collections2.filter(releases,
						new Predicate<TrackerItemDto>() {
							@Override
							public boolean apply(final TrackerItemDto input) {
								return versionControllerSupport.canUpdateIssueOrder(user, input);
							}
						}));
		model.addAttribute("editableReleases", editableReleases);
		if (command.getMode() == null) {
			command.setMode(Mode.view);
		}
		model.addAttribute("mode", command.getMode());
		// The list the page shows is narrowed by the command's filters, unlike the list the
		// statistics were computed from.
		model.addAttribute("trackerItems", filterTrackerItems(trackerItems, command, user));
	}

	/**
	 * Applies the primary filters from VersionControllerSupport and then one conjunction of the
	 * open-state and group predicates, returning a new list.
	 */
	private List<TrackerItemDto> filterTrackerItems(
			final List<TrackerItemDto> trackerItems,
			final VersionStatsCommand command,
			final UserDto user) {
		List<TrackerItemDto> result;
		// The open filter has three outcomes. A blank value or 'merged' gives null, which keeps
		// every issue. 'true', ignoring case, gives true, and any other text gives false. For
		// example, open=false or open=yes both keep only resolved or closed issues.
		final String isOpenFilter = StringUtils.isNotBlank(command.getOpen()) ? command.getOpen() : null;
		final Boolean isOpen;
		if (isOpenFilter != null) {
			if (!ALL_STATUS_FILTER.equalsIgnoreCase(isOpenFilter)) {
				isOpen = "true".equalsIgnoreCase(command.getOpen());
			} else {
				isOpen = null;
			}
		} else {
			isOpen = null;
		}

		final Predicate<TrackerItemDto> openPredicate = new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(@Nullable final TrackerItemDto issue) {
				if (isOpen != null) {
					// With isOpen true this keeps issues that are not resolved or closed; with
					// false it keeps those that are.
					return isOpen != issue.isResolvedOrClosed();
				}
				return true;
			}
		};

		// Predicates.and requires every predicate to match. The team id is passed to its predicate
		// as a string, or as null when no team is set.
		final Predicate<TrackerItemDto> filters = Predicates.and(
			openPredicate,
			new GroupIssuesByAssignee().createIssueMatchPredicate(command.getAssignedTo()),
			new GroupIssuesByPriority().createIssueMatchPredicate(command.getPriority()),
			new GroupIssuesByType().createIssueMatchPredicate(command.getType()),
			new GroupIssuesByProject().createIssueMatchPredicate(command.getProject()),
			new GroupIssuesByStatus().createIssueMatchPredicate(command.getStatus()),
			new GroupIssuesByTeam(user, teamManager, localizedTextRetriever, auxiliaryTeamContextBuilder)
				.createIssueMatchPredicate(command.getTeam() == null ? null : command.getTeam().toString())
		);
		
		result = versionControllerSupport.filterTrackerItemsByPrimaryFilters(command, trackerItems);
		// The result is copied out of the live filtered view into an independent list.
		result = new ArrayList<>(Collections2.filter(result, filters));

		return result;
	}

	/**
	 * Only the six group filters count. The open, main type and main status filters leave this
	 * false, so open=true on its own gives false.
	 */
	private boolean isFilteringRequested(final VersionStatsCommand command) {
		boolean result = command.getAssignedTo() != null;

		result = result || command.getPriority() != null;
		result = result || command.getType() != null;
		result = result || command.getProject() != null;
		result = result || command.getStatus() != null;
		result = result || command.getTeam() != null;

		return result;
	}

	/**
	 * When no user is resolved, the request goes to the SpecialRequestResponder's denyRequest. A
	 * non-null user passes without effect.
	 */
	private void checkUser(final HttpServletRequest request, final HttpServletResponse response,
			final UserDto user) {
		if (user == null) {
			requestResponder.denyRequest(request, response);
		}
	}

	/**
	 * Builds the parameters for BurnDownChartPlugin and returns its HTML. It returns null when the
	 * command has no release id or the release cannot be found, and a PluginException yields the
	 * exception's message in place of HTML.
	 */
	private String renderBurnDownChart(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final VersionStatsCommand command) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Integer teamId = command.getTeam();
		final Integer releaseId = command.getReleaseId();
		// Defaults to ReleaseFilterByTrackerTypes.DEFAULT and is replaced by the command's main
		// type filter when one is given.
		String trackerTypes = ReleaseFilterByTrackerTypes.DEFAULT.toString();
		// Check user
		checkUser(request, response, user);
		final BurnDownChartConfiguration burnDownChartConfiguration = versionControllerSupport.getBurnDownChartConfigurations(user);
		if (command.getMainTypeFilter() != null) {
			trackerTypes = command.getMainTypeFilter();
		}
		if (releaseId == null) {
			return null;
		}
		final TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		if (release == null) {
			return null;
		}
		// The title is the release name, the localized 'Burn Down' text and a team suffix. For
		// release R1 and team 7 named Alpha it is 'R1 Burn Down (Alpha)'. A null or non-positive
		// team id adds the localized 'No team' label, and a positive id whose team is not found
		// adds no suffix.
		String title = release.getName() + ' ' + trackerItemManager.getText(request, "cmdb.release.stats.burndown.chart.title", "Burn Down");
		if (teamId != null) {
			if (teamId > 0) {
				final TrackerItemDto team = trackerItemManager.findById(user, teamId);
				if (team != null) {
					title+=  " (" + team.getName() + ')';
				}
			} else {
				title+=  " (" + trackerItemManager.getText(request, "planner.noteam.label", "No team") + ')';
			}
		} else {
			title+= " (" + trackerItemManager.getText(request, "planner.noteam.label", "No team") + ')';
		}
		final Map<String, String> parameters = new HashMap<>();
		parameters.put("title", title);
		parameters.put("releaseId", releaseId.toString());
		// The chart options come from the user's saved burn-down configuration, not from the
		// request.
		parameters.put("dataSource", burnDownChartConfiguration.getDataSource());
		parameters.put("showBurnDown", Boolean.toString(burnDownChartConfiguration.isShowBurnDown()));
		parameters.put("showVelocity", Boolean.toString(burnDownChartConfiguration.isShowVelocity()));
		parameters.put("showNew", Boolean.toString(burnDownChartConfiguration.isShowNew()));
		parameters.put("showIdealLine", Boolean.toString(burnDownChartConfiguration.isShowIdealLine()));
		parameters.put("applyProjectCalendar", Boolean.toString(burnDownChartConfiguration.isApplyProjectCalendar()));
		parameters.put("autoWidth", "true");
		// A team id of -1 sends 'no' and a positive id sends itself. Null, 0 or other negative ids
		// send no team parameter, even though the title then shows 'No team'.
		if (teamId != null) {
			if (teamId.equals(-1)) {
				parameters.put("team", "no");
			} else if (teamId > 0) {
				parameters.put("team", teamId.toString());
			}
		}
		// The tracker types are sent only when non-blank, so an empty main type filter leaves the
		// parameter out.
		if (StringUtils.isNotBlank(trackerTypes)) {
			parameters.put("trackerTypes", trackerTypes);
		}

		String html = null;
		try {
			// The wiki context uses the release's project, and the plugin runs within it for the
			// current user.
			final CodeBeamerWikiContext context = new CodeBeamerWikiContext(request, release.getProject(), null, user);
			final BurnDownChartPlugin burnDownChartPlugin = new BurnDownChartPlugin();
			html = burnDownChartPlugin.execute(context, parameters);
		} catch (final PluginException e) {
			html = e.getMessage();
		}
		return html;
	}

	/**
	 * Builds the shareable stats URL. With context path /cb, release 42, category 'status' set to
	 * 5 and open=true, it gives /cb/item/42/stats?task_id=42&status=5&open=true.
	 */
	private String buildPermanentLinkURL(
			final HttpServletRequest request,
			final Integer releaseId,
			final ActiveFilters activeFilters) {
		final StringBuilder builder = new StringBuilder();

		builder.append(request.getContextPath());
		builder.append("/item/");
		builder.append(releaseId);
		builder.append("/stats");
		builder.append("?task_id=");
		builder.append(releaseId);
		// The category/value pair is appended only when both parts are non-blank.
		if (StringUtils.isNotBlank(activeFilters.getSelectedFilterCategory()) && StringUtils.isNotBlank(activeFilters.getSelectedFilterValue())) {
			builder.append("&");
			builder.append(activeFilters.getSelectedFilterCategory());
			builder.append("=");
			builder.append(activeFilters.getSelectedFilterValue());
		}
		if (StringUtils.isNotBlank(activeFilters.getOpenOrClosedFilter())) {
			builder.append("&open=");
			builder.append(activeFilters.getOpenOrClosedFilter());
		}
		if (StringUtils.isNotBlank(activeFilters.getMainStatusFilter())) {
			builder.append("&mainStatusFilter=");
			builder.append(activeFilters.getMainStatusFilter());
		}
		if (StringUtils.isNotBlank(activeFilters.getMainTypeFilter())) {
			builder.append("&mainTypeFilter=");
			builder.append(activeFilters.getMainTypeFilter());
		}

		return builder.toString();
	}

	/**
	 * Check access for the item.
	 *
	 * @param request
	 * @param command
	 * @param user
	 * @param version
	 * @throws AccessRightsException
	 */
	private void checkAccess(
			final HttpServletRequest request,
			final VersionStatsCommand command,
			final UserDto user,
			final TrackerItemDto version) throws AccessRightsException {

		// A missing release gives the generic access-denied message. A release passes without an
		// exception. Any other item type is refused with the message below.
		if (version == null) {
			throw new AccessRightsException(localizedTextRetriever.getText(
					request.getLocale(), "error.accessDenied.message",
					"Access Denied"));
		} else if (!version.isA(TrackerTypeDto.RELEASE)) {
			// The detailed message names the user, the localized 'Release' type and the requested
			// id. It is used only when the manager, the user and the command are all present;
			// otherwise the generic message is used.
			if (trackerItemManager != null && user != null && command != null) {
				throw new AccessRightsException(trackerItemManager.getText(
						request, "error.access.to.entity.denied",
						"User \"{0}\" has no permission to access {1} with id = {2}",
						user.getName(), trackerItemManager.getText(request,
								"tracker.type.Release", "Release"),
						command.getReleaseId()));
			} else {
				throw new AccessRightsException(localizedTextRetriever.getText(
						request.getLocale(), "error.accessDenied.message",
						"Access Denied"));
			}
		}
	}
}
