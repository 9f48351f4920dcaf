package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.form.AddPullRequestCommentForm;
import com.oblavel.codebeamer.controller.form.SendPullRequestForm;
import com.oblavel.codebeamer.controller.form.UpdatePullRequestForm;
import com.oblavel.codebeamer.controller.scm.ScmRepositoryModel;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.LowerCaseNameBasedEnumEditor;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto.ScmPullRequestStatus;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.SubmissionWrapper;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;
import com.oblavel.codebeamer.utils.diff.UniDiffParser.DiffStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;

/**
 * This controller is responsible for sending/resending, viewing, updating,
 * merging, and rejecting SCM pull requests.
 */
@Controller
public class ScmPullRequestController {
	private static final Logger logger = Logger.getLogger(ScmPullRequestController.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private ScmPullRequestManager scmPullRequestManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TrackerItemAttachmentManager trackerItemAttachmentManager;

	@Autowired
	private LocalValidatorFactoryBean globalValidator;

	/**
	 * To avoid rendering a potentially big change file set, we slice the diff map to this limit.
	 */
	public static final int CHANGE_FILE_LIMIT = 500;

	private ObjectMapper jsonMapper = new ObjectMapper();

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// Blank string fields are trimmed and kept as empty strings, not turned into null, since
		// the editor gets false.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
		// Lets request parameters give the status enum by its lower-case name.
		binder.registerCustomEditor(ScmPullRequestStatus.class, new LowerCaseNameBasedEnumEditor(ScmPullRequestStatus.class));
		binder.setValidator(globalValidator);
	}

	/**
	 * This pages is for choosing the source/target branches.
	 *
	 * @param request   current request
	 * @param sourceRepositoryId    source repository to browse
	 * @param previousSourceBranch    preselected source branch
	 * @param previousTargetBranch    preselected target branch
	 * @param model    current model
	 * @return "/pullrequest/sendPullRequest1.jsp"
	 *
	 * @throws ScmException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/send.spr", method = RequestMethod.GET)
	public String showSendForm1(HttpServletRequest request, @RequestParam("repositoryId") Integer sourceRepositoryId, @RequestParam(value = "sourceBranch", required = false) String previousSourceBranch,
			@RequestParam(value = "targetBranch", required = false) String previousTargetBranch, Model model) throws ScmException {
		logger.info("Sending a pull request from source repository #" + sourceRepositoryId);
		UserDto user = ControllerUtils.getCurrentUser(request);

		ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, sourceRepositoryId);
		if (sourceScmRepository == null) {
			GlobalMessages.getInstance(request).error("pullRequest.noRepos.error", sourceRepositoryId);
			return "redirect:/";
		}
		// validate the selected source branch name
		List<ScmSymbol> sourceBranches = scmRepositoryManager.findBranchesByRepository(sourceScmRepository);
		// An empty branch list means no branch can be chosen at all, so this is treated as an
		// invalid state rather than reported as a user error.
		if (sourceBranches.isEmpty()) {
			throw new IllegalStateException("No branches in " + sourceScmRepository);
		}

		String sourceBranch = StringUtils.isBlank(previousSourceBranch) ? scmRepositoryManager.findDefaultBranchName(sourceScmRepository.getId()) : previousSourceBranch;
		// A branch name that no longer exists, whether passed in or returned as the default, falls
		// back to the first listed branch, so the form always opens on a real branch.
		if (!containsBranchName(sourceBranches, sourceBranch)) {
			sourceBranch = sourceBranches.get(0).getName();
		}

		// The target repository is the source's parent; a source with no readable parent cannot
		// receive a pull request.
		ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, sourceScmRepository.getParentId());
		if (targetScmRepository == null) {
			GlobalMessages.getInstance(request).error("pullRequest.noRepos.error", sourceRepositoryId);
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		// validate the selected target branch name
		List<ScmSymbol> targetBranches = scmRepositoryManager.findBranchesByRepository(targetScmRepository);
		if (targetBranches.isEmpty()) {
			throw new IllegalStateException("No branches in " + targetScmRepository);
		}

		String targetBranch = StringUtils.isBlank(previousTargetBranch) ? scmRepositoryManager.findDefaultBranchName(targetScmRepository.getId()) : previousTargetBranch;
		if (!containsBranchName(targetBranches, targetBranch)) {
			targetBranch = targetBranches.get(0).getName();
		}

		ScmPullRequestDto pullRequest = new ScmPullRequestDto();
		pullRequest.setSourceRepository(sourceScmRepository);
		pullRequest.setSourceBranch(sourceBranch);
		pullRequest.setTargetRepository(targetScmRepository);
		pullRequest.setTargetBranch(targetBranch);

		SendPullRequestForm sendPullRequestForm = new SendPullRequestForm();
		sendPullRequestForm.setPullRequest(pullRequest);

		model.addAttribute("sendPullRequestForm", sendPullRequestForm);
		return "/pullrequest/sendPullRequest1.jsp";
	}

	/**
	 * Compares names with StringUtils.equals, so a null name only matches a branch whose name is
	 * also null.
	 */
	private static boolean containsBranchName(List<ScmSymbol> branches, String branchName) {
		for (ScmSymbol branch : branches) {
			if (StringUtils.equals(branch.getName(), branchName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Using SCM repo/branch names to load source/target branch autosuggest
	 *
	 * @param request   current request
	 * @param repositoryId    SCM repository admin ID
	 * @param searchTerm   branch name
	 * @return JSON view
	 * @throws ScmException
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	@RequestMapping(value = "/ajax/getBranchSuggestions.spr", method = RequestMethod.GET)
	public View getBranchSuggestionsByRepository(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId,
			@RequestParam("term") String searchTerm) throws ScmException, JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = scmRepositoryManager.findById(user, repositoryId);
		// A repository the user cannot see yields an empty suggestion list instead of an error.
		List<ScmSymbol> branches = repository != null ? scmRepositoryManager.findBranchesByRepository(repository) : Collections.emptyList();

		List<String> branchSuggestions = new ArrayList<>();
		for (ScmSymbol branch : branches) {
			// select branches partly matching the search branch
			if (!StringUtils.isBlank(searchTerm)) {
				if (StringUtils.containsIgnoreCase(branch.getName(), searchTerm)) {
					branchSuggestions.add(branch.getName());
				}
			} else {
				branchSuggestions.add(branch.getName());
			}
		}

		String json = jsonMapper.writeValueAsString(branchSuggestions);
		return new JsonView(json);
	}

	/**
	 * Finds the latest changeset by repo/branch.
	 *
	 * @param request   current request
	 * @param repositoryId    SCM repo admin ID
	 * @param branch    branch name
	 * @return changeset JSON
	 * @throws AccessRightsException
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	@RequestMapping(value = "/ajax/getLastChangeSet.spr", method = RequestMethod.GET)
	public View getLastChangeSet(HttpServletRequest request, @RequestParam("repositoryId") Integer repositoryId, @RequestParam("branch") String branch) throws AccessRightsException,
			JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmChangeSetDto lastChangeSet = scmRepositoryManager.findLastChangeSetByRepositoryAndBranch(user, repositoryId, branch);
		// With no last changeset the view returns an empty body instead of a JSON object, so
		// callers must handle both shapes.
		String json = "";
		if (lastChangeSet != null) {
			SubmissionWrapper submissionWrapper = new SubmissionWrapper();
			// A changeset with no linked submitter gets a null user ID, and only the submitter
			// name is rendered.
			submissionWrapper.userId = lastChangeSet.getSubmitter() != null ? lastChangeSet.getSubmitter().getId().toString() : null;
			submissionWrapper.userName = lastChangeSet.getSubmitterName();
			submissionWrapper.date = lastChangeSet.getSubmittedAt();
			String submissionHtml = submissionWrapper.render(request);

			Map<String, Object> lastChangeSetData = new HashMap<>();
			lastChangeSetData.put("id", lastChangeSet.getId());
			lastChangeSetData.put("revision", lastChangeSet.getRevision());
			lastChangeSetData.put("description", lastChangeSet.getDescription());
			lastChangeSetData.put("submissionHtml", submissionHtml);

			// The map is wrapped by hand into a "changeSet" object around the mapper's output.
			json = "{\"changeSet\":" + jsonMapper.writeValueAsString(lastChangeSetData) + "}";
		}
		return new JsonView(json);
	}

	/**
	 * This pages is for confirming the diff.
	 *
	 * @param request   current request
	 * @param sourceRepositoryId    source repository to browse
	 * @param sendPullRequestForm    pull request details
	 * @param model   current model
	 * @return "/pullrequest/sendPullRequest2.jsp"
	 *
	 * @throws ScmException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/send2.spr", method = RequestMethod.POST)
	public String showSendForm2(HttpServletRequest request, @RequestParam("repositoryId") Integer sourceRepositoryId, @ModelAttribute SendPullRequestForm sendPullRequestForm, Model model)
			throws ScmException {
		logger.info("Sending a pull request from source repository #" + sourceRepositoryId);

		// check pull request details
		UserDto user = ControllerUtils.getCurrentUser(request);

		ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, sourceRepositoryId);
		if (sourceScmRepository == null) {
			throw new IllegalStateException("Repository #" + sourceRepositoryId + " not available");
		}

		ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, sourceScmRepository.getParentId());
		if (targetScmRepository == null) {
			throw new IllegalStateException("Repository #" + sourceRepositoryId + " has no parent available");
		}

		if (!scmRepositoryManager.isBranchNameValid(sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch())) {
			GlobalMessages.getInstance(request).error("pullRequest.noSuchBranch.error", sendPullRequestForm.getPullRequest().getSourceBranch(), request.getContextPath() + sourceScmRepository.getUrlLink(),
					sourceScmRepository.getName());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		if (!scmRepositoryManager.isBranchNameValid(targetScmRepository, sendPullRequestForm.getPullRequest().getTargetBranch())) {
			GlobalMessages.getInstance(request).error("pullRequest.noSuchBranch.error", sendPullRequestForm.getPullRequest().getTargetBranch(), request.getContextPath() + targetScmRepository.getUrlLink(),
					targetScmRepository.getName());
			// Both branch failures redirect to the source repository, the page the sending flow
			// started from.
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		TrackerDto pullRequestTracker = scmPullRequestManager.findPullRequestTrackerByProject(user, sourceScmRepository.getProject().getId());
		if (pullRequestTracker == null) {
			throw new IllegalStateException("No pull request tracker is available in project #" + sourceScmRepository.getProject().getId() + " for <" + user + ">");
		}

		// check if there is an existing pull request
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPendingPullRequestByEndPoints(user, sourceScmRepository.getId(), sendPullRequestForm.getPullRequest().getSourceBranch(),
				targetScmRepository.getId(), sendPullRequestForm.getPullRequest().getTargetBranch());
		// A pending request between the same endpoints is reused and resent, but only by a user
		// allowed to update it; others are sent back with a message.
		if (pullRequest != null && !scmPullRequestManager.canUpdateOrResendPullRequest(user, pullRequest)) {
			String sourceBranchUrl = getScmRepositoryBranchUrl(request, sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch());
			String targetBranchUrl = getScmRepositoryBranchUrl(request, targetScmRepository, sendPullRequestForm.getPullRequest().getTargetBranch());
			GlobalMessages.getInstance(request).error("pullRequest.cannotUpdate.error", request.getContextPath() + sourceScmRepository.getUrlLink(), sourceScmRepository.getName(), sourceBranchUrl,
					sendPullRequestForm.getPullRequest().getSourceBranch(), request.getContextPath() + targetScmRepository.getUrlLink(), targetScmRepository.getName(), targetBranchUrl,
					sendPullRequestForm.getPullRequest().getTargetBranch());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		Set<UserDto> integrators = scmRepositoryManager.findNotifiableIntegratorsByRepository(user, targetScmRepository.getId());
		Set<UserDto> potentialIntegrators = scmRepositoryManager.findIntegratorsByRepository(user, targetScmRepository.getId());
		// Integrator selection is checked against the merge-capable set, so a target without
		// anyone able to merge stops the flow early.
		if (CollectionUtils.isEmpty(potentialIntegrators)) {
			GlobalMessages.getInstance(request).error("pullRequest.noIntegrators.error", targetScmRepository.getName());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		// Priority options are looked up by the label ID 2 of the pull request tracker.
		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequestTracker, 2);

		// load changesets of the source branch not contained in the target branch
		List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(sourceScmRepository.getId(), sendPullRequestForm.getPullRequest().getSourceBranch(),
				sendPullRequestForm.getPullRequest().getTargetBranch(), sendPullRequestForm.getPullRequest().getSourceLastRevision());
		if (changeSets.isEmpty()) {
			String sourceBranchUrl = getScmRepositoryBranchUrl(request, sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch());
			String targetBranchUrl = getScmRepositoryBranchUrl(request, targetScmRepository, sendPullRequestForm.getPullRequest().getTargetBranch());
			GlobalMessages.getInstance(request).error("pullRequest.nothingToPull.error", request.getContextPath() + sourceScmRepository.getUrlLink(), sourceScmRepository.getName(), sourceBranchUrl,
					sendPullRequestForm.getPullRequest().getSourceBranch(), request.getContextPath() + targetScmRepository.getUrlLink(), targetScmRepository.getName(), targetBranchUrl,
					sendPullRequestForm.getPullRequest().getTargetBranch());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		Map<ScmChangeFile, String> cummulatedDiffs = getCummulatedDiffs(sourceScmRepository.getId(), model, sendPullRequestForm.getPullRequest());
		Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByEndPoints(sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch(), targetScmRepository,
				sendPullRequestForm.getPullRequest().getTargetBranch(), sendPullRequestForm.getPullRequest().getSourceLastRevision());

		if (pullRequest == null) {
			pullRequest = new ScmPullRequestDto();
			pullRequest.setTracker(pullRequestTracker);
			pullRequest.setSourceRepository(sourceScmRepository);
			pullRequest.setSourceBranch(sendPullRequestForm.getPullRequest().getSourceBranch());
			pullRequest.setTargetRepository(targetScmRepository);
			pullRequest.setTargetBranch(sendPullRequestForm.getPullRequest().getTargetBranch());
			// Defaults for a fresh request only; a reused pending request keeps its own tracker,
			// priority and description format.
			pullRequest.setPriority(3);
			pullRequest.setDescriptionFormat("W");
		}
		// Changesets come newest first, so the last element gives the first source revision and
		// the first element the last one; the list is never empty here because the empty case
		// returned above.
		pullRequest.setSourceFirstRevision(changeSets.get(changeSets.size() - 1).getRevision());
		pullRequest.setSourceLastRevision(changeSets.get(0).getRevision());

		sendPullRequestForm.setPullRequest(pullRequest);
		// initially select only the potential integrators (who can merge & commit)
		for (UserDto integrator : integrators) {
			// A new request (no ID yet) preselects integrators who can merge; a resent one
			// preselects those it is already assigned to, so earlier choices survive.
			boolean integratorSelected = (pullRequest.getId() == null && potentialIntegrators.contains(integrator)) || (pullRequest.getId() != null && pullRequest.getAssignedTo().contains(integrator));
			sendPullRequestForm.getIntegratorsToNotify().put(integrator.getId(), integratorSelected);
		}

		model.addAttribute("sendPullRequestForm", sendPullRequestForm);
		model.addAttribute("integrators", integrators);
		model.addAttribute("mergeCapableIntegrators", getMergeCapableIntegrators(integrators, potentialIntegrators));
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("changeSets", changeSets);
		model.addAttribute("changeFiles", cummulatedDiffs.keySet());
		model.addAttribute("diffStats", getDiffStatsByDiffMap(cummulatedDiffs));
		model.addAttribute("diffHtmls", getDiffHtmlsByDiffMap(cummulatedDiffs));
		model.addAttribute("conflictHtmls", getDiffHtmlsByDiffMap(conflictDiffs));
		model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(pullRequest.getSourceRepository(), scmRepositoryManager));
		model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(pullRequest.getTargetRepository(), scmRepositoryManager));
		model.addAttribute("hasNewChanges", scmRepositoryManager.hasChangesSincePullRequest(pullRequest));
		model.addAttribute("canMerge", Boolean.TRUE);

		return "/pullrequest/sendPullRequest2.jsp";
	}

	/**
	 * Sends a pull request.
	 *
	 * @param request   current request
	 * @param sendPullRequestForm    pull request details
	 * @param result    form validation
	 * @param sourceLastRevisionPicked   is source revision changed?
	 * @param model   current model
	 * @return /pullrequest/sendPullRequest2.jsp or
	 *         redirect to pull request URL
	 * @throws ScmException
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/send.spr", method = RequestMethod.POST)
	public String send(HttpServletRequest request, @Valid @ModelAttribute SendPullRequestForm sendPullRequestForm, BindingResult result,
			@RequestParam("sourceLastRevisionPicked") boolean sourceLastRevisionPicked, Model model) throws ScmException, AccessRightsException {
		logger.info("Creating a pull request from source repository #" + sendPullRequestForm.getPullRequest().getSourceRepository().getId());
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = sendPullRequestForm.getPullRequest();

		ScmPullRequestDto oldPullRequest = pullRequest.getId() != null ? scmPullRequestManager.findPullRequestById(user, pullRequest.getId()) : null;
		if (oldPullRequest != null && !scmPullRequestManager.canUpdateOrResendPullRequest(user, oldPullRequest)) {
			throw new AccessRightsException(user + " is not allowed to resend pull request" + oldPullRequest);
		}
		if (oldPullRequest != null) {
			// keep the tracker item version for editing PR properly
			pullRequest.setVersion(oldPullRequest.getVersion());
		}

		ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, pullRequest.getSourceRepository().getId());
		ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, pullRequest.getTargetRepository().getId());

		TrackerDto pullRequestTracker = scmPullRequestManager.findPullRequestTrackerByProject(user, sourceScmRepository.getProject().getId());

		List<Integer> integratorIdsToNotify = new ArrayList<>(sendPullRequestForm.getIntegratorsToNotify().size());
		for (Map.Entry<Integer, Boolean> e : sendPullRequestForm.getIntegratorsToNotify().entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) {
				integratorIdsToNotify.add(e.getKey());
			}
		}
		List<UserDto> integratorsToNotify = userManager.findById(user, integratorIdsToNotify);
		// Unchecked boxes map to false and are skipped, so choosing nobody, or only IDs the user
		// lookup cannot find, yields an empty list and a field error.
		if (CollectionUtils.isEmpty(integratorsToNotify)) {
			result.addError(new FieldError(result.getObjectName(), "integratorsToNotify", sendPullRequestForm.getIntegratorsToNotify(), false,
					new String[] { "pullRequest.noIntegratorsChosen.error" }, null, null));
		}

		// Picking a new source revision or failing validation both re-render the confirmation page
		// with freshly computed changesets and diffs instead of saving.
		if (sourceLastRevisionPicked || result.hasErrors()) {
			// reload form
			Set<UserDto> integrators = scmRepositoryManager.findNotifiableIntegratorsByRepository(user, targetScmRepository.getId());
			Set<UserDto> potentialIntegrators = scmRepositoryManager.findIntegratorsByRepository(user, targetScmRepository.getId());
			List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequestTracker, 2);

			List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(sourceScmRepository.getId(), pullRequest.getSourceBranch(), pullRequest.getTargetBranch(),
					pullRequest.getSourceLastRevision());
			Map<ScmChangeFile, String> cummulatedDiffs = getCummulatedDiffs(sourceScmRepository.getId(), model, pullRequest);
			Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByEndPoints(sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch(),
					targetScmRepository, sendPullRequestForm.getPullRequest().getTargetBranch(), sendPullRequestForm.getPullRequest().getSourceLastRevision());

			model.addAttribute("sourceLastRevisionPicked", sourceLastRevisionPicked);
			model.addAttribute("integrators", integrators);
			model.addAttribute("mergeCapableIntegrators", getMergeCapableIntegrators(integrators, potentialIntegrators));
			model.addAttribute("priorityOptions", priorityOptions);
			model.addAttribute("changeSets", changeSets);
			model.addAttribute("changeFiles", cummulatedDiffs.keySet());
			model.addAttribute("diffStats", getDiffStatsByDiffMap(cummulatedDiffs));
			model.addAttribute("diffHtmls", getDiffHtmlsByDiffMap(cummulatedDiffs));
			model.addAttribute("conflictHtmls", getDiffHtmlsByDiffMap(conflictDiffs));
			model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(sourceScmRepository, scmRepositoryManager));
			model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(targetScmRepository, scmRepositoryManager));
			model.addAttribute("canMerge", Boolean.TRUE);

			return "/pullrequest/sendPullRequest2.jsp";
		} else {
			// create pull request
			pullRequest.setTracker(pullRequestTracker);
			pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
			pullRequest.setAssignedTo(integratorsToNotify);
			pullRequest.setDescriptionFormat("W");
			try {
				List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(sourceScmRepository.getId(), pullRequest.getSourceBranch(), pullRequest.getTargetBranch(),
						pullRequest.getSourceLastRevision());
				// The changeset names are collected into a sorted set, so the stored IDs are
				// unique and in sorted order rather than in changeset-list order.
				SortedSet<String> includedRevisions = PersistenceUtils.grabNames(changeSets);
				pullRequest.setChangeSetIds(new ArrayList<>(includedRevisions));

				if (pullRequest.getId() == null) {
					scmPullRequestManager.create(user, pullRequest, null);
				} else {
					// resend the PR
					scmPullRequestManager.update(user, pullRequest, null);
				}
			} catch (Exception ex) {
				GlobalMessages.getInstance(request).error("pullRequest.creationFailed.error", ex.getMessage());
				return "redirect:" + pullRequest.getSourceRepository().getUrlLink();
			}
			return "redirect:" + pullRequest.getUrlLink();
		}
	}

	/**
	 * Updates a pull request if the pull request was reviewed or resent.
	 * @param request current request
	 * @param pullRequestId   the pull request to update
	 * @param pullRequest    the new submitted pull request
	 * @return redirect to the "viewPullRequest" page
	 *
	 * @throws AccessRightsException
	 * @throws IllegalArgumentException
	 * @throws ChangeVetoedException
	 * @throws TimeoutException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/update.spr", method = RequestMethod.POST)
	public String update(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute ScmPullRequestDto pullRequest) throws AccessRightsException, IllegalArgumentException,
			ChangeVetoedException, TimeoutException {
		logger.info("Updating pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto oldPullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		if (oldPullRequest != null && scmPullRequestManager.canUpdateOrResendPullRequest(user, oldPullRequest)) {
			// Blank name or description keeps the stored value, while priority is always
			// overwritten by the submitted one.
			if (StringUtils.isNotBlank(pullRequest.getName())) {
				oldPullRequest.setName(pullRequest.getName());
			}
			if (StringUtils.isNotBlank(pullRequest.getDescription())) {
				oldPullRequest.setDescription(pullRequest.getDescription());
			}
			oldPullRequest.setPriority(pullRequest.getPriority());
			scmPullRequestManager.update(user, oldPullRequest, null);
		}
		// The redirect runs even when the edit was refused, so an unknown pull request ID reaches
		// a null here.
		return "redirect:" + oldPullRequest.getUrlLink();
	}

	/**
	 * Reviews the pull request details (changesets and diffs).
	 *
	 * @param request   current request
	 * @param pullRequestId    pull request tracker item ID
	 * @param model   current model
	 * @return "/pullrequest/pullRequestDetails.jsp"
	 *
	 * @throws ScmException
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/view.spr", method = RequestMethod.GET)
	public String view(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, Model model) throws ScmException, AccessRightsException {
		logger.info("Viewing pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);

		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		if (pullRequest == null
				|| pullRequest.getSourceRepository() == null
				|| pullRequest.getTargetRepository() == null
		) {
			throw new AccessRightsException("User " + user.getName() + " has no access to the repositories involved in pull request: " + pullRequestId);
		}

		boolean alreadyMerged = scmRepositoryManager.isPullRequestMerged(pullRequest);
		// The SCM is taken as the source of truth for "alreadyMerged"; a completed status it does
		// not confirm is only logged.
		if (!alreadyMerged && pullRequest.getPullRequestStatus() == ScmPullRequestStatus.COMPLETED) {
			logger.warn("Inconsistency detected, the SCM says that the PR has not been merged yet, but the ScmPullRequestDto says so: " + pullRequest);
		}

		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequest.getTracker(), 2);
		List<TrackerItemAttachmentDto> comments = trackerItemAttachmentManager.findByTrackerItem(user, pullRequest.getId());

		AddPullRequestCommentForm addPullRequestCommentForm = new AddPullRequestCommentForm();
		addPullRequestCommentForm.getComment().setTrackerItem(pullRequest);

		List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranchAndRevisions(pullRequest);
		Map<ScmChangeFile, String> cummulatedDiffs = getCummulatedDiffs(pullRequest.getSourceRepository().getId(), model, pullRequest);
		// Conflicts are only computed for pending requests; closed ones render an empty conflict
		// map.
		Map<ScmChangeFile, String> conflictDiffs = pullRequest.isPending() ? scmRepositoryManager.findConflictsByPullRequest(pullRequest) : Collections.emptyMap();

		model.addAttribute("pullRequest", pullRequest);
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("canMerge", scmPullRequestManager.canMergeOrRejectPullRequest(user, pullRequest));
		model.addAttribute("canUpdate", scmPullRequestManager.canUpdateOrResendPullRequest(user, pullRequest));
		model.addAttribute("alreadyMerged", alreadyMerged);
		model.addAttribute("conflictDiffs", conflictDiffs);
		model.addAttribute("addPullRequestCommentForm", addPullRequestCommentForm);
		model.addAttribute("user", user);
		model.addAttribute("now", new Date());
		model.addAttribute("comments", comments);
		model.addAttribute("changeSets", changeSets);
		model.addAttribute("changeFiles", cummulatedDiffs.keySet());
		model.addAttribute("diffStats", getDiffStatsByDiffMap(cummulatedDiffs));
		model.addAttribute("diffHtmls", getDiffHtmlsByDiffMap(cummulatedDiffs));
		model.addAttribute("conflictHtmls", getDiffHtmlsByDiffMap(conflictDiffs));
		model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(pullRequest.getSourceRepository(), scmRepositoryManager));
		model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(pullRequest.getTargetRepository(), scmRepositoryManager));
		model.addAttribute("hasNewChanges", scmRepositoryManager.hasChangesSincePullRequest(pullRequest));

		// check the existence of the source branch
		model.addAttribute("sourceBranchExists", scmRepositoryManager.isBranchNameValid(pullRequest.getSourceRepository(), pullRequest.getSourceBranch()));

		// Records this visit in the user's history under entity type 9, with no project when the
		// request has none.
		History.add(user, 9, pullRequest.getId(), null, pullRequest.getProject() != null ? pullRequest.getProject().getId() : null);

		// A completed request with no recorded changeset IDs is treated as a legacy one whose diff
		// tabs are hidden.
		if (pullRequest.getPullRequestStatus() != null && pullRequest.getPullRequestStatus().equals(ScmPullRequestDto.ScmPullRequestStatus.COMPLETED) && pullRequest.getChangeSetIds().isEmpty()) {
			GlobalMessages.getInstance(request).warn("pullRequest.legacy.pr");
			model.addAttribute("hideTabs", Boolean.TRUE);
		} else {
			model.addAttribute("hideTabs", Boolean.FALSE);
		}
		return "/pullrequest/pullRequestDetails.jsp";
	}

	/**
	 * Gets the project/file level cummulated diffs for a pull request, marks the case when too many change files exist (to avoid rendering problems).
	 *
	 * @param repositoryId    the repository where to get the diffs from
	 * @param model   current model
	 * @param pullRequest    pull request metadata
	 * @return cummulated change files and its diff or the truncated version of them
	 * @throws ScmException
	 */
	private Map<ScmChangeFile, String> getCummulatedDiffs(Integer repositoryId, Model model, ScmPullRequestDto pullRequest) throws ScmException {
		Map<ScmChangeFile, String> cummulatedDiffs = scmRepositoryManager.findCummulatedFileChangesByBranchAndRevisions(pullRequest);
		// Only maps larger than CHANGE_FILE_LIMIT are sliced; a map of exactly 500 entries is
		// returned whole and neither "tooManyFiles" nor "hiddenFileCount" is set.
		if (cummulatedDiffs.size() > CHANGE_FILE_LIMIT) {
			// put model variables that detect the hidden file count in case of the truncated view
			model.addAttribute("hiddenFileCount", cummulatedDiffs.size() - CHANGE_FILE_LIMIT);
			cummulatedDiffs = truncateCummulatedDiffs(cummulatedDiffs);
			model.addAttribute("tooManyFiles", Boolean.TRUE);
		}
		return cummulatedDiffs;
	}

	/**
	 * Creates a truncated map of diffs to enhance rendering performance.
	 *
	 * @param cummulatedDiffs    all the diffs
	 * @return truncated map of diffs
	 */
	private Map<ScmChangeFile, String> truncateCummulatedDiffs(Map<ScmChangeFile, String> cummulatedDiffs) {
		if (cummulatedDiffs != null && cummulatedDiffs.size() > CHANGE_FILE_LIMIT) {
			// TreeMap re-sorts the kept entries by the natural order of ScmChangeFile, so the
			// sliced map's order can differ from the iteration order of the source map that picked
			// which entries survive.
			TreeMap<ScmChangeFile, String> subMap = new TreeMap<>();
			for (Map.Entry<ScmChangeFile, String> entry : cummulatedDiffs.entrySet()) {
				subMap.put(entry.getKey(), entry.getValue());
				// The loop stops once exactly CHANGE_FILE_LIMIT entries are kept; with 620 entries
				// the first 500 in iteration order remain and the other 120 are dropped.
				if (subMap.size() == CHANGE_FILE_LIMIT) {
					break;
				}
			}
			return subMap;
		}
		return cummulatedDiffs;
	}

	/**
	 * Shows a page to merge the pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to merge
	 * @param model    current model
	 * @return "/pullrequest/updatePullRequest.jsp"
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.GET)
	public String showMergeForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, Model model) {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId, ScmPullRequestStatus.COMPLETED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return "/pullrequest/updatePullRequest.jsp";
	}

	/**
	 * Returns JSON for the pull request's mergeablity.
	 *
	 * @param request   current request
	 * @param pullRequestId    pull request tracker item ID
	 * @return JSON view
	 *
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws ScmException
	 */
	@RequestMapping(value = "/ajax/isPullRequestMergeable.spr", method = RequestMethod.GET)
	public View isPullRequestMergeable(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId) throws JsonGenerationException, JsonMappingException, IOException, ScmException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean mergeable = true;
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// Missing or non-pending requests report mergeable as true; only a pending request with
		// conflicts reports false.
		if (pullRequest != null && pullRequest.isPending()) {
			Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByPullRequest(pullRequest);
			mergeable = conflictDiffs.isEmpty();
		}

		Map<String, Object> data = new HashMap<>();
		data.put("mergeable", mergeable);
		String json = jsonMapper.writeValueAsString(data);
		return new JsonView(json);
	}

	/**
	 * Merges pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to merge
	 * @param updatePullRequestForm    the submitted input for merging (e.g. comment)
	 * @return popup closing view targeting the pull request
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.POST)
	public String merge(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Merging pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// Merge failures are logged but never shown, and the popup closes onto the pull request
		// page either way.
		if (pullRequest != null) {
			try {
				scmPullRequestManager.mergePullRequest(user, pullRequest.getId(), updatePullRequestForm.getComment());
			} catch (Exception ex) {
				logger.error("Failed to merge pull request", ex);
			}
		}
		// The target URL is built from the raw ID, so it is produced even when the request was not
		// found.
		String targetUrl = "/pullrequest/" + pullRequestId;
		return "/menu/closeInlinePopup.jsp?targetURL=" + targetUrl;
	}

	/**
	 * Shows a page to reject (close) the pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to reject
	 * @param model    current model
	 * @return "/pullrequest/updatePullRequest.jsp"
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.GET)
	public String showRejectForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, Model model) {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId, ScmPullRequestStatus.REJECTED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return "/pullrequest/updatePullRequest.jsp";
	}

	/**
	 * Rejects (closes) pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to reject
	 * @param updatePullRequestForm    the submitted input for rejecting (e.g. comment)
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.POST)
	public String reject(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Rejecting pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// Rejection is attempted even if the lookup above returned null; that null is only
		// dereferenced when building the return URL.
		try {
			scmPullRequestManager.rejectPullRequest(user, pullRequestId, updatePullRequestForm.getComment());
		} catch (Exception ex) {
			logger.error("Failed to reject pull request", ex);
		}
		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
	}

	/**
	 * Shows a page to revoke the pull request.
	 *
	 * @param request current request
	 * @param pullRequestId   the pull request to revoke
	 * @param model    current model
	 * @return "/pullrequest/updatePullRequest.jsp"
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.GET)
	public String showRevokeForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, Model model) {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId, ScmPullRequestStatus.REVOKED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return "/pullrequest/updatePullRequest.jsp";
	}

	/**
	 * Revokes pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to revoke
	 * @param updatePullRequestForm    the submitted input for revoking (e.g. comment)
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.POST)
	public String revoke(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Revoking pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		try {
			scmPullRequestManager.revokePullRequest(user, pullRequestId, updatePullRequestForm.getComment());
		} catch (Exception ex) {
			logger.error("Failed to revoke pull request", ex);
		}
		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
	}

	/**
	 * Shows a page to resend the pull request.
	 *
	 * @param request   current request
	 * @param pullRequestId   the pull request to resend
	 * @param model    current model
	 * @return "/pullrequest/updatePullRequest.jsp"
	 *
	 * @throws ScmException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.GET)
	public String showResendForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, Model model) throws ScmException {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId, ScmPullRequestStatus.PENDING);
		SendPullRequestForm sendPullRequestForm = new SendPullRequestForm();
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);

		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequest.getTracker(), 2);
		// A null last revision asks for all changesets of the source branch not yet in the target
		// branch.
		List<ScmChangeSetDto> changesets = scmRepositoryManager.findChangeSetsByBranch(pullRequest.getSourceRepository().getId(), pullRequest.getSourceBranch(), pullRequest.getTargetBranch(), null);

		sendPullRequestForm.setPullRequest(pullRequest);
		updatePullRequestForm.setPullRequest(pullRequest);
		// The status is set to PENDING only on the object shown in the form; nothing is saved
		// here.
		pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		model.addAttribute("pullRequest", pullRequest);
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("changeSets", changesets);
		model.addAttribute("sendPullRequestForm", sendPullRequestForm);

		return "/pullrequest/updatePullRequest.jsp";
	}

	/**
	 * Sends a request again.
	 *
	 * @param request   current request
	 * @param pullRequestId    the pull request to be resent
	 * @param priority   new priority
	 * @param sourceLastRevision   new sorce revision
	 * @param updatePullRequestForm    the submitted input for resending (e.g. comment)
	 * @return redirect to the viewPullRequest view
	 *
	 * @throws AccessRightsException
	 * @throws IllegalArgumentException
	 * @throws ChangeVetoedException
	 * @throws TimeoutException
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.POST)
	public String resend(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @RequestParam("pullRequest.priority") Integer priority,
			@RequestParam("pullRequest.sourceLastRevision") String sourceLastRevision, @ModelAttribute UpdatePullRequestForm updatePullRequestForm)
			throws AccessRightsException, IllegalArgumentException, ChangeVetoedException, TimeoutException {
		logger.info("Resending pull request #" + pullRequestId);
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);

		// Only the revision and priority are taken from the form; the other fields keep their
		// stored values before the update.
		if (!scmPullRequestManager.canUpdateOrResendPullRequest(user, pullRequest)) {
			throw new AccessRightsException(user + " is not allowed to resend pull request" + pullRequest);
		}

		// set the new revision and priority chosen by user
		pullRequest.setSourceLastRevision(sourceLastRevision);
		pullRequest.setPriority(priority);

		pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
		// The resend comment is stored as the action comment in format "W".
		scmPullRequestManager.update(user, pullRequest, new ActionData(updatePullRequestForm.getComment(), "W", null));

		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
	}

	/**
	 * Quits the page of revocing.
	 * @param request current request
	 * @param pullRequestId   the pull request to be revoked
	 * @param updatePullRequestForm unused
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelRevoke(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	/**
	 * Quits the page of merging.
	 * @param request current request
	 * @param pullRequestId   the pull request to be merged
	 * @param updatePullRequestForm unused
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelMerge(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	/**
	 * Quits the page of rejecting.
	 * @param request current request
	 * @param pullRequestId   the pull request to be rejected
	 * @param updatePullRequestForm unused
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelReject(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	/**
	 * Quits the page of resending.
	 * @param request current request
	 * @param pullRequestId   the pull request to be reset
	 * @param updatePullRequestForm unused
	 * @return redirect to the viewPullRequest view
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelResend(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	/**
	 * Shared by all cancel actions; an ID the user cannot load gives a null pull request here.
	 */
	private String cancel(HttpServletRequest request, Integer pullRequestId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
	}

	protected static String getScmRepositoryBranchUrl(HttpServletRequest request, ScmRepositoryDto repository, String branch) {
		// The branch name is put into the query string as is, without URL encoding.
		return String.format("%s%s/changesets?branchOrTag=%s", request.getContextPath(), repository.getUrlLink(), branch);
	}

	/**
	 * Makes the integrator can merge or not.
	 * @param notifiableIntegrators potential notifiable integrators
	 * @param potentialIntegrators integrators with write permission in the target repo
	 * @return Map from user ID to boolean value
	 */
	protected Map<Integer, Boolean> getMergeCapableIntegrators(Set<UserDto> notifiableIntegrators, Set<UserDto> potentialIntegrators) {
		// Every notifiable integrator gets an entry: true if they also have write access to the
		// target, else false.
		Map<Integer, Boolean> mergeCapableIntegrator = new HashMap<>(notifiableIntegrators.size());
		for (UserDto integrator : notifiableIntegrators) {
			boolean integratorCanWrite = potentialIntegrators.contains(integrator);
			mergeCapableIntegrator.put(integrator.getId(), integratorCanWrite);
		}
		return mergeCapableIntegrator;
	}

	/**
	 * Gets the summative statistics by the diff map.
	 * @param cummulatedDiffs change files and the corresponding the diffs
	 * @return Map from changeFile to the DiffStat object
	 */
	protected static Map<ScmChangeFile, DiffStats> getDiffStatsByDiffMap(Map<ScmChangeFile, String> cummulatedDiffs) {
		// Blank diffs still get a statistics entry here, unlike getDiffHtmlsByDiffMap, which skips
		// them.
		Map<ScmChangeFile, DiffStats> diffStats = new HashMap<>(cummulatedDiffs.size());
		for (ScmChangeFile changeFile : cummulatedDiffs.keySet()) {
			String diff = cummulatedDiffs.get(changeFile);
			DiffStats diffStat = UniDiffParser.getStatistics(diff);
			diffStats.put(changeFile, diffStat);
		}
		return diffStats;
	}

	/**
	 * Generates the HTMl view of the diffs.
	 * @param cummulatedDiffs change files and the corresponding the diffs
	 * @return    Map from changeFile to the HTML-ized diff
	 */
	protected static Map<ScmChangeFile, String> getDiffHtmlsByDiffMap(Map<ScmChangeFile, String> cummulatedDiffs) {
		InlineUnidiffRenderer inlineUnidiffRenderer = new InlineUnidiffRenderer();
		// TreeMap keeps the rendered diffs sorted by change file, whatever order the input map
		// has.
		Map<ScmChangeFile, String> diffHtmls = new TreeMap<>();
		for (ScmChangeFile changeFile : cummulatedDiffs.keySet()) {
			String diff = cummulatedDiffs.get(changeFile);
			// Blank diffs get no HTML entry, so the page must expect change files that have no
			// rendered diff.
			if (StringUtils.isNotBlank(diff)) { // don't show empty diffs
				String diffHtml = inlineUnidiffRenderer.generateHtml(diff);
				diffHtmls.put(changeFile, diffHtml);
			}
		}
		return diffHtmls;
	}

	/**
	 * Property setter for mock tests.
	 *
	 * @param scmRepositoryManager    repository manager
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}
}
