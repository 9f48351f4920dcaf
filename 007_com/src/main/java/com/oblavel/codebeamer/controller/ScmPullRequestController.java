/*
 * Spring MVC controller for pull requests that go from a source repository to the repository named
 * by its templateId. Sending has two form steps: send.spr (GET) picks valid branches, and
 * send2.spr checks the endpoints, finds integrators and change sets, and builds the diff and
 * conflict models. The POST to send.spr then creates the request, or updates one whose id the form
 * already carries. Viewing, merging, rejecting, revoking, resending and cancelling each load the
 * request by id through ScmPullRequestManager. Every diff map passes through the same helpers,
 * which cap the file count at CHANGE_FILE_LIMIT and derive per-file statistics and inline HTML.
 */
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
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto.ScmPullRequestStatus;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.SubmissionWrapper;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.TemplateRenderer.Parameters;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;
import com.oblavel.codebeamer.utils.diff.UniDiffParser.DiffStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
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
 * This controller handles sending, viewing, updating, merging, rejecting and
 * revoking {@link ScmPullRequestDto} pull requests.
 * 
 * <p>
 * A pull request is an issue made of change sets. It comes with two endpoints
 * basically: <b>source</b> and <b>target</b>.
 * </p>
 * 
 * <p>
 * Pull request life cycle flows as follows:
 * </p>
 * 
 * <ol>
 * <li>A developer makes some changes to a repository and commits all of them to
 * a branch</li>
 * <li>Then, she selects this branch, chooses integrators and "sends" a pull
 * request using <code>send.spr</code></li>
 * <li>An issue is created and the pull request status is set to
 * <code>PENDING</code>. The chosen integrators are assigned to it.</li>
 * <li>The <code>PENDING</code> pull request may be <b>merged</b>,
 * <b>rejected</b> or <b>revoked</b>.</li>
 * <li>Merging sets the <code>COMPLETED</code> status on the pull request.</li>
 * </ol>
 */
@Controller
public class ScmPullRequestController {
	private static final Logger logger = Logger.getLogger(ScmPullRequestController.class);

	/**
	 * Prefix of every JSP view name this controller returns; the popup actions instead return
	 * closeInlinePopup.jsp with a targetURL.
	 */
	private static final String PULLREQUEST_PATH = "/pullrequest/";

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
    private ScmPullRequestManager scmPullRequestManager;
	
    @Autowired
    private TrackerManager trackerManager;
    
    @Autowired
    private UserManager userManager;

    /**
     * Used only by IntegratorsModel, to list the direct members of the target repository's
     * project.
     */
    @Autowired
    private UserDao userDao;
    
    @Autowired
    private TrackerItemAttachmentManager trackerItemAttachmentManager;
    
    @Autowired
    private LocalValidatorFactoryBean globalValidator;      

    /**
     * Renders the Velocity template from which applyGeneratedPullRequestContent takes the
     * generated name and description.
     */
    @Autowired
    private TemplateRenderer templateRenderer;
    
    /**
     * Maximum number of changed files whose diffs reach the model. With 620 changed files,
     * getCummulatedDiffs keeps 500 entries, sets hiddenFileCount to 120 and sets tooManyFiles.
     */
    public final static int CHANGE_FILE_LIMIT = 500;

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// StringTrimmerEditor(false) trims every bound String but keeps an all-blank value as ""
		// rather than turning it into null. Later blank checks therefore see "" and never null for
		// bound text.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
		// Binds ScmPullRequestStatus request values through LowerCaseNameBasedEnumEditor instead
		// of Spring's default enum conversion.
		binder.registerCustomEditor(ScmPullRequestStatus.class, new LowerCaseNameBasedEnumEditor(ScmPullRequestStatus.class));
        binder.setValidator(this.globalValidator);
	}

	/**
     * Intermediate form to choose origin repository and branch to migrate from.
     * 
	 * @param request {@link HttpServletRequest}
	 * @param sourceRepositoryId {@link ScmRepositoryDto} source repository ID
     * @param previousSourceBranch {@link String} source branch; in case of error goes here for selected branch
     * @param previousTargetBranch {@link String} target branch; in case of error goes here for selected branch
	 * @param model {@link Model}
	 * @return {@link String} View name
	 * @throws ScmException If there was a problem during SCM transaction
	 */
    @RequestMapping(value = "/proj/scm/pullrequest/send.spr", method = RequestMethod.GET)
    public String showSendForm1(HttpServletRequest request,
            @RequestParam("repositoryId") Integer sourceRepositoryId,
            @RequestParam(value = "sourceBranch", required=false) String previousSourceBranch,
            @RequestParam(value = "targetBranch", required=false) String previousTargetBranch,
            Model model) throws ScmException {
    	logger.info("Sending a pull request from source repository #"+sourceRepositoryId);
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	
		// A null repository means there is nothing to send from, so the user goes back to the
		// start page with an error that names the requested id.
		ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, sourceRepositoryId);
		if (sourceScmRepository == null) {
			GlobalMessages.getInstance(request).error("pullRequest.noRepos.error", sourceRepositoryId);
			return "redirect:/";			
		}
		// An empty branch list leaves nothing to choose, so the user goes back to the repository
		// page rather than seeing an empty form.
		List<ScmSymbol> sourceBranches = scmRepositoryManager.findBranchesByRepository(sourceScmRepository);
		if (sourceBranches.isEmpty()) {
			GlobalMessages.getInstance(request).error("pullRequest.noBranch.error", sourceScmRepository.getName());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}
		
		// A blank incoming branch falls back to the repository's default branch. If that name, or
		// one that came back from an earlier error redirect, is not in the list, the first listed
		// branch is used. For example, a deleted branch "dev" in a list ["main", "feature"]
		// becomes "main".
		String sourceBranch = StringUtils.isBlank(previousSourceBranch) ? scmRepositoryManager.findDefaultBranchName(sourceScmRepository.getId()) : previousSourceBranch;
		if (!containsBranch(sourceBranches, sourceBranch)) {
			sourceBranch = sourceBranches.get(0).getName(); // just pick the first one
		}

		// The target is the repository whose id is the source's templateId. A request can
		// therefore only go from a repository to its template, and a missing template aborts the
		// form.
		ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, sourceScmRepository.getTemplateId());
		if (targetScmRepository == null) {
			GlobalMessages.getInstance(request).error("pullRequest.noRepos.error", sourceRepositoryId);
			return "redirect:" + sourceScmRepository.getUrlLink();			
		}

		List<ScmSymbol> targetBranches = scmRepositoryManager.findBranchesByRepository(targetScmRepository);
		if (targetBranches.isEmpty()) {
			GlobalMessages.getInstance(request).error("pullRequest.noBranch.error", targetScmRepository.getName());
			return "redirect:" + targetScmRepository.getUrlLink();
		}
		String targetBranch = StringUtils.isBlank(previousTargetBranch) ? scmRepositoryManager.findDefaultBranchName(targetScmRepository.getId()) : previousTargetBranch;
		if (!containsBranch(targetBranches, targetBranch)) {
			targetBranch = targetBranches.get(0).getName(); // just pick the first one
		}

    	// Unsaved DTO that carries only the four endpoints into sendPullRequest1.jsp; step two
    	// reads them back from the bound form.
    	ScmPullRequestDto pullRequest = new ScmPullRequestDto();
    	pullRequest.setSourceRepository(sourceScmRepository);
    	pullRequest.setSourceBranch(sourceBranch);
    	pullRequest.setTargetRepository(targetScmRepository);
    	pullRequest.setTargetBranch(targetBranch);
    	SendPullRequestForm sendPullRequestForm = new SendPullRequestForm();
    	sendPullRequestForm.setPullRequest(pullRequest);

    	model.addAttribute("sendPullRequestForm", sendPullRequestForm);


		return PULLREQUEST_PATH + "sendPullRequest1.jsp";
    }

	/**
	 * Checks whether a branch with the given name is among {@code branches}.
	 */
	private static boolean containsBranch(List<ScmSymbol> branches, String branchName) {
		for (ScmSymbol branch : branches) {
			if (StringUtils.equals(branch.getName(), branchName)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * One mapper instance is shared by all requests to this controller and is never reconfigured
     * after construction.
     */
    private ObjectMapper jsonMapper = new ObjectMapper();

	/**
     * Return a list of available branches by {@code repositoryId}.
     * 
	 * @param request {@link HttpServletRequest}
	 * @param repositoryId {@link Integer}
	 * @param searchTerm {@link String} to filter the results
	 * @return {@link View}
	 * @throws ScmException If there was a problem during SCM transaction
	 * @throws IOException If there was a problem during JSON rendering
	 * @throws JsonMappingException Wrong JSON mapping configuration has been given
	 * @throws JsonGenerationException Wrong JSON generation parameters has been given
	 */
    @RequestMapping(value = "/ajax/getBranchSuggestions.spr", method = RequestMethod.GET)
	public View getBranchSuggestionsByRepository(HttpServletRequest request, 
			@RequestParam("repositoryId") Integer repositoryId,
			@RequestParam("term") String searchTerm
			) throws ScmException, JsonGenerationException, JsonMappingException, IOException {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmRepositoryDto repository = scmRepositoryManager.findById(user, repositoryId);			
		// An unknown or inaccessible repository gives an empty list, so the response is the JSON
		// array [] rather than an error.
		List<ScmSymbol> branches = repository != null ? scmRepositoryManager.findBranchesByRepository(repository) : Collections.<ScmSymbol>emptyList();
		List<String> branchSuggestions = new ArrayList<String>();
		for (ScmSymbol branch: branches) {
			// A blank term returns every branch. Otherwise the match is a case-insensitive
			// substring test, so the term "rel" matches "Release-1" and "prerelease".
			if (!StringUtils.isBlank(searchTerm)) {
				if (StringUtils.containsIgnoreCase(branch.getName(), searchTerm)) {
					branchSuggestions.add(branch.getName());
				}
			} else {
				branchSuggestions.add(branch.getName());
			}
		}

		String json = this.jsonMapper.writeValueAsString(branchSuggestions);

		return new JsonView(json);
	}

	/**
     * Fetch the last change set from a {@code branch}.
     * 
	 * @param request {@link HttpServletRequest}
	 * @param repositoryId {@link Integer}
	 * @param branch {@link String}
	 * @return {@link View}
	 * @throws AccessRightsException If the user does not have access rights to the repository
	 * @throws IOException If there was a problem during JSON rendering
	 * @throws JsonMappingException Wrong JSON mapping configuration has been given
	 * @throws JsonGenerationException Wrong JSON generation parameters has been given
	 */
    @RequestMapping(value = "/ajax/getLastChangeSet.spr", method = RequestMethod.GET)
	public View getLastChangeSet(HttpServletRequest request, 
			@RequestParam("repositoryId") Integer repositoryId,
			@RequestParam("branch") String branch
			) throws AccessRightsException, JsonGenerationException, JsonMappingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Null when the branch has no change set found by the manager. The response body is then
		// an empty string, not a JSON object, and callers must handle both shapes.
		ScmChangeSetDto lastChangeSet = scmRepositoryManager.findLastChangeSetByRepositoryAndBranch(user, repositoryId, branch);
		String json = "";
		if (lastChangeSet != null) {
			SubmissionWrapper submissionWrapper = new SubmissionWrapper();
			// A change set may have no linked submitter user. userId then stays null and the
			// wrapper renders with the submitter's name only.
			submissionWrapper.userId = lastChangeSet.getSubmitter() != null ? lastChangeSet.getSubmitter().getId().toString() : null; 
			submissionWrapper.userName = lastChangeSet.getSubmitterName();
			submissionWrapper.date = lastChangeSet.getSubmittedAt();
			String submissionHtml = submissionWrapper.render(request);
			Map<String, Object> lastChangeSetData = new HashMap<String, Object>();
			lastChangeSetData.put("id", lastChangeSet.getId());
			lastChangeSetData.put("revision", lastChangeSet.getRevision());
			lastChangeSetData.put("description", lastChangeSet.getDescription());
			lastChangeSetData.put("submissionHtml", submissionHtml);
			// The map is wrapped by string concatenation, so the response looks like
			// {"changeSet":{"id":..,"revision":..,"description":..,"submissionHtml":..}}.
			json = "{\"changeSet\":" + this.jsonMapper.writeValueAsString(lastChangeSetData) + "}";
		}
		return new JsonView(json);
	}
    
    /**
     * At this point, source and target repositories and branches are known.
     * Availability of integrators is ensured as well at this stage.
     * 
	 * @param request {@link HttpServletRequest}
	 * @param sourceRepositoryId {@link ScmRepositoryDto} source repository ID
	 * @param sendPullRequestForm {@link SendPullRequestForm} holding the pull request in its initial stage
	 * @param model {@link Model}
	 * @return {@link String} View name
	 * @throws ScmException If there was a problem during SCM transaction
	 */
    @RequestMapping(value = "/proj/scm/pullrequest/send2.spr", method = RequestMethod.POST)
    public String showSendForm2(HttpServletRequest request,
            @RequestParam("repositoryId") Integer sourceRepositoryId,
            @ModelAttribute SendPullRequestForm sendPullRequestForm,
            Model model) throws ScmException {
    	logger.info("Sending a pull request from source repository #"+sourceRepositoryId);
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	
    	// Unlike step one, a missing source or template repository here throws
    	// IllegalStateException instead of redirecting with a message.
    	ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, sourceRepositoryId);
    	if (sourceScmRepository == null) {
    		throw new IllegalStateException("Repository #"+sourceRepositoryId+" not available");
    	}
    	
		ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, sourceScmRepository.getTemplateId());
		if (targetScmRepository == null) {
			throw new IllegalStateException("Repository #"+sourceRepositoryId+" has no parent available");
		}

		ScmPullRequestDto pullRequestToSend = sendPullRequestForm.getPullRequest();

		// The branch chosen in step one may have been deleted since. The error message receives
		// the branch name, the repository link with the context path and the repository name.
		if (!scmRepositoryManager.isBranchNameValid(sourceScmRepository, pullRequestToSend.getSourceBranch())) {
			GlobalMessages.getInstance(request).error("pullRequest.noSuchBranch.error", 
					pullRequestToSend.getSourceBranch(), request.getContextPath() + sourceScmRepository.getUrlLink(), sourceScmRepository.getName()
					);
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

		// A form without a target branch targets the branch of the same name as the source, e.g.
		// source "feature" goes to "feature" in the template.
		if (pullRequestToSend.getTargetBranch() == null) {
			pullRequestToSend.setTargetBranch(pullRequestToSend.getSourceBranch());
		}
		
		// An invalid target branch still redirects to the source repository page, where the user
		// began.
		if (!scmRepositoryManager.isBranchNameValid(targetScmRepository, pullRequestToSend.getTargetBranch())) {
			GlobalMessages.getInstance(request).error("pullRequest.noSuchBranch.error", 
					pullRequestToSend.getTargetBranch(), request.getContextPath() + targetScmRepository.getUrlLink(), targetScmRepository.getName()
					);
			return "redirect:" + sourceScmRepository.getUrlLink();
		}

    	// Sending requires a pull request tracker in the source repository's project; without one
    	// the request cannot be stored, so this throws.
    	TrackerDto pullRequestTracker = scmPullRequestManager.findPullRequestTrackerByProject(user, sourceScmRepository.getProject().getId());
		if (pullRequestTracker == null) {
			throw new IllegalStateException("No pull request tracker is available in project #"+sourceScmRepository.getProject().getId()+" for <"+user+">");
		}
		
		// An existing pending request with the same source repository, source branch, target
		// repository and target branch is reused instead of creating a second one. The user must
		// then be allowed to update or resend it.
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPendingPullRequestByEndPoints(
				user, 
				sourceScmRepository.getId(), 
				pullRequestToSend.getSourceBranch(),
				targetScmRepository.getId(), 
				pullRequestToSend.getTargetBranch()
				);
		if (pullRequest != null) {
			if (!scmPullRequestManager.canUpdateOrResendPullRequest(user, pullRequest)) {
				// Branch links point at each repository's changeset list filtered to the branch;
				// see getScmRepositoryBranchUrl.
				String sourceBranchUrl = getScmRepositoryBranchUrl(request, sourceScmRepository, pullRequestToSend.getSourceBranch());
				String targetBranchUrl = getScmRepositoryBranchUrl(request, targetScmRepository, pullRequestToSend.getTargetBranch());
				GlobalMessages.getInstance(request).error("pullRequest.cannotUpdate.error", 
						request.getContextPath() + sourceScmRepository.getUrlLink(), sourceScmRepository.getName(), sourceBranchUrl, pullRequestToSend.getSourceBranch(),
						request.getContextPath() + targetScmRepository.getUrlLink(), targetScmRepository.getName(), targetBranchUrl, pullRequestToSend.getTargetBranch()
						);
				return "redirect:" + sourceScmRepository.getUrlLink();
			}
		} 

		// Building IntegratorsModel also puts "integrators" and "mergeCapableIntegrators" into the
		// model as a side effect.
		IntegratorsModel integratorsModel = new IntegratorsModel(user, targetScmRepository, model);
		
		// An empty potential-integrator set means nobody would be marked merge capable, so sending
		// is stopped before any change sets are loaded.
		if(CollectionUtils.isEmpty(integratorsModel.potentialIntegrators)) {
			GlobalMessages.getInstance(request).error("pullRequest.noIntegrators.error", targetScmRepository.getName());
			return "redirect:" + sourceScmRepository.getUrlLink();
		}
		
		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequestTracker, 2);
		
		// Loads the change sets from the source branch, the target branch and the picked
		// sourceLastRevision. The code treats index 0 as the newest and the last index as the
		// oldest.
		List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(
				sourceScmRepository.getId(), 
				pullRequestToSend.getSourceBranch(),
				pullRequestToSend.getTargetBranch(),
				pullRequestToSend.getSourceLastRevision()
				);
		// An empty list means nothing to pull. The error names both endpoints with links, and no
		// DTO is built.
		if (changeSets.isEmpty()) {
			String sourceBranchUrl = getScmRepositoryBranchUrl(request, sourceScmRepository, pullRequestToSend.getSourceBranch());
			String targetBranchUrl = getScmRepositoryBranchUrl(request, targetScmRepository, pullRequestToSend.getTargetBranch());
			GlobalMessages.getInstance(request).error("pullRequest.nothingToPull.error", 
					request.getContextPath() + sourceScmRepository.getUrlLink(), sourceScmRepository.getName(), sourceBranchUrl, pullRequestToSend.getSourceBranch(),
					request.getContextPath() + targetScmRepository.getUrlLink(), targetScmRepository.getName(), targetBranchUrl, pullRequestToSend.getTargetBranch()
					);
			return "redirect:" + sourceScmRepository.getUrlLink();
		}
		
		// The first revision is the current head of the target branch. If that branch is not in
		// the target's branch list, the oldest loaded change set is used instead; with three
		// change sets that is changeSets.get(2).
		String sourceFirstRevision = findBreanchHead(targetScmRepository, pullRequestToSend.getTargetBranch());
		if (sourceFirstRevision == null) {
			sourceFirstRevision = changeSets.get(changeSets.size()-1).getRevision(); 
		}
		
		// Returns a clone of the existing pending request, or a fresh DTO when none was found. The
		// revision setters below therefore never touch the instance the manager returned.
		pullRequest = initializePullRequestDto(pullRequest, sourceScmRepository, targetScmRepository, pullRequestToSend, pullRequestTracker);
		pullRequest.setSourceFirstRevision(sourceFirstRevision);
		// The newest change set marks the end of the range; together with the first revision, this
		// is the range the diff lookup reads from the DTO.
		pullRequest.setSourceLastRevision(changeSets.get(0).getRevision());
		
		// Must run after both revisions are set, because
		// findCummulatedFileChangesByBranchAndRevisions takes the range from the pull request
		// itself.
		Map<ScmChangeFile, String> cummulatedDiffs = getCummulatedDiffs(sourceScmRepository.getId(), model, pullRequest);
		// Conflicts use the endpoints and sourceLastRevision from the submitted form, not the
		// revisions just computed on the DTO.
		Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByEndPoints(sourceScmRepository, pullRequestToSend.getSourceBranch(), targetScmRepository, pullRequestToSend.getTargetBranch(), pullRequestToSend.getSourceLastRevision());
		
		// Overwrites the name and description only where they are empty or still generated, so
		// text a user typed into an existing request survives.
		applyGeneratedPullRequestContent(request, user, pullRequest, changeSets);
		
		sendPullRequestForm.setPullRequest(pullRequest);
		// Sets the initial checkbox state for each integrator. A new request (null id) checks
		// every potential integrator. An existing one checks only users already assigned, so a
		// potential integrator who was never assigned starts unchecked.
		for(UserDto integrator: integratorsModel.integrators) {
			boolean integratorSelected = (pullRequest.getId() == null && integratorsModel.potentialIntegrators.contains(integrator)) || (pullRequest.getId() != null && pullRequest.getAssignedTo().contains(integrator));
			sendPullRequestForm.getIntegratorsToNotify().put(integrator.getId(), integratorSelected);			
		}		
		
		Locale locale = request.getLocale();
		model.addAttribute("sendPullRequestForm", sendPullRequestForm);
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("changeSets", changeSets);
		model.addAttribute("changeFiles", cummulatedDiffs.keySet());
		model.addAttribute("diffStats", getDiffStatsByDiffMap(cummulatedDiffs));
		model.addAttribute("diffHtmls", getDiffHtmlsByDiffMap(cummulatedDiffs));
		model.addAttribute("conflictHtmls", getDiffHtmlsByDiffMap(conflictDiffs));
		model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(pullRequest.getSourceRepository(), scmRepositoryManager, locale));
		model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(pullRequest.getTargetRepository(), scmRepositoryManager, locale));
		model.addAttribute("hasNewChanges", scmRepositoryManager.hasChangesSincePullRequest(pullRequest));
		// Step two always sets canMerge to true, whereas view() asks the manager.
		model.addAttribute("canMerge", true);
		model.addAttribute("userManager", userManager);

		return PULLREQUEST_PATH + "sendPullRequest2.jsp";
    }
    
    /**
     * Collects the integrators of a target repository and puts them into the model.
     */
    class IntegratorsModel {
    	Set<UserDto> integrators;
        Set<UserDto> potentialIntegrators;

    	public IntegratorsModel(UserDto user, ScmRepositoryDto targetScmRepository, Model model) {
    		// Notifiable integrators, which include users who may only be informed.
    		// potentialIntegrators below are the ones later treated as merge capable.
    		final Set<UserDto> allIntegrators = scmRepositoryManager.findNotifiableIntegratorsByRepository(user, targetScmRepository.getId());
    		potentialIntegrators = scmRepositoryManager.findIntegratorsByRepository(user, targetScmRepository.getId());
    		// The LinkedHashSet puts every potential integrator first, in their set's order,
    		// followed by the extra notifiable users in the order they are added.
    		integrators = new LinkedHashSet<UserDto>();
    		integrators.addAll(potentialIntegrators);

    		// finding all people in the current project whom can read/access the current pull request 
    		ProjectDto project = targetScmRepository.getProject();
    		List<UserDto> directProjectMembers = userDao.findByProjectId(user, project.getId(), false);
    		// A notifiable user is added only if they are a direct member of the target
    		// repository's project and not yet in the set. Notifiable users outside the project
    		// are left out.
    		for (UserDto integrator : allIntegrators) {
    			// only read-access to the target repository and direct membership in the project
    			if (directProjectMembers.contains(integrator) && !(integrators.contains(integrator))) {
    				integrators.add(integrator);
    			}
    		}

    		model.addAttribute("integrators", integrators);
    		// Maps each listed user id to whether they are among the potential integrators; see
    		// getMergeCapableIntegrators.
    		model.addAttribute("mergeCapableIntegrators", getMergeCapableIntegrators(integrators, potentialIntegrators));
    	}
    }

	private void applyGeneratedPullRequestContent(HttpServletRequest request, UserDto user,
			ScmPullRequestDto pullRequest, List<ScmChangeSetDto> changeSets) {
		VelocityContext ctx = new VelocityContext();
		ctx.put("user", user);
		ctx.put("changeSets", changeSets);
		// Stays an empty immutable list when changeSets is null, so the template always receives a
		// list.
		List<TrackerItemDto> referencedIssues = Collections.emptyList();
		if (changeSets != null) {
			referencedIssues = new ArrayList<TrackerItemDto>(2 * changeSets.size());
			for(ScmChangeSetDto change: changeSets) {
				// Change sets without linked tracker items are skipped, to avoid a
				// NullPointerException in the inner loop.
				if (change == null || change.getTrackerItems() == null) {
					continue;
				}
				for (TrackerItemDto trackerItem : change.getTrackerItems()) {
					// contains() removes duplicates by equals while keeping first-seen order, so
					// an issue referenced by three change sets appears once. The cost grows
					// quadratically with the number of references.
					if (!referencedIssues.contains(trackerItem)) {
						referencedIssues.add(trackerItem);
					}
				}
			}
		}
		ctx.put("referencedIssues", referencedIssues);
		
		// The rendered template output becomes the description, trimmed. Rendering must happen
		// before the next line, because the template sets "name" in the same context.
		String description = StringUtils.trimToEmpty(templateRenderer.renderTemplateOnPath("scm/generatePullRequestContent.vm", ctx, new Parameters(request.getLocale(), false)));
		// Reads the "name" variable the template left in the context; it is empty if the template
		// did not set it.
		String name = StringUtils.trimToEmpty((String) ctx.get("name"));
		
		String prevName = StringUtils.trimToEmpty(pullRequest.getName());
		String prevDescription = StringUtils.trimToEmpty(pullRequest.getDescription());
		
		// Carriage returns are removed from both sides, so the stored description and the
		// comparison in isGenerated ignore CRLF versus LF differences.
		prevDescription = prevDescription.replaceAll("\r", "");
		description = description.replaceAll("\r", "");
		
		// The generated name replaces the current one only if the current one is empty or is
		// contained in it. A current name "Fix" is replaced by "Fix login"; a custom "Hotfix" is
		// kept.
		if (!StringUtils.isEmpty(name) && (StringUtils.isEmpty(prevName) || name.contains(prevName))) {
			pullRequest.setName(name);
		}
		
		// The generated description replaces the current one only when the current one is empty or
		// consists solely of generated markers, as judged by isGenerated.
		if (!StringUtils.isEmpty(description) && (StringUtils.isEmpty(prevDescription) || isGenerated(prevDescription))) {
	         pullRequest.setDescription(description);
	    }
	}

	/**
	* Check whether a description is generated or not
	* 
	* This function removes the generated markers, backslashes and line breaks from the description.
	* If the result is empty, that is the default description value
	* 
	* @param description the description to check
	* @return true if the description is generated
	*/
	private boolean isGenerated(String description) {			 
		// Example: "Affects:\n[ISSUE:42]\n[ISSUE:]\n" loses the marker, both issue references (\d*
		// also matches no digits) and the line breaks, leaving "", so the method returns true. Any
		// other remaining text makes it false.
		description = description.replaceAll("Affects:", "");
		// The Java literal "\\\\" is the regex \\, which matches one literal backslash character.
		description = description.replaceAll("\\\\", "");		 //backslash
	    description = description.replaceAll("\\[ISSUE:\\d*\\]", "");  //issue references
	    description = description.replaceAll("\r", "");			//carriage return
	    description = description.replaceAll("\n", "");			//line break

	   	if (StringUtils.isEmpty(description.trim())) {
	   		return true;
	   	} else {
	   		return false;
	   	}  
	}
	
    /**
     * 
	 * @param request {@link HttpServletRequest}
     * @param sendPullRequestForm {@link SendPullRequestForm} holding the pull request to send
     * @param result {@link BindingResult}
     * @param sourceLastRevisionPicked whether only the last source revision has been picked
     * @param model {@link Model}
     * @return {@link String} View name
     * @throws ScmException If there was a problem during SCM transaction
     * @throws AccessRightsException If the user is not allowed to resend the pull request
     */
    @RequestMapping(value = "/proj/scm/pullrequest/send.spr", method = RequestMethod.POST)
    public String send(
            HttpServletRequest request,
            @Valid @ModelAttribute SendPullRequestForm sendPullRequestForm,
            BindingResult result,
            @RequestParam("sourceLastRevisionPicked") boolean sourceLastRevisionPicked,
            Model model) throws ScmException, AccessRightsException {
    	logger.info("Creating a pull request from source repository #"+sendPullRequestForm.getPullRequest().getSourceRepository().getId());
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	
    	ScmPullRequestDto pullRequest = sendPullRequestForm.getPullRequest();
    	// A form carrying an id refers to an existing request. That request is loaded so
    	// permissions and stored fields can be checked before the form data overwrites it.
    	ScmPullRequestDto oldPullRequest = pullRequest.getId() != null ? scmPullRequestManager.findPullRequestById(user, pullRequest.getId()) : null;
    	if (oldPullRequest != null && !scmPullRequestManager.canUpdateOrResendPullRequest(user, oldPullRequest)) {
    		throw new AccessRightsException(user + " is not allowed to resend pull request" + oldPullRequest);
    	}
    	
    	// The bound DTO comes only from form fields, so the stored version and attachments are
    	// carried over before it is saved.
    	if (oldPullRequest != null) {
    		pullRequest.setVersion(oldPullRequest.getVersion());
    		pullRequest.setAttachments(oldPullRequest.getAttachments());
    	}
    	
    	ScmRepositoryDto sourceScmRepository = scmRepositoryManager.findById(user, pullRequest.getSourceRepository().getId());
    	ScmRepositoryDto targetScmRepository = scmRepositoryManager.findById(user, pullRequest.getTargetRepository().getId());
    	
    	TrackerDto pullRequestTracker = scmPullRequestManager.findPullRequestTrackerByProject(user, sourceScmRepository.getProject().getId());
		// Only entries whose checkbox value is Boolean.TRUE count. An unchecked (false) or missing
		// (null) value leaves the user out.
		List<Integer> integratorIdsToNotify = new ArrayList<Integer>(sendPullRequestForm.getIntegratorsToNotify().size());
		for(Entry<Integer, Boolean> e : sendPullRequestForm.getIntegratorsToNotify().entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) {
				integratorIdsToNotify.add(e.getKey());
			}
		}
		List<UserDto> integratorsToNotify = userManager.findById(user, integratorIdsToNotify);
		
      	// Having no chosen integrators is reported as a field error on integratorsToNotify, which
      	// blocks saving and sends the flow to the re-render path below.
      	if(CollectionUtils.isEmpty(integratorsToNotify)) {
    		result.addError(new FieldError(result.getObjectName(), "integratorsToNotify", sendPullRequestForm.getIntegratorsToNotify(), 
    				false, new String[] {"pullRequest.noIntegratorsChosen.error"}, null, null));
		}
    	
    	// Saving happens only if the request did not just change the picked last revision and
    	// validation passed. Otherwise step two is rebuilt with the current form values.
    	if (sourceLastRevisionPicked == false && !result.hasErrors()) {
    		pullRequest.setTracker(pullRequestTracker);
    		pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
    		pullRequest.setAssignedTo(integratorsToNotify);
    		// New and updated requests both get the same description format code, matching
    		// initializePullRequestDto.
    		pullRequest.setDescriptionFormat("W");
        	
        	try {
        		// Change sets are reloaded at save time, so commits pushed since step two are
        		// included up to the picked last revision.
        		List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(
            			sourceScmRepository.getId(), 
            			pullRequest.getSourceBranch(),
            			pullRequest.getTargetBranch(),
            			pullRequest.getSourceLastRevision()
            			);
        		
    			// grabNames returns a SortedSet, so the stored ids are unique and in sorted order
    			// rather than in the change-set list order.
    			SortedSet<String> includedRevisions = PersistenceUtils.grabNames(changeSets);
    			pullRequest.setChangeSetIds(new ArrayList<String>(includedRevisions));
    			
    			// A null id creates the request; any other id updates the stored one after the
    			// permission check above.
    			if (pullRequest.getId() == null) {
    				scmPullRequestManager.create(user, pullRequest, null);
    			} else {
    				scmPullRequestManager.update(user, pullRequest, null);
				}
    		} catch (Exception ex) {
    			GlobalMessages.getInstance(request).error("pullRequest.creationFailed.error", ex.getMessage());
    			return "redirect:" + pullRequest.getSourceRepository().getUrlLink();
    		}

    		return "redirect:" + pullRequest.getUrlLink();
    	}
    	
    	// Created only for its side effect of putting integrator attributes into the model for the
    	// re-rendered form.
    	new IntegratorsModel(user, targetScmRepository, model);
		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequestTracker, 2);
		
		List<ScmChangeSetDto> changeSets = scmRepositoryManager.findChangeSetsByBranch(
				sourceScmRepository.getId(), 
				pullRequest.getSourceBranch(), 
				pullRequest.getTargetBranch(), 
				pullRequest.getSourceLastRevision()
				);
		
		Map<ScmChangeFile, String> cummulatedDiffs = getCummulatedDiffs(sourceScmRepository.getId(), model, pullRequest);
		Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByEndPoints(sourceScmRepository, sendPullRequestForm.getPullRequest().getSourceBranch(), targetScmRepository, sendPullRequestForm.getPullRequest().getTargetBranch(), sendPullRequestForm.getPullRequest().getSourceLastRevision());
		
		Locale locale = request.getLocale();
		
		// Recomputes the generated name and description from the reloaded change sets, with the
		// same overwrite rules as step two.
		applyGeneratedPullRequestContent(request, user, pullRequest, changeSets);
		
		// Lets the re-rendered JSP know that this render came from picking a last revision rather
		// than from a failed save.
		model.addAttribute("sourceLastRevisionPicked", sourceLastRevisionPicked);
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("changeSets", changeSets);
		model.addAttribute("changeFiles", cummulatedDiffs.keySet());
		model.addAttribute("diffStats", getDiffStatsByDiffMap(cummulatedDiffs));
		model.addAttribute("diffHtmls", getDiffHtmlsByDiffMap(cummulatedDiffs));
		model.addAttribute("conflictHtmls", getDiffHtmlsByDiffMap(conflictDiffs));
		model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(sourceScmRepository, scmRepositoryManager, locale));
		model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(targetScmRepository, scmRepositoryManager, locale));
		model.addAttribute("canMerge", true);
		model.addAttribute("userManager", userManager);

    	return PULLREQUEST_PATH + "sendPullRequest2.jsp";
    }

    @RequestMapping(value = "/proj/scm/pullrequest/update.spr", method = RequestMethod.POST)
    public String update(
            HttpServletRequest request,
            @RequestParam("task_id") Integer pullRequestId,
            @ModelAttribute ScmPullRequestDto pullRequest
            ) throws AccessRightsException, IllegalArgumentException, ChangeVetoedException, TimeoutException {
    	logger.info("Updating pull request #"+pullRequestId);
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	ScmPullRequestDto oldPullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
    	// A missing request or a user without update rights changes nothing, and the handler goes
    	// straight to the redirect.
    	if (oldPullRequest != null && scmPullRequestManager.canUpdateOrResendPullRequest(user, oldPullRequest)) {
    		// Read-only instances from the manager are cloned, so the setters below act on a copy
    		// instead of the returned instance.
    		if (oldPullRequest instanceof ReadOnlyPullRequestDto) {
    			oldPullRequest = oldPullRequest.clone();
    		}
			// A blank submitted name or description is ignored so clearing a field cannot erase
			// it. The priority is always copied, even when it was not submitted.
			if (StringUtils.isNotBlank(pullRequest.getName())) {
				oldPullRequest.setName(pullRequest.getName());
			}
			if (StringUtils.isNotBlank(pullRequest.getDescription())) {
				oldPullRequest.setDescription(pullRequest.getDescription());
			}
			oldPullRequest.setPriority(pullRequest.getPriority());
			scmPullRequestManager.update(user, oldPullRequest, null);
		}
    	return "redirect:" + oldPullRequest.getUrlLink();
    }

    @RequestMapping(value = "/proj/scm/pullrequest/view.spr", method = RequestMethod.GET)
    public String view(
            HttpServletRequest request,
            @RequestParam("task_id") Integer pullRequestId,
            Model model) throws ScmException, AccessRightsException {
    	logger.info("Viewing pull request #"+pullRequestId);
    	
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// A request whose source or target repository is null is handled like a missing one and
		// reported as an access rights failure for the current user.
		if (pullRequest == null || pullRequest.getSourceRepository() == null || pullRequest.getTargetRepository() == null) {
			throw new AccessRightsException("User " +user.getName()+ " has no access to the repositories involved in pull request: " + pullRequestId);
		}
		// The SCM's own merge state wins for "alreadyMerged". A COMPLETED status the SCM does not
		// confirm is only logged and shown as not merged.
		boolean alreadyMerged = scmRepositoryManager.isPullRequestMerged(pullRequest);
		if (!alreadyMerged && pullRequest.getPullRequestStatus() == ScmPullRequestStatus.COMPLETED) {
			logger.warn("Inconsistency detected, the SCM says that the PR has not been merged yet, but the ScmPullRequestDto says so: " +pullRequest);
		}

		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequest.getTracker(), 2);
		List<TrackerItemAttachmentDto> comments = trackerItemAttachmentManager.findByTrackerItem(user, pullRequest.getId());
        
		AddPullRequestCommentForm addPullRequestCommentForm = new AddPullRequestCommentForm();
		addPullRequestCommentForm.getComment().setTrackerItem(pullRequest);
		
		// Check whether necessary branches still exist in original repositories
		boolean isSourceBranchExist = scmRepositoryManager.isBranchNameValid(pullRequest.getSourceRepository(), pullRequest.getSourceBranch());
		boolean isTargetBranchExist = scmRepositoryManager.isBranchNameValid(pullRequest.getTargetRepository(), pullRequest.getTargetBranch());
		Boolean isAllBranchExist = isTargetBranchExist && isSourceBranchExist;
			
		List<ScmChangeSetDto> changeSets = Collections.emptyList();
		Map<ScmChangeFile, String> cummulatedDiffs = Collections.emptyMap();
		Map<ScmChangeFile, String> conflictDiffs = Collections.emptyMap();
		if (isAllBranchExist) {
			changeSets = scmRepositoryManager.findChangeSetsByBranchAndRevisions(pullRequest);
			cummulatedDiffs = getCummulatedDiffs(pullRequest.getSourceRepository().getId(), model, pullRequest);
			// Conflicts are computed only for pending requests; merged, rejected or revoked ones
			// show none.
			conflictDiffs = pullRequest.isPending() ? scmRepositoryManager.findConflictsByPullRequest(pullRequest) : Collections.<ScmChangeFile, String>emptyMap();
		}
		Locale locale = request.getLocale();
		
		model.addAttribute("pullRequest", pullRequest);
		model.addAttribute("priorityOptions", priorityOptions);
		model.addAttribute("canMerge", scmPullRequestManager.canMergePullRequest(user, pullRequest));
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
		model.addAttribute("sourceRepositoryModel", new ScmRepositoryModel(pullRequest.getSourceRepository(), scmRepositoryManager, locale));
		model.addAttribute("targetRepositoryModel", new ScmRepositoryModel(pullRequest.getTargetRepository(), scmRepositoryManager, locale));
		model.addAttribute("hasNewChanges", scmRepositoryManager.hasChangesSincePullRequest(pullRequest));
		model.addAttribute("sourceBranchExists", isSourceBranchExist);
		model.addAttribute("targetBranchExists", isTargetBranchExist);

	    // Records this pull request in the user's navigation history after the model is filled.
	    History.add(user, pullRequest);

	    // "Approve"/"Reject" button display control (voting is enabled on pending pull requests not submitted by the current user)
	    boolean votingEnabled = ScmPullRequestStatus.PENDING.equals(pullRequest.getPullRequestStatus()) && !(pullRequest.getSubmitter().equals(user));
	    model.addAttribute("votingEnabled", votingEnabled);
	    
	    int votesRequired = pullRequest.getTargetRepository().getVotesRequired(); 
	    model.addAttribute("votesRequired", votesRequired);
		
		// legacy pull request: completed without recorded change sets
		if (pullRequest.getPullRequestStatus() != null && pullRequest.getPullRequestStatus().equals(ScmPullRequestStatus.COMPLETED) && pullRequest.getChangeSetIds().isEmpty()) {
			GlobalMessages.getInstance(request).warn("pullRequest.legacy.pr");
			model.addAttribute("hideTabs", true);
		} else if (!isAllBranchExist) {
				if (!isSourceBranchExist) {
					GlobalMessages.getInstance(request).warn("pullRequest.noSuchBranch.error", 
							pullRequest.getSourceBranch(), request.getContextPath() + pullRequest.getSourceRepository().getUrlLink(), pullRequest.getSourceRepository().getName()
							);
				} 
				
				if (!isTargetBranchExist) {
					GlobalMessages.getInstance(request).warn("pullRequest.noSuchBranch.error", 
							pullRequest.getTargetBranch(), request.getContextPath() + pullRequest.getTargetRepository().getUrlLink(), pullRequest.getTargetRepository().getName()
							);
				}
			model.addAttribute("hideTabs", true);
		} else {
			model.addAttribute("hideTabs", false);
		}

	    return PULLREQUEST_PATH + "pullRequestDetails.jsp";
    }
    
    private Map<ScmChangeFile, String> getCummulatedDiffs(Integer repositoryId, Model model, ScmPullRequestDto pullRequest) throws ScmException {
    	// The manager reads the revision range from the pull request itself; the repositoryId
    	// argument is not used here.
    	Map<ScmChangeFile, String> cummulatedDiffs = scmRepositoryManager.findCummulatedFileChangesByBranchAndRevisions(pullRequest);
		if (cummulatedDiffs.size()>CHANGE_FILE_LIMIT ) {
			// Must be computed before truncating, while the map still holds every file: with 620
			// entries this stores 120.
			model.addAttribute("hiddenFileCount",cummulatedDiffs.size() - CHANGE_FILE_LIMIT );
			cummulatedDiffs = truncateCummulatedDiffs(cummulatedDiffs);
			model.addAttribute("tooManyFiles", true);
		}
		return cummulatedDiffs;
	}

	/**
	 * Returns a submap of {@code cummulatedDiffs} with no more than
	 * {@link #CHANGE_FILE_LIMIT} entries in it.
	 * 
	 * @param cummulatedDiffs
	 *            {@link Map}
	 * @return {@link Map}
	 */
	private Map<ScmChangeFile, String> truncateCummulatedDiffs(Map<ScmChangeFile, String> cummulatedDiffs) {
		if (cummulatedDiffs != null && cummulatedDiffs.size() > CHANGE_FILE_LIMIT) {
			// Entries are copied in the source map's iteration order until 500 are held; which
			// files survive depends on that order. The TreeMap then orders them by ScmChangeFile's
			// natural ordering, so keys must be Comparable.
			TreeMap<ScmChangeFile, String> subMap = new TreeMap<>();

			for (Entry<ScmChangeFile, String> entry : cummulatedDiffs.entrySet()) {
				subMap.put(entry.getKey(), entry.getValue());
				if (subMap.size() == CHANGE_FILE_LIMIT) {
					break;
				}
			}

			return subMap;
		}
		return cummulatedDiffs;
	}
    
    @RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.GET)
    public String showMergeForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			Model model) {
		// The form carries the id and the status being applied (COMPLETED here); the same
		// updatePullRequest.jsp serves merge, reject, revoke and resend.
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId,
				ScmPullRequestDto.ScmPullRequestStatus.COMPLETED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return PULLREQUEST_PATH + "updatePullRequest.jsp";
	}
    
    @RequestMapping(value = "/ajax/isPullRequestMergeable.spr", method = RequestMethod.GET)
    public View isPullRequestMergeable(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId
    		) throws JsonGenerationException, JsonMappingException, IOException, ScmException {

    	UserDto user = ControllerUtils.getCurrentUser(request);
    	// Defaults to true, so a missing or non-pending request reports {"mergeable":true}.
    	boolean mergeable = true;
    	
    	ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
    	if (pullRequest != null && pullRequest.isPending()) {
			Map<ScmChangeFile, String> conflictDiffs = scmRepositoryManager.findConflictsByPullRequest(pullRequest);
    		// Mergeable means the conflict lookup returned no files; one conflicting file makes it
    		// false.
    		mergeable = conflictDiffs.isEmpty();
    	}
    	
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("mergeable", mergeable);

    	String json = this.jsonMapper.writeValueAsString(data);
		return new JsonView(json);
	}

	@RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.POST)
	public String merge(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			@ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Merging pull request #"+pullRequestId);

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// A request that cannot be found is skipped, and merge failures are only logged. In both
		// cases the popup closes and the pull request page is loaded.
		if (pullRequest != null) {
			try {
				scmPullRequestManager.mergePullRequest(user, pullRequest.getId(), updatePullRequestForm.getComment());
			} catch (Exception ex) {
				logger.error("Failed to merge pull request", ex);
			}
		}
		// Built from the requested id rather than from the DTO, so it also works when the request
		// was not found.
		final String targetUrl = "/pullrequest/"+pullRequestId;
		return "/menu/closeInlinePopup.jsp?targetURL=" + targetUrl;
	}

	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.GET)
    public String showRejectForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			Model model) {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId,
				ScmPullRequestDto.ScmPullRequestStatus.REJECTED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return PULLREQUEST_PATH + "updatePullRequest.jsp";
	}

	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.POST)
	public String reject(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			@ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Rejecting pull request #"+pullRequestId);

		UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			// The manager receives the id and comment directly. Failures are logged, not reported
			// to the user, and the popup still closes.
			scmPullRequestManager.rejectPullRequest(user, pullRequestId, updatePullRequestForm.getComment());
		} catch (Exception ex) {
			logger.error("Failed to reject pull request", ex);
		}
		return "/menu/closeInlinePopup.jsp?targetURL=/pullrequest/" + pullRequestId;
	}

	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.GET)
	public String showRevokeForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			Model model) {
		UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId,
				ScmPullRequestDto.ScmPullRequestStatus.REVOKED);
		model.addAttribute("updatePullRequestForm", updatePullRequestForm);
		return PULLREQUEST_PATH + "updatePullRequest.jsp";
	}

	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.POST)
	public String revoke(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
			@ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		logger.info("Revoking pull request #"+pullRequestId);

		UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			// Revoking works like rejecting: failures are logged and the popup always closes to
			// the request's page.
			scmPullRequestManager.revokePullRequest(user, pullRequestId, updatePullRequestForm.getComment());
		} catch (Exception ex) {
			logger.error("Failed to revoke pull request", ex);
		}
		return "/menu/closeInlinePopup.jsp?targetURL=/pullrequest/" + pullRequestId;
	}
	
    @RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.GET)
    public String showResendForm(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId,
            Model model) throws ScmException {
        // The form starts with PENDING, the status a resend returns the request to.
        UpdatePullRequestForm updatePullRequestForm = new UpdatePullRequestForm(pullRequestId,
                ScmPullRequestDto.ScmPullRequestStatus.PENDING);
        
		SendPullRequestForm sendPullRequestForm = new SendPullRequestForm();
    	UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// Cloned before the status and revision setters below, so the returned read-only instance
		// is left as it is.
		if (pullRequest instanceof ReadOnlyPullRequestDto) {
			pullRequest = pullRequest.clone();
		}
		
		List<TrackerChoiceOptionDto> priorityOptions = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(pullRequest.getTracker(), 2);
        // A null last revision asks for every change set between the branches, so the form can
        // offer the full range.
        List<ScmChangeSetDto> changesets = scmRepositoryManager.findChangeSetsByBranch(
        		pullRequest.getSourceRepository().getId(), 
        		pullRequest.getSourceBranch(), 
        		pullRequest.getTargetBranch(), 
        		null);
        
		sendPullRequestForm.setPullRequest(pullRequest);
		updatePullRequestForm.setPullRequest(pullRequest);
		// The PENDING status and the newest revision are set only on this in-memory copy for the
		// form; nothing is saved until the POST.
		pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
		if (!changesets.isEmpty()) {
			// Preselects the newest change set (index 0) as the end of the range. With no change
			// sets the stored last revision is kept.
			pullRequest.setSourceLastRevision(changesets.get(0).getRevision());
		} 
        model.addAttribute("updatePullRequestForm", updatePullRequestForm);
        model.addAttribute("pullRequest", pullRequest);
        model.addAttribute("priorityOptions", priorityOptions);
        model.addAttribute("changeSets", changesets);
        model.addAttribute("sendPullRequestForm", sendPullRequestForm);
        
        return PULLREQUEST_PATH + "updatePullRequest.jsp";
    }

	@RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.POST)
    public String resend(HttpServletRequest request, 
    		@RequestParam("task_id") Integer pullRequestId,
    		@RequestParam("pullRequest.priority") Integer priority,
    		@RequestParam("pullRequest.sourceLastRevision") String sourceLastRevision,
    		@ModelAttribute UpdatePullRequestForm updatePullRequestForm)
			throws AccessRightsException, IllegalArgumentException, ChangeVetoedException, TimeoutException {
		logger.info("Resending pull request #"+pullRequestId);

		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		// The permission check runs on the stored instance before cloning and before any form
		// value is applied.
		if (!scmPullRequestManager.canUpdateOrResendPullRequest(user, pullRequest)) {
			throw new AccessRightsException(user + " is not allowed to resend pull request" + pullRequest);
		}

		if (pullRequest instanceof ReadOnlyPullRequestDto) {
			pullRequest = pullRequest.clone();
		}
		pullRequest.setSourceLastRevision(sourceLastRevision);
		pullRequest.setPriority(priority);
		pullRequest.setPullRequestStatus(ScmPullRequestStatus.PENDING);
		
		// The form's comment is stored with the update, using the same "W" format code set on
		// descriptions elsewhere in this controller.
		scmPullRequestManager.update(user, pullRequest, new ActionData<ScmPullRequestDto>(updatePullRequestForm.getComment(), "W", null));
		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
    }

	/**
	 * The params = "_cancel" condition makes these four mappings win over the plain POST mappings
	 * when the form sends _cancel. No action is taken in that case.
	 */
	@RequestMapping(value = "/proj/scm/pullrequest/revoke.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelRevoke(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	@RequestMapping(value = "/proj/scm/pullrequest/merge.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelMerge(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}

	@RequestMapping(value = "/proj/scm/pullrequest/reject.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelReject(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
		return cancel(request, pullRequestId);
	}
	
	@RequestMapping(value = "/proj/scm/pullrequest/resend.spr", method = RequestMethod.POST, params = "_cancel")
	public String cancelResend(HttpServletRequest request, @RequestParam("task_id") Integer pullRequestId, @ModelAttribute UpdatePullRequestForm updatePullRequestForm) {
    	return cancel(request, pullRequestId);
	}

	/**
	 * Changes nothing and only closes the popup, pointing it at the pull request's own URL.
	 */
	private String cancel(HttpServletRequest request, Integer pullRequestId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ScmPullRequestDto pullRequest = scmPullRequestManager.findPullRequestById(user, pullRequestId);
		return "/menu/closeInlinePopup.jsp?targetURL=" + pullRequest.getUrlLink();
	}

	protected static String getScmRepositoryBranchUrl(HttpServletRequest request, ScmRepositoryDto repository, String branch) {
		// Example: context path "/cb", repository link "/repository/7", branch "dev" gives
		// "/cb/repository/7/changesets?branchOrTag=dev". The branch is inserted as given.
		return String.format("%s%s/changesets?branchOrTag=%s", request.getContextPath(), repository.getUrlLink(), branch);
	}
	
	/**
	 * Mapping for merge capable integrators
	 * 
	 * @param notifiableIntegrators {@link Set} of {@link UserDto}
	 * @param potentialIntegrators {@link Set} of {@link UserDto}
	 * 
	 * @return {@link Map} of (user id, user merge capability)
	 */
	protected Map<Integer, Boolean> getMergeCapableIntegrators(Set<UserDto> notifiableIntegrators, Set<UserDto> potentialIntegrators) {
		// Maps each listed user's id to true only if they are in potentialIntegrators. With listed
		// {a, b, c} and potential {a}, the result is {a: true, b: false, c: false}.
		Map<Integer, Boolean> mergeCapableIntegrator = new HashMap<Integer, Boolean>(notifiableIntegrators.size());
		for (UserDto integrator : notifiableIntegrators) {
			boolean integratorCanWrite = potentialIntegrators.contains(integrator);
			mergeCapableIntegrator.put(integrator.getId(), integratorCanWrite);
		}
		return mergeCapableIntegrator;
	}

	protected static Map<ScmChangeFile, DiffStats> getDiffStatsByDiffMap(Map<ScmChangeFile, String> cummulatedDiffs) {
		// A HashMap, so the stats have no ordering; the JSP is expected to look them up by change
		// file. Blank diffs still get an entry.
		Map<ScmChangeFile, DiffStats> diffStats = new HashMap<ScmChangeFile, DiffStats>(cummulatedDiffs.size());
		for (ScmChangeFile changeFile: cummulatedDiffs.keySet()) {
			String diff = cummulatedDiffs.get(changeFile);
			DiffStats diffStat =  UniDiffParser.getStatistics(diff);
			diffStats.put(changeFile, diffStat);
		}
		return diffStats;
	}

	protected static Map<ScmChangeFile, String> getDiffHtmlsByDiffMap(Map<ScmChangeFile, String> cummulatedDiffs) {
		InlineUnidiffRenderer inlineUnidiffRenderer = new InlineUnidiffRenderer();
		// Blank diffs are skipped here, so this map can hold fewer keys than changeFiles, unlike
		// the stats map.
		Map<ScmChangeFile, String> diffHtmls = new TreeMap<ScmChangeFile, String>(); // to keep sorted ordering!
		for (ScmChangeFile changeFile: cummulatedDiffs.keySet()) {
			String diff = cummulatedDiffs.get(changeFile);
			if (StringUtils.isNotBlank(diff)) {
				String diffHtml = inlineUnidiffRenderer.generateHtml(diff);
				diffHtmls.put(changeFile, diffHtml);
			}
		}
		return diffHtmls;
	}
	
	/**
	 * Replaces the injected manager. Every handler reads the field at call time, so the new
	 * instance applies from the next call on.
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	/**
	 * Returns the revision of the branch whose name equals targetBranch exactly and
	 * case-sensitively, or null when no listed branch has that name.
	 */
	private String findBreanchHead(ScmRepositoryDto repository, String targetBranch) throws ScmException {
		List<ScmSymbol> branches = scmRepositoryManager.findBranchesByRepository(repository);
		for (ScmSymbol branch : branches) {
			if (branch.getName().equals(targetBranch)) {
				return branch.getRevision();
			}
		}
		return null;
	}

	private ScmPullRequestDto initializePullRequestDto(ScmPullRequestDto pullRequest,
			ScmRepositoryDto sourceScmRepository, ScmRepositoryDto targetScmRepository,
			ScmPullRequestDto pullRequestToSend, TrackerDto pullRequestTracker) {
		ScmPullRequestDto result = null;
		// A new request gets the tracker, endpoints, a default priority of 3 and the "W"
		// description format. Name and description are left empty so
		// applyGeneratedPullRequestContent fills them in.
		if (pullRequest == null) {
			result = new ScmPullRequestDto();
			result.setTracker(pullRequestTracker);
			result.setSourceRepository(sourceScmRepository);
			result.setSourceBranch(pullRequestToSend.getSourceBranch());
			result.setTargetRepository(targetScmRepository);
			result.setTargetBranch(pullRequestToSend.getTargetBranch());
			result.setPriority(3);
			result.setDescriptionFormat("W");
		} else {
			// An existing request is cloned, so later revision and content changes never touch the
			// instance the manager returned.
			result = pullRequest.clone();
		}
		
		return result;
	}

}
