/*
 * Serves the popup forms for creating tracker branches and the list view of a tracker's or
 * project's baselines and branches, plus two small endpoints that map an item to its copy in a
 * branch and delete a branch. The GET handlers fill the Model for the JSP views with reference
 * fields, permission gaps, baselines and flattened branch hierarchies. The POST handlers validate
 * the command, build BranchDto and CreateBranchParameters objects, and hand them to
 * BackgroundBranchCreator, so the branches are created asynchronously and the response only closes
 * the popup. When validation fails, the form is rendered again by calling the matching GET handler
 * with the same command and model. The permission inheritance option is read from a user setting
 * when a form is shown and written back after a successful submission.
 */
package com.oblavel.codebeamer.controller.branching;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchReferenceModel;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameterDto;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameters;
import com.oblavel.codebeamer.controller.support.branch.TrackerBranchPermissionInheritance;
import com.oblavel.codebeamer.controller.support.branch.jobs.BackgroundBranchCreator;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Keeps no per-request state in fields; each request's data travels through the
 * HttpServletRequest, the command objects and the Model.
 */
@Controller
public class TrackerBranchingController {
	/**
	 * View for the single-tracker branch popup, returned by the GET handler and, through it, by a
	 * POST that fails validation.
	 */
	private static final String CREATE_BRANCH_JSP = "/bugs/tracker/branching/createBranch.jsp"; //$NON-NLS-1$

	/**
	 * View for the multi-tracker branch popup, reached the same way as the single-tracker view.
	 */
	private static final String CREATE_MULTI_BRANCH_JSP = "/bugs/tracker/branching/createMultiTrackerBranch.jsp"; //$NON-NLS-1$

	/**
	 * View that lists baselines and, when allowed, the branch hierarchy of a tracker.
	 */
	private static final String LIST_BRANCHES_JSP = "/bugs/tracker/branching/listBranchesAndBaselines.jsp"; //$NON-NLS-1$

	/**
	 * Used for tracker lookups by id, outgoing reference discovery and the basic layout that table
	 * columns are read from.
	 */
	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Used for project permission checks on referring trackers and for the project list of the
	 * multi-tracker form.
	 */
	@Autowired
	private ProjectManager projectManager;

	/**
	 * Used only to load the real baselines of a tracker.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Used to delete branches and to find project-level baseline tags.
	 */
	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Passed unchanged to the list view so the JSP can render baselines.
	 */
	@Autowired
	private BaselineRenderer baselineRenderer;

	/**
	 * Central helper for the branching license, reference field discovery, branch lookups and
	 * branch hierarchies.
	 */
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Exposed to the list view as a model attribute.
	 */
	@Autowired
	private TrackerBranchListDecorator trackerBranchListDecorator;

	/**
	 * Schedules the actual branch creation as background jobs, so the POST handlers return before
	 * any branch exists.
	 */
	@Autowired
	private BackgroundBranchCreator branchCreator;

	/**
	 * Persists the user's last chosen permission inheritance mode.
	 */
	@Autowired
	private UserSettingSupport userSettingSupport;

	/**
	 * This is usually the popup window for creating the branch.
	 *
	 * @param request
	 * @param model
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/branching/createBranch.spr", method = RequestMethod.GET)
	public String showCreateBranchForm(final HttpServletRequest request,
	                                   @ModelAttribute("command") final TrackerBranchingCommand command,
	                                   final Model model) throws AccessRightsException {
		// The current user scopes every lookup below, so trackers the user cannot see come back as
		// null.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, command.getTrackerId());

		// Fills in the inheritance option only when the command has none, so a re-render after a
		// failed POST keeps the user's choice.
		loadDefaultInheritaneOption(user, command);

		final boolean hasBranchingLicense = branchSupport.hasBranchingLicense();
		model.addAttribute("hasBranchLicense", hasBranchingLicense); //$NON-NLS-1$
		// Without a license only the flag reaches the view; no permission check is made and no
		// branching data is loaded.
		if (hasBranchingLicense) {

			// Throws AccessRightsException for a null tracker, a non-branchable type, a missing
			// branch_admin permission or a tracker with remote sync configuration.
			checkBranchAdminPermission(user, tracker, request);

			// The list always starts with a synthetic HEAD entry, followed by the tracker's real
			// baselines.
			final List<ArtifactRevision<TrackerDto>> baselines = getBaselines(request, user, tracker);

			model.addAttribute("tracker", tracker); //$NON-NLS-1$

			// Trackers whose fields refer to this tracker, with those fields; a null filter is
			// passed here, while the multi-tracker path passes a predicate.
			final Multimap<TrackerDto, TrackerLayoutLabelDto> fieldByTracker = branchSupport.getIncomingReferenceFields(user, tracker, null);
			model.addAttribute("incomingReferenceFields", fieldByTracker.asMap()); //$NON-NLS-1$

			// Maps each referring tracker that is itself a branch to the tracker it was branched
			// from; branches whose origin is not found in the cache are left out.
			final Map<TrackerDto, TrackerDto> branchOfTrcker = new HashMap<>();
			for (final TrackerDto dto : fieldByTracker.keySet()) {
				if (dto.isBranch()) {
					final TrackerDto originalTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(dto));
					if (originalTracker != null) {
						branchOfTrcker.put(dto, originalTracker);
					}
				}
			}
			model.addAttribute("branchOfTrcker", branchOfTrcker);

			// Collected into a set so each project is permission-checked once, however many of its
			// trackers refer to this one.
			final Set<ProjectDto> projects = new HashSet<>();
			for (final TrackerDto key : fieldByTracker.keySet()) {
				projects.add(key.getProject());
			}
			// Keys and values are the same project; the maps serve the view as lookup tables of
			// projects lacking each permission.
			final Map<ProjectDto, ProjectDto> projectsWithNoTrackerAdminPermission = new HashMap<>();
			final Map<ProjectDto, ProjectDto> projectsWithNoCmdbAdminPermission = new HashMap<>();
			for (final ProjectDto project : projects) {
				if (!projectManager.hasUserPermission(user, project, new EntityPermission[]{ProjectPermission.tracker_admin})) {
					projectsWithNoTrackerAdminPermission.put(project, project);
				}
				if (!projectManager.hasUserPermission(user, project, new EntityPermission[]{ProjectPermission.cmdb_admin})) {
					projectsWithNoCmdbAdminPermission.put(project, project);
				}
			}
			// True only when the user holds both tracker_admin and cmdb_admin in every referring
			// project, and also true when no tracker refers to this one.
			model.addAttribute("isAdminOnAllReferringTrackers", projectsWithNoTrackerAdminPermission.isEmpty() && projectsWithNoCmdbAdminPermission.isEmpty());
			model.addAttribute("projectsWithNoTrackerAdminPermission", projectsWithNoTrackerAdminPermission);
			model.addAttribute("projectsWithNoCmdbAdminPermission", projectsWithNoCmdbAdminPermission);

			// Copied into a new HashMap before it is placed in the model.
			final Map<TrackerLayoutLabelDto, Set<TrackerDto>> outgoingReferenceFields = new HashMap<>(getOutgoingReferenceFields(user, tracker));
			// Union of the trackers referenced through any outgoing field, so a tracker referenced
			// by several fields has its branches loaded once.
			final Set<TrackerDto> uniqueReferencedTrackers = new HashSet<>();
			for (final Set<TrackerDto> set : outgoingReferenceFields.values()) {
				uniqueReferencedTrackers.addAll(set);
			}

			final Map<TrackerDto, List<BranchNode>> branchesByReferencedTracker = new HashMap<>();

			// Preloads the branches of all referenced trackers in one call before the per-tracker
			// hierarchy lookups in the loop below.
			branchSupport.preloadTrackerBranches(user, PersistenceUtils.grabIds(uniqueReferencedTrackers));
			for (final TrackerDto referencedTracker : uniqueReferencedTrackers) {
				final List<BranchNode> branches = branchSupport.getBranchHierarchy(user, referencedTracker, null);
				// Referenced trackers without branches are left out; the others get their
				// hierarchy flattened into a single list for the view.
				if (!branches.isEmpty()) {
					branchesByReferencedTracker.put(referencedTracker, BranchNode.flatten(branches));
				}
			}

			model.addAttribute("outgoingReferenceFields", outgoingReferenceFields);
			model.addAttribute("branchesByReferencedTracker", branchesByReferencedTracker);

			// Because the HEAD entry is always present, a size above 1 means at least one real
			// baseline: a size of 1 adds no baseline selector.
			if (baselines.size() > 1) {
				model.addAttribute("baselines", baselines); //$NON-NLS-1$
			}

			model.addAttribute("inheritanceOptions", TrackerBranchPermissionInheritance.values());
		}
		return CREATE_BRANCH_JSP;
	}

	@RequestMapping(value = "/branching/createBranch.spr", method = RequestMethod.POST)
	public String createBranch(final HttpServletRequest request,
	                           @Valid @ModelAttribute("command") final TrackerBranchingCommand command,
	                           final BindingResult bindingResult, final Model model) throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException,
			ChangeVetoedException, ParseException, SchedulerException {
		// Handles the single-tracker form submit; beyond the main branch it may also branch
		// referring and referenced trackers, all in one background job.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// A tracker the user cannot see ends the request with an AccessRightsException.
		final TrackerDto tracker = getTrackerWithPermissionCheck(user, command.getTrackerId());
		// Non-branchable tracker types are rejected before the admin permission check.
		if (tracker.isA(BranchSupport.NON_BRANCHABLE_TYPES)) {
			throw new AccessRightsException("Branch creation is not allowed for this type of tracker");
		}

		checkBranchAdminPermission(user, tracker, request);

		// When the source is itself a branch, name uniqueness is checked against the branches
		// returned for its original tracker, not for the branch.
		TrackerDto originalTrackerDto = !tracker.isBranch() ? tracker
				: trackerManager.findById(user, BranchDto.narrow(tracker).getTrackerIdOfBranch());
		validateBranchName(command, bindingResult, user, originalTrackerDto);

		// Errors from @Valid binding and from validateBranchName both lead here; the GET handler
		// reloads all form data and keeps the submitted command.
		if (bindingResult.hasErrors()) {
			model.addAttribute("errors", bindingResult);
			return showCreateBranchForm(request, command, model);
		}

		final BranchDto branch = prepareBranch(user, command, tracker);

		// Baseline id and inheritance apply to the main branch; prepareBranchReferenceModels
		// copies the same values onto any extra branches.
		final CreateBranchParameters branchParameters = new CreateBranchParameters();
		branchParameters.setBaselineId(command.getBaselineId());
		branchParameters.setInheritance(command.getInheritance());

		// The outgoing reference fields are recomputed on the server, and the reference model
		// derives from them which outgoing references to rewrite.
		Map<TrackerLayoutLabelDto, Set<TrackerDto>> outgoingReferenceFields = getOutgoingReferenceFields(user, tracker);
		command.getBranchReferenceModel().calcuateOutgoingReferencesToRewrite(outgoingReferenceFields);
		branchParameters.setBranchReferenceModel(command.getBranchReferenceModel());

		// If the form asked for new branches of referring or referenced trackers, everything goes
		// into one multi-branch job; otherwise a single branch job is scheduled.
		if (command.getBranchReferenceModel() != null && (command.getBranchReferenceModel().getIncomingReferencesToRewriteWithNewBranchesRaw() != null
				|| command.getBranchReferenceModel().getOutgoingReferencesToRewriteWithNewBranchesRaw() != null)) {

			// Shared accumulator: each prepareBranchReferenceModels call appends one parameter DTO
			// for every extra tracker it branches.
			List<CreateBranchParameterDto> referringBranchParamDtos = new ArrayList<>();

			if (command.getBranchReferenceModel().getIncomingReferencesToRewriteWithNewBranchesRaw() != null) {
				Map<Integer, List<BranchDto>> incomingReferencesToRewriteWithNewBranches = prepareBranchReferenceModels(command, user,
						command.getBranchReferenceModel().getIncomingReferencesToRewriteWithNewBranchesRaw(), referringBranchParamDtos);
				command.getBranchReferenceModel().setIncomingReferencesToRewriteWithNewBranches(incomingReferencesToRewriteWithNewBranches);
			}

			if (command.getBranchReferenceModel().getOutgoingReferencesToRewriteWithNewBranchesRaw() != null) {
				Map<Integer, List<BranchDto>> outgoingReferencesToRewriteList = prepareBranchReferenceModels(command, user,
						command.getBranchReferenceModel().getOutgoingReferencesToRewriteWithNewBranchesRaw(), referringBranchParamDtos);
				// Regroups each field's list of new branches into a map keyed by the id of each
				// branch's source tracker, so a field that references several trackers can find
				// the matching branch; if two branches share a source id, the later one wins.
				Map<Integer, Map<Integer, BranchDto>> outgoingReferencesToRewriteWithNewBranches = new HashMap<>();
				for (Map.Entry<Integer, List<BranchDto>> entry : outgoingReferencesToRewriteList.entrySet()) {
					Map<Integer, BranchDto> trackerIdToBranch = new HashMap<>();
					for (BranchDto branchToCreate : entry.getValue()) {
						trackerIdToBranch.put(branchToCreate.getTrackerIdOfBranch(), branchToCreate);
					}
					outgoingReferencesToRewriteWithNewBranches.put(entry.getKey(), trackerIdToBranch);
				}
				command.getBranchReferenceModel().setOutgoingReferencesToRewriteWithNewBranches(outgoingReferencesToRewriteWithNewBranches);
			}

			CreateBranchParameterDto branchParameterDto = new CreateBranchParameterDto();
			branchParameterDto.setBranchParam(branch);
			branchParameterDto.setParameters(branchParameters);
			branchParameterDto.setSource(tracker);
			// The main branch is inserted at index 0, so it comes before every referring or
			// referenced branch in the job list.
			referringBranchParamDtos.add(0, branchParameterDto);

			branchCreator.createMultipleBranchesInBackground(request, user, referringBranchParamDtos, false);
		} else {
			branchCreator.createBranchInBackground(request, user, command.getBranchName(), branch, tracker, branchParameters);
		}

		// Saved only after the job is scheduled, so a failed validation or exception leaves the
		// stored preference unchanged.
		saveInheritanceOption(user, command);

		// Tells the user that creation continues in the background.
		GlobalMessages.getInstance(request).info("tracker.branching.branch.creation.progress.message.singular");

		// The returned view closes the inline popup; the target URL parameter is empty.
		return "/menu/closeInlinePopup.jsp?targetURL="; //$NON-NLS-1$
	}

	@RequestMapping(value = "/branching/createMultiTrackerBranch.spr", method = RequestMethod.GET)
	public String showCreateMultiTrackerBranchForm(final HttpServletRequest request,
	                                               @ModelAttribute("command") final MultiTrackerBranchingCommand command,
	                                               final Model model) {

		// Unlike the single-tracker form, this page is filled whether or not the branching license
		// is present.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		model.addAttribute("hasBranchLicense", branchSupport.hasBranchingLicense()); //$NON-NLS-1$

		loadDefaultInheritaneOption(user, command);

		// The ids of the projects returned for the user are joined with commas for the view, for
		// example ids 3, 7 and 12 become "3,7,12".
		final List<ProjectDto> projects = projectManager.findAll(user);
		final List<Integer> projectIdList = PersistenceUtils.grabIds(projects);
		model.addAttribute("projectIdList", StringUtils.join(projectIdList, ",")); //$NON-NLS-1$ //$NON-NLS-2$
		model.addAttribute("inheritanceOptions", TrackerBranchPermissionInheritance.values());

		return CREATE_MULTI_BRANCH_JSP;
	}

	@RequestMapping(value = "/branching/createMultiTrackerBranch.spr", method = RequestMethod.POST)
	public String createMultiTrackerBranch(final HttpServletRequest request,
	                                       @ModelAttribute("command") final MultiTrackerBranchingCommand command, final BindingResult bindingResult, final Model model)
			throws AccessRightsException, SchedulerException {

		// Branches several selected trackers with one shared name; references among the selected
		// trackers are rewritten to point at the new branches.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerDto> trackers = new ArrayList<>();
		// rejectIfEmpty catches only a null or empty name; a whitespace-only name is rejected per
		// tracker by validateBranchName.
		ValidationUtils.rejectIfEmpty(bindingResult, "branchName", "tracker.branching.branchName.missing.error"); //$NON-NLS-1$ //$NON-NLS-2$

		// A list holding only the id 0 counts as empty, so [0] is rejected, while [0, 5] goes on
		// to the per-tracker checks.
		if (CollectionUtils.isEmpty(command.getTrackerIds()) || (command.getTrackerIds().size() == 1 && command.getTrackerIds().contains(0))) {
			bindingResult.rejectValue("trackerIds", "tracker.branching.trackerIds.mandatory.error");
		} else {
			// An inaccessible or non-branchable tracker aborts the whole request with an exception
			// rather than adding a field error.
			for (Integer trackerId : command.getTrackerIds()) {
				final TrackerDto tracker = getTrackerWithPermissionCheck(user, trackerId);
				if (tracker.isA(BranchSupport.NON_BRANCHABLE_TYPES)) {
					throw new AccessRightsException("Branch creation is not allowed for this type of tracker: " + tracker);
				}
				trackers.add(tracker);
			}

			// Each tracker is validated separately against its origin tracker, so errors
			// accumulate across trackers in the same BindingResult.
			for (TrackerDto tracker : trackers) {
				TrackerDto originalTrackerDto = !tracker.isBranch() ? tracker
						: EntityCache.getInstance(user).getTracker(BranchDto.narrow(tracker).getTrackerIdOfBranch());
				validateBranchName(command, bindingResult, user, originalTrackerDto);
			}
		}

		if (bindingResult.hasErrors()) {
			model.addAttribute("errors", bindingResult);
			return showCreateMultiTrackerBranchForm(request, command, model);
		}

		// The first pass prepares every branch, so the second pass can reference the branches of
		// other selected trackers.
		Map<TrackerDto, BranchDto> branchesToCreate = new HashMap<>();
		for (TrackerDto tracker : trackers) {
			final BranchDto branch = prepareBranch(user, command, tracker);
			// Records the source tracker id, which later passes and the background creator read
			// from the branch.
			branch.setTrackerIdOfBranch(tracker.getId());
			branchesToCreate.put(tracker, branch);
		}
		List<CreateBranchParameterDto> branchCreateParams = new ArrayList<>();
		for (TrackerDto tracker : trackers) {
			// Keeps only reference fields whose owning tracker is among the selected ones, so
			// references are rewritten only toward trackers that are also being branched.
			final Multimap<TrackerDto, TrackerLayoutLabelDto> referringTrackers = branchSupport.getIncomingReferenceFields(user, tracker, new Predicate() {
				@Override
				public boolean evaluate(Object object) {
					final TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
					return command.getTrackerIds().contains(field.getTrackerId());
				}
			});
			// Keyed by the referring field's id; the value lists the new branches of the trackers
			// owning that field.
			Map<Integer, List<BranchDto>> incomingReferencesToRewriteWithNewBranches = new HashMap<>();

			for (Entry<TrackerDto, Collection<TrackerLayoutLabelDto>> entry : referringTrackers.asMap().entrySet()) {
				for (TrackerLayoutLabelDto field : entry.getValue()) {

					if (!incomingReferencesToRewriteWithNewBranches.containsKey(field.getId())) {
						incomingReferencesToRewriteWithNewBranches.put(field.getId(), new ArrayList<BranchDto>());
					}

					// Looks up the branch prepared in the first pass for the referring tracker.
					BranchDto branch = branchesToCreate.get(entry.getKey());
					incomingReferencesToRewriteWithNewBranches.get(field.getId()).add(branch);
				}
			}

			// Each tracker gets its own reference model; only the replace-incoming flag is taken
			// from the submitted command.
			BranchReferenceModel branchReferenceModel = new BranchReferenceModel();
			if (command.getBranchReferenceModel() != null) {
				branchReferenceModel.setReplaceIncomingReferences(command.getBranchReferenceModel().isReplaceIncomingReferences());
			}
			branchReferenceModel.setIncomingReferencesToRewriteWithNewBranches(incomingReferencesToRewriteWithNewBranches);

			// Unlike the single-tracker path, no baseline id is set here.
			final CreateBranchParameters createBranchParameters = new CreateBranchParameters();
			createBranchParameters.setBranchReferenceModel(branchReferenceModel);
			createBranchParameters.setInheritance(command.getInheritance());

			CreateBranchParameterDto createBranchParameterDto = new CreateBranchParameterDto();
			createBranchParameterDto.setBranchParam(branchesToCreate.get(tracker));
			createBranchParameterDto.setParameters(createBranchParameters);
			createBranchParameterDto.setSource(tracker);
			branchCreateParams.add(createBranchParameterDto);
		}

		// All branches are handed to the background creator in a single call.
		branchCreator.createMultipleBranchesInBackground(request, user, branchCreateParams, true);

		saveInheritanceOption(user, command);

		GlobalMessages.getInstance(request).info("tracker.branching.branch.creation.progress.message.plural");

		return "/menu/closeInlinePopup.jsp?targetURL="; //$NON-NLS-1$
	}

	/**
	 * Parses the raw field/tracker pairs into a map from field id to tracker ids, prepares one
	 * branch per tracker with the command's name, description, color and key postfix, and appends
	 * a parameter DTO for each to referringBranchParamDtos as a side effect. Returns field id to
	 * new branches; a tracker id listed under two fields is prepared twice, once per field.
	 */
	private Map<Integer, List<BranchDto>> prepareBranchReferenceModels(TrackerBranchingCommand command, final UserDto user, List<String> rawFieldTrackerPairs,
	                                                                   List<CreateBranchParameterDto> referringBranchParamDtos) {
		Map<Integer, List<Integer>> trackersByField = command.getBranchReferenceModel().fromList(rawFieldTrackerPairs);
		Map<Integer, List<BranchDto>> incomingReferencesToRewriteWithNewBranches = new HashMap<>();

		for (Entry<Integer, List<Integer>> entry : trackersByField.entrySet()) {
			List<BranchDto> newReferringBranches = new ArrayList<>();

			for (Integer referringTrackerId : entry.getValue()) {
				// Read from the entity cache; its project and key name feed prepareBranch, and it
				// becomes the job source.
				TrackerDto referringTracker = EntityCache.getInstance(user).getTracker(referringTrackerId);
				BranchDto referringBranch = prepareBranch(user, command, referringTracker);
				referringBranch.setTrackerIdOfBranch(referringTrackerId);
				newReferringBranches.add(referringBranch);

				// Each extra branch inherits the baseline and permission inheritance chosen for
				// the main branch.
				CreateBranchParameters referringBranchParameters = new CreateBranchParameters();
				referringBranchParameters.setBaselineId(command.getBaselineId());
				referringBranchParameters.setInheritance(command.getInheritance());

				CreateBranchParameterDto branchParameterDto = new CreateBranchParameterDto();
				branchParameterDto.setBranchParam(referringBranch);
				branchParameterDto.setParameters(referringBranchParameters);
				branchParameterDto.setSource(referringTracker);

				referringBranchParamDtos.add(branchParameterDto);
			}

			incomingReferencesToRewriteWithNewBranches.put(entry.getKey(), newReferringBranches);
		}

		return incomingReferencesToRewriteWithNewBranches;
	}

	/**
	 * Check if the tracker supports the document view.
	 *
	 * @param tracker
	 * @return
	 */
	private boolean isTrackerSupportsDocumentView(TrackerDto tracker) {
		// A null tracker gives false, which canViewBranches relies on to reject null before it
		// reads the tracker's project; otherwise only outline types pass.
		return tracker == null ? false : tracker.getType().isOutline();
	}

	/**
	 * Check if the user is allowed for create a branch on the tracker.
	 *
	 * @param user
	 * @param tracker
	 * @throws AccessRightsException
	 */
	private void checkBranchAdminPermission(UserDto user, TrackerDto tracker, HttpServletRequest request) throws AccessRightsException {
		// Throws without a message, unlike getTrackerWithPermissionCheck.
		if (!canCreateBranch(user, tracker, request)) {
			throw new AccessRightsException();
		}
	}

	/**
	 * Returns true if the user is allowed to create a branch on the given tracker.
	 *
	 * @param user
	 * @param tracker
	 * @param request
	 * @return
	 */
	private boolean canCreateBranch(final UserDto user, final TrackerDto tracker, final HttpServletRequest request) {
		// Checks run in order and stop at the first false, so a null tracker is rejected before
		// its type is read.
		return tracker != null &&
				tracker.getType().isBranchable() &&
				EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_admin) &&
				branchSupport.hasBranchingLicense() &&
				!branchSupport.hasRemoteSynchConfigOnTracker(request, tracker);
	}

	/**
	 * Returns true if the user is allowed to view the branches of the given tracker.
	 *
	 * @param user
	 * @param tracker
	 * @return
	 */
	private boolean canViewBranches(final UserDto user, final TrackerDto tracker, final HttpServletRequest request) {
		// Differs from canCreateBranch in requiring an outline type instead of a branchable one
		// and branch_view instead of branch_admin.
		return isTrackerSupportsDocumentView(tracker) &&
				EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view) &&
				branchSupport.hasBranchingLicense() &&
				!branchSupport.hasRemoteSynchConfigOnTracker(request, tracker);
	}

	/**
	 * Perform validation on the branch name parameter.
	 *
	 * @param command
	 * @param bindingResult
	 * @param user
	 * @param tracker
	 * @throws AccessRightsException
	 */
	private void validateBranchName(final TrackerBranchingCommand command,
	                                final BindingResult bindingResult,
	                                final UserDto user,
	                                final TrackerDto tracker) throws AccessRightsException {
		// A blank name adds one error and returns early, skipping the duplicate and normalization
		// checks.
		if (StringUtils.trimToNull(command.getBranchName()) == null) {
			bindingResult.rejectValue("branchName", "tracker.branching.branchName.missing.error"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// check for duplicate branch names
		final List<BranchDto> branches = new ArrayList<>(branchSupport.getBranches(user, tracker, command.getBaselineId()));

		for (BranchDto branch : branches) {
			if (branch.getName().equals(command.getBranchName())) {
				bindingResult.rejectValue("branchName", "tracker.branching.branchName.duplicate.error"); //$NON-NLS-1$ //$NON-NLS-2$
				// Stops after the first match, so one call adds at most one duplicate error.
				break;
			}
		}

		// validate the branch name again, but with the normalization of the name. At least one character should remain after the normalization to accept the branch name.
		final String normalizedName = ArtifactManager.normalizedName(command.getBranchName());
		// The invalid-name error is added only when the BindingResult has no errors at all, so a
		// duplicate name or an earlier tracker's error hides it.
		if (normalizedName == null) {
			if (!bindingResult.hasErrors()) {
				bindingResult.rejectValue("branchName", "tracker.branching.branchName.invalid.error"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private TrackerDto getTrackerWithPermissionCheck(final UserDto user, final Integer trackerId) throws AccessRightsException {
		// A null result is treated as missing access, so nonexistent and forbidden trackers are
		// indistinguishable to the caller.
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		if (tracker == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing tracker with id: " + trackerId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return tracker;
	}

	@RequestMapping(value = "/branching/trackerBaselinesAndBranches.spr", method = RequestMethod.GET)
	public String listBranchesAndBaselines(final HttpServletRequest request,
	                                       @RequestParam(value = "trackerId", required = false) final Integer trackerId,
	                                       @RequestParam(value = "baseline_id", required = false) final Integer baselineId,
	                                       @RequestParam(value = "branchId", required = false) final Integer branchId,
	                                       @RequestParam(value = "project_id", required = false) final Integer projectId,
	                                       @RequestParam(value = "mode", required = false) final String mode,
	                                       @RequestParam(value = "originalItemId", required = false) final Integer originalItemId,
	                                       final Model model) throws AccessRightsException {

		// Renders baselines for a tracker or a project and, when allowed, the tracker's branch
		// hierarchy.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = null;

		// trackerId takes precedence; projectId is used only when no trackerId is given.
		if (trackerId != null) {
			tracker = getTrackerWithPermissionCheck(user, trackerId);
			populateBaselineListModel(request, tracker, baselineId, model, user);
		} else if (projectId != null) {
			final ProjectDto project = projectManager.findById(user, projectId);
			// An unknown or invisible project silently yields a page without baseline data.
			if (project != null) {
				populateProjectBaselineListModel(request, project, baselineId, model, user);
			}
		}

		if (trackerId != null) {
			// The tracker is non-null here because getTrackerWithPermissionCheck throws otherwise.
			final boolean canViewbranches = canViewBranches(user, tracker, request);
			if (canViewbranches) {
				populateBranchListModel(request, user, model, tracker, baselineId, originalItemId);
			}
			model.addAttribute("canCreateBranch", canCreateBranch(user, tracker, request));
			model.addAttribute("canViewBranches", canViewbranches);
		} else {
			// Project mode never shows branches, and canCreateBranch is not set in this case.
			model.addAttribute("canViewBranches", Boolean.FALSE);
		}

		// Only mode "cardboard" hides baselines; a null mode shows them.
		model.addAttribute("hideBaselines", mode != null && mode.equals("cardboard")); //$NON-NLS-1$ //$NON-NLS-2$
		model.addAttribute("mode", mode); //$NON-NLS-1$
		model.addAttribute("hasBranchLicense", branchSupport.hasBranchingLicense()); //$NON-NLS-1$
		model.addAttribute("trackerBranchListDecorator", trackerBranchListDecorator); //$NON-NLS-1$
		return LIST_BRANCHES_JSP;
	}

	@RequestMapping(value = "/branching/getTrackerItemIdOfBranch.spr", method = RequestMethod.GET)
	public @ResponseBody
	Integer getTrackerItemIdOfBranch(final HttpServletRequest request,
	                                 final Integer originalItemId,
	                                 final Integer branchId) {
		// Also called from populateBranchListModel once per listed branch.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		return branchSupport.getTrackerItemIdOfBranch(user, originalItemId, branchId);
	}

	@RequestMapping(value = "/branching/deleteBranch.spr", method = RequestMethod.GET)
	public @ResponseBody
	Integer deleteBranch(final HttpServletRequest request,
	                     final Integer branchId,
	                     final Integer currentBranchId) {

		// Returns the tracker id the client should switch to, or null when it can stay on the
		// current branch or the delete failed.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			final List<ArtifactDto> removed = artifactManager.remove(user, Collections.singletonList(branchId), request);
			// Any result other than exactly one removed artifact falls through to null.
			if (removed != null && removed.size() == 1) {
				// Assumes the removed artifact is a tracker; a failing cast is caught below and
				// yields null.
				final TrackerDto branchTracker = (TrackerDto) removed.get(0);
				final BranchDto branch = BranchDto.narrow(branchTracker);
				final Integer originalTrackerId = branch.getTrackerIdOfBranch();

				// Deleting the branch currently shown sends the client back to the original
				// tracker.
				if (branchId.equals(currentBranchId)) {
					return originalTrackerId;
				}

				// Otherwise the current branch is searched in the original tracker's flattened
				// hierarchy; if it is absent, or currentBranchId is null, the original tracker id
				// is returned.
				final TrackerDto originalTracker = trackerManager.findById(user, originalTrackerId);
				List<BranchNode> childBranches = branchSupport.getBranchHierarchy(user, originalTracker, null);
				childBranches = BranchNode.flatten(childBranches);
				boolean isBranchExist = false;

				for (final BranchNode branchNode : childBranches) {
					if (branchNode.getBranch().getId().equals(currentBranchId)) {
						isBranchExist = true;
						break;
					}
				}

				return isBranchExist ? null : originalTrackerId;
			}
		} catch (Throwable th) {
			// nothing to do
		}

		return null;
	}

	private void populateBranchListModel(final HttpServletRequest request,
	                                     final UserDto user,
	                                     final Model model,
	                                     final TrackerDto tracker,
	                                     final Integer baselineId,
	                                     final Integer originalItemId) throws AccessRightsException {
		// Branches are loaded for the given baseline, so the hierarchy reflects that baseline when
		// one is selected.
		final List<BranchNode> branches = branchSupport.getBranchHierarchy(user, tracker, baselineId);

		// A synthetic master node carrying the tracker's own id sits at depth 0, so the tracker
		// itself heads the list with its branches as children.
		BranchDto master = getMasterBranch(request, tracker);
		master.setId(tracker.getId());

		BranchNode masterNode = new BranchNode(master, 0);
		masterNode.addChildren(branches);
		List<BranchNode> flatten = masterNode.flatten();

		// Maps each listed branch id to its origin tracker; for the master node the origin id is
		// the tracker's own id.
		final Map<Integer, TrackerDto> branchToOriginalTracker = new HashMap<>();
		for (final BranchNode branch : flatten) {
			final TrackerDto originalTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(branch.getBranch()));
			if (originalTracker != null) {
				branchToOriginalTracker.put(branch.getBranch().getId(), originalTracker);
			}
		}
		model.addAttribute("branchToOriginalTracker", branchToOriginalTracker);

		// An item id of 0 is treated the same as no item id.
		if (originalItemId != null && !originalItemId.equals(0)) {
			final Map<Integer, Integer> branchIdItemIdMap = new HashMap<>();

			for (final BranchNode branch : flatten) {
				// One lookup per listed branch finds the copy of the original item in that branch.
				branchIdItemIdMap.put(branch.getBranch().getId(), getTrackerItemIdOfBranch(request, originalItemId, branch.getBranch().getId()));
				final TrackerDto originalTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(branch.getBranch()));
				if (originalTracker != null) {
					branchToOriginalTracker.put(branch.getBranch().getId(), originalTracker);
				}
			}
			model.addAttribute("branchIdItemIdMap", branchIdItemIdMap);
			model.addAttribute("originalItemId", originalItemId);
		}

		model.addAttribute("branches", flatten); //$NON-NLS-1$
		model.addAttribute("baselineId", baselineId); //$NON-NLS-1$
	}

	private BranchDto getMasterBranch(final HttpServletRequest request, final TrackerDto tracker) {
		// The master label comes from the request's message resolver; the returned DTO is never
		// persisted and its id is set by the caller.
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		final String masterName = resolver.getMessage("tracker.branching.master.name");
		BranchDto master = new BranchDto();
		master.setName(masterName);
		master.setTrackerIdOfBranch(tracker.getId());
		return master;
	}

	private void populateBaselineListModel(final HttpServletRequest request, final TrackerDto tracker, final Integer baselineId, final Model model, final UserDto user) {
		// The model gets the HEAD entry plus real baselines, together with what the view needs to
		// render them.
		final List<ArtifactRevision<TrackerDto>> baselines = getBaselines(request, user, tracker);

		model.addAttribute("user", user);
		model.addAttribute("locale", ControllerUtils.getLocale(request)); //$NON-NLS-1$
		model.addAttribute("baselineRenderer", baselineRenderer); //$NON-NLS-1$
		model.addAttribute("tracker", tracker); //$NON-NLS-1$

		model.addAttribute("baselines", baselines); //$NON-NLS-1$
		model.addAttribute("baselineId", baselineId); //$NON-NLS-1$
	}

	private void populateProjectBaselineListModel(final HttpServletRequest request, final ProjectDto project, final Integer baselineId, final Model model, final UserDto user) {
		// Project-level baseline tags replace tracker baselines; they are stored under a different
		// attribute name than tracker baselines.
		final List<ArtifactDto> baselines = new ArrayList<>(artifactManager.findBaselineTags(request, user, project, null));
		model.addAttribute("user", user);
		model.addAttribute("locale", ControllerUtils.getLocale(request)); //$NON-NLS-1$
		model.addAttribute("baselineRenderer", baselineRenderer); //$NON-NLS-1$
		model.addAttribute("project", project); //$NON-NLS-1$

		model.addAttribute("projectBaselines", baselines); //$NON-NLS-1$
		model.addAttribute("baselineId", baselineId); //$NON-NLS-1$
	}

	private List<ArtifactRevision<TrackerDto>> getBaselines(final HttpServletRequest request, final UserDto user, final TrackerDto tracker) {
		// HEAD is always first; a null tracker or a null DAO result leaves HEAD as the only entry.
		final List<ArtifactRevision<TrackerDto>> baselines = new ArrayList<>();

		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		final ArtifactRevision<TrackerDto> headBaseline = getHeadRevision(resolver);
		baselines.add(headBaseline);

		if (tracker != null) {
			final List<ArtifactRevision<TrackerDto>> realBaselines = artifactDao.findArtifactBaselines(user, tracker, true);
			if (realBaselines != null) {
				baselines.addAll(realBaselines);
			}
		}
		return baselines;
	}

	private ArtifactRevision<TrackerDto> getHeadRevision(final SimpleMessageResolver resolver) {
		// A placeholder DTO stamped with the current time lets the view render HEAD like a real
		// baseline; it has no id.
		final ArtifactRevision<TrackerDto> headBaseline = new ArtifactRevision<>();
		headBaseline.setName(resolver.getMessage("document.baselines.head.label"));
		headBaseline.setDto(new TrackerDto());
		headBaseline.getDto().setCreatedAt(new Date());
		return headBaseline;
	}

	private BranchDto prepareBranch(final UserDto user, final TrackerBranchingCommand command, final TrackerDto tracker) {
		// Fills only display fields and the project; callers set the source tracker id where they
		// need it.
		final BranchDto branch = new BranchDto();
		branch.setName(command.getBranchName());
		branch.setBranchDescription(command.getDescription());
		branch.setProject(tracker.getProject());
		branch.setColor(command.getBranchColor());
		// Key name is the tracker key, a space, then the trimmed postfix, for example "REQ" and "
		// v2 " give "REQ v2"; a null tracker key becomes empty, giving " v2".
		String keyName = StringUtils.trimToEmpty(tracker.getKeyName()) + " " + StringUtils.trim(command.getBranchKeyPostfix());
		branch.setKeyName(keyName);
		return branch;
	}

	private Map<TrackerLayoutLabelDto, Set<TrackerDto>> getOutgoingReferenceFields(final UserDto user, final TrackerDto tracker) {
		// ids of layout fields that are not offered for reference rewriting
		final List<Integer> ignoredFields = Lists.newArrayList(
				Integer.valueOf(76),
				Integer.valueOf(35),
				Integer.valueOf(36),
				Integer.valueOf(34));
		// Maps each layout field or table column to the union of trackers it references.
		final Map<TrackerLayoutLabelDto, Set<TrackerDto>> outgoingReferenceFields = new HashMap<>();

		// layout fields
		final Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferencesByFieldAndType
				= trackerManager.getOutgoingReferenceFields(user, tracker.getId());
		// Each field's per-type map is flattened into one tracker set, since the type split is not
		// needed here.
		for (final Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> entry : outgoingReferencesByFieldAndType.entrySet()) {
			if (ignoredFields.contains(entry.getKey().getId())) {
				continue;
			}
			final Set<TrackerDto> trackersReferencedByField = new HashSet<>();

			for (final Set<TrackerDto> set : entry.getValue().values()) {
				trackersReferencedByField.addAll(set);
			}

			outgoingReferenceFields.put(entry.getKey(), trackersReferencedByField);
		}

		// table columns
		final Map<TrackerLayoutLabelDto, Set<TrackerDto>> outgoingReferenceTableColumns = getOutgoingReferenceTableColumns(user, tracker);
		// Table columns are added after the layout fields, and the ignored-field list is not
		// applied to them.
		outgoingReferenceFields.putAll(outgoingReferenceTableColumns);

		return outgoingReferenceFields;
	}

	private void saveInheritanceOption(UserDto user, TrackerBranchingCommand command) {
		// The enum name is stored; loadDefaultInheritaneOption reads it back by name.
		userSettingSupport.setUserSetting(user, UserSetting.BRANCH_PERMISSION_INHERITANCE_MODE, command.getInheritance().name());
	}

	private void loadDefaultInheritaneOption(UserDto user, TrackerBranchingCommand command) {
		// A value already on the command, for example from a re-rendered form, is kept.
		if (command.getInheritance() != null) {
			return;
		}

		// With no stored setting, readOnly is the default.
		final String storedOption = userSettingSupport.getUserSetting(user, UserSetting.BRANCH_PERMISSION_INHERITANCE_MODE, TrackerBranchPermissionInheritance.readOnly.name());
		TrackerBranchPermissionInheritance inheritance = TrackerBranchPermissionInheritance.readOnly;
		// A stored string that matches no enum name falls back to readOnly, so "foo" gives
		// readOnly.
		for (TrackerBranchPermissionInheritance value : TrackerBranchPermissionInheritance.values()) {
			if (value.name().equals(storedOption)) {
				inheritance = value;
				break;
			}
		}

		command.setInheritance(inheritance);
	}

	private Map<TrackerLayoutLabelDto, Set<TrackerDto>> getOutgoingReferenceTableColumns(final UserDto user, final TrackerDto tracker) {
		// Only table fields with columns are inspected; each column's referenced trackers are
		// copied into a new HashSet, and columns that reference nothing are omitted.
		final TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		final Map<TrackerLayoutLabelDto, Set<TrackerDto>> outgoingReferenceTableColumns = new HashMap<>();

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (field.isTable() && field.getTableColumns() != null) {
				for (final TrackerLayoutLabelDto column : field.getTableColumns()) {
					final Collection<TrackerDto> trackersReferencedbyColumn = trackerManager.getOutgoingReferencedTrackers(user, column);

					if (!CollectionUtils.isEmpty(trackersReferencedbyColumn)) {
						outgoingReferenceTableColumns.put(column, new HashSet<>(trackersReferencedbyColumn));
					}
				}
			}
		}

		return outgoingReferenceTableColumns;
	}
}
