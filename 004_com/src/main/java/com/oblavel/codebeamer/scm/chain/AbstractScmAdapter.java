/*
 * Handles SCM hook callbacks in two phases. Pre-update checks the incoming changesets against the
 * user's license, the repository's push permission and the tracker task ID rule, then answers the
 * hook with "success" or "error ..." text. Post-update stores the push and its changesets, drops
 * revisions already stored or repeated across branches, fires a commit event for each newly stored
 * changeset, and finally marks merged open pull requests as completed. All instances share static
 * singleton DAOs and managers. Subclasses chosen by createAdapter supply isDistributed and may
 * override the empty hook methods that both handlers call.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.ScmPushDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmPushDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract SCM adapter
 */
public abstract class AbstractScmAdapter {

	static private final Logger log = Logger.getLogger(AbstractScmAdapter.class);

	// TODO fix dependencies to not to use these statically
	private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();
	/**
	 * These singletons are fetched once when the class loads and are shared by every adapter
	 * instance and thread; the storing and pull request logic reaches two of them through the
	 * static getters at the end of the class.
	 */
	private static final ScmPushDao scmPushDao = ScmPushDaoImpl.getInstance();
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();

	/**
	 * Used both here and by subclasses to fire ScmRepositoryManager.ModificationCommitted events,
	 * once per changeset before commit and again after storing.
	 */
	protected static final EventMulticaster eventMulticaster = EventMulticaster.getInstance();

	protected static final ScmPullRequestManager scmPullRequestManager = ScmPullRequestManager.getInstance();

	/**
	 * common pre-update event handler
	 * @param modificationInfo the changeset info to be processed
	 * @param servletContext the servlet context
	 * @param request the servlet request
	 * @return "success", or "error" followed by the failure message if any
	 */
	public String handlePreUpdate(final ChangeSetInfo modificationInfo, final ServletContext servletContext, final HttpServletRequest request) {
		try {
			// The subclass hook runs first and its returned list is ignored; only an exception
			// from it matters, which lands in the catch and yields a plain "error".
			onPreUpdate(request, modificationInfo);
			final List<ScmChangeSetDto> changesets = modificationInfo.getChangesets();
			String authorizationMessage = null;
			// Only the first changeset is authorized: distributed systems check the push's
			// repository and submitter, others the changeset's own. An empty or null changeset
			// list throws here and is reported as "error" by the catch.
			if (isDistributed()) {
				final ScmPushDto push = changesets.get(0).getPush();
				authorizationMessage = authorize(push.getRepository(), push.getSubmitter());
			} else {
				ScmChangeSetDto changeset = changesets.get(0);
				authorizationMessage = authorize(changeset.getRepository(), changeset.getSubmitter());
			}
			// The task ID check runs only when authorization returned null, so the first failure
			// wins.
			if (authorizationMessage == null) {
				authorizationMessage = checkCodebeamerTaskId(changesets);
			}
			// isBlank treats null and whitespace as a pass; otherwise the caller gets the message
			// after "error ", e.g. "error You entered invalid or closed CodeBeamer issue ID(s) in
			// the commit message.".
			if (!StringUtils.isBlank(authorizationMessage)) {
				onPreEventFailure(modificationInfo, authorizationMessage);
				return "error " + authorizationMessage;
			} else {
				// Fires the event with a first argument of true for each changeset, while
				// notifyAboutCommit fires the same event type with false after the changeset is
				// stored.
				for (ScmChangeSetDto changeset : changesets) {
					eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted,
										  new BaseEvent<ScmChangeSetDto>(true, changeset, changeset.getSubmitter(), null));
				}
				onPreEventSuccess(modificationInfo);
				return "success";
			}
		} catch (Exception ex) {
			// The exception message reaches the failure hook, but the hook caller only receives
			// "error" without it.
			onPreEventFailure(modificationInfo, ex.getMessage());
			log.error("Error in pre-update handler", ex);
			return "error";
		}
	}

	/**
	 * common post-update event handler
	 * @param modificationInfo the changeset info to be processed
	 * @param repository the SCM Repository
	 * @param servletContext the servlet context
	 * @param request the servlet request
	 */
	public void handlePostUpdate(final ChangeSetInfo modificationInfo, final ScmRepositoryDto repository,
			ServletContext servletContext, HttpServletRequest request) {
		// The order matters: the push is created before its changesets, lost commits are restored
		// before deduplication, and already-stored revisions are removed before same-push
		// duplicates are merged, so each revision is created at most once from this push.
		try {
			onPostUpdate(request, modificationInfo);
			List<ScmChangeSetDto> changesets = modificationInfo.getChangesets();
			// A null changeset list skips storing and notification entirely and only reports
			// success with two empty lists.
			if (changesets != null) {
				List<ScmChangeSetDto> notStored = new ArrayList<ScmChangeSetDto>();
				Integer repoId = repository.getId();
				List<String> diffParts = new ArrayList<String>();
				Map<String, String> changesetsToDiffMap = modificationInfo.getChangesetsToDiffMap();
				Map<String, Integer> changesetToDiffIndex = new HashMap<String, Integer>();
				boolean hasDiffsMap = changesetsToDiffMap != null && !changesetsToDiffMap.isEmpty();

				ScmPushDto push = null;
				// The push comes from the first changeset only and is persisted before any
				// changeset, so stored changesets can refer to it.
				if (changesets.size() > 0) {
					push = changesets.get(0).getPush();
					if (push != null) {
						scmPushDao.create(push);
					}
				}

				restoreLostCommits(changesets, repoId);
				final List<ScmChangeSetDto> duplicates = new ArrayList<ScmChangeSetDto>();
				// Revisions already stored in this repository are dropped here and collected into
				// duplicates, after their new branch tags have been merged into the stored
				// records.
				List<ScmChangeSetDto> changesetsToStore = processChangesetsFromAnOtherBranch(changesets, push, repoId, duplicates);
				changesetsToStore = mergeDuplicateChangeSets(changesetsToStore, push, repoId, duplicates);

				// Merge commits stay in the list to store and are also reported as duplicates to
				// notifyAboutPush.
				addMergeCommitsToDuplicates(changesetsToStore, duplicates);

				for (int i = 0; i < changesetsToStore.size(); i++) {
					ScmChangeSetDto cs = changesetsToStore.get(i);
					// A changeset without its own submitter falls back to the push's submitter,
					// and a null repoId falls back to the changeset's repository.
					final UserDto user = cs.getSubmitter() == null && push != null ? push.getSubmitter() : cs.getSubmitter();
					Integer rid = repoId != null ? repoId : cs.getRepository().getId();
					// A non-null result replaces the changeset description before it is stored.
					final String message = ScmUtils.setTrackerItemsForChangeSet(cs);
					if (message != null) {
						cs.setDescription(message);
					}
					// storeChangeSet may persist the changeset and still return false; such
					// changesets get no commit event and are passed on as notStored.
					boolean sendNotification = storeChangeSet(cs, rid, user);

					String diff = null;
					// Distributed systems look the diff up by revision; others take the first
					// value of the map for every changeset. A null diff is still appended so
					// indexes stay aligned, e.g. the third stored changeset maps its revision to
					// index 2.
					if (hasDiffsMap) {
						if (isDistributed()) {
							diff = changesetsToDiffMap.get(cs.getRevision());
						} else if (!changesetsToDiffMap.isEmpty()) {
							diff = changesetsToDiffMap.values().iterator().next();
						}

						diffParts.add(diff);
						changesetToDiffIndex.put(cs.getRevision(), diffParts.size() - 1);
					}

					if (sendNotification) {
						notifyAboutCommit(cs, diff, servletContext, request);
					} else {
						notStored.add(cs);
					}
				}
				// Without a pushed push record a transient one is built from the hook's user name
				// and the repository; it is not persisted. If the hook also has no user, push
				// stays null and checkPullRequests does nothing.
				if (push == null && modificationInfo.getUser() != null) {
					push = new ScmPushDto();
					push.setSubmitter(Acl.findUser(modificationInfo.getUser()));
					push.setRepository(repository);
				}
				// notifyAboutPush receives the original pushed list, while the success hook below
				// receives only the deduplicated list that was stored.
				notifyAboutPush(push, changesets, diffParts, servletContext, notStored, duplicates,
						modificationInfo.getDeletedBranches(), modificationInfo.getNewBranches(),
						changesetToDiffIndex, request);
				onPostEventSuccess(modificationInfo, changesetsToStore, diffParts);
				checkPullRequests(push, changesets);
			} else {
				onPostEventSuccess(modificationInfo, Collections.<ScmChangeSetDto> emptyList(), Collections
						.<String> emptyList());
			}
		} catch (Exception ex) {
			// Failures only reach the hook and the log; whatever was already stored before the
			// exception stays stored.
			onPostEventFailure(modificationInfo, ex.getMessage());
			log.error("Error in post-update handler", ex);
		}
	}

	/**
	 * Adds every changeset with more than one parent to duplicates without removing it from the
	 * list to store.
	 */
	private void addMergeCommitsToDuplicates(List<ScmChangeSetDto> changesetsToStore, List<ScmChangeSetDto> duplicates) {
		for (ScmChangeSetDto cs : changesetsToStore) {
			final List<String> parents = cs.getParents();
			if (parents != null && parents.size() > 1) {
				duplicates.add(cs);
			}
		}
	}

	/**
	 * Stores the commits between the last stored commit of each pushed branch and the first pushed changeset
	 * that are neither in the pushed changesets nor already stored.
	 */
	private void restoreLostCommits(List<ScmChangeSetDto> changesets, Integer repoId) {
		// Keeps the first changeset seen for each tag, which serves as the branch name in the
		// lookup below.
		Map<String, ScmChangeSetDto> firstCommitsByBranches = new HashMap<String, ScmChangeSetDto>();
		for (ScmChangeSetDto cs : changesets) {
			String branch = cs.getTag();
			if (!firstCommitsByBranches.containsKey(branch)) {
				firstCommitsByBranches.put(branch, cs);
			}
		}
		for (String branch : firstCommitsByBranches.keySet()) {
			// Offset 0 and limit 1 fetch at most one stored changeset on the branch; a branch with
			// nothing stored yet is skipped.
			List<ScmChangeSetDto> r = scmChangeSetDao.findByQuery(null, repoId, null, null, null, null, 0, 1, branch);
			if (r != null && !r.isEmpty()) {
				try {
					ScmChangeSetDto lastCommitOnBranch = r.get(0);
					ScmRepositoryDto repository = scmRepositoryManager.findById(repoId);
					ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(repository);
					// Lists the object IDs between the first pushed revision and the last stored
					// one on the branch; a null result skips the branch.
					List<String> revs = ctrl.getProvider().getObjectIdsInRange(ctrl.getScmRepository(repository, true), null, changesets.get(0).getRevision(), lastCommitOnBranch.getRevision(), branch, false, false, false);
					if (revs == null) {
						continue;
					}
					// grabNames of the pushed changesets serves as their revision set, so only
					// revisions outside this push remain.
					revs.removeAll(PersistenceUtils.grabNames(changesets));
					if (!revs.isEmpty()) {
						List<ScmChangeSetDto> found = scmChangeSetDao.findByRevisions(null, repoId, revs);
						// Only when some revisions in range are not stored yet: the stored ones
						// are removed and the change log between the first and last remaining
						// revision is converted and created in one call.
						if (found.size() != revs.size()) {
							Set<String> foundRevs = PersistenceUtils.grabNames(found);
							revs.removeAll(foundRevs);
							List<ScmChangeSet> changeLog = ctrl.getProvider().getChangeLogBetweenRevisions(ctrl.getScmRepository(repository, true), revs.get(0), revs.get(revs.size()-1), branch, null, true, false);
							scmChangeSetDao.create(ctrl.convertToDtos(changeLog, repository));
						}
					}
				} catch (Exception e) {
					// A failure is only logged, so one branch cannot stop the other branches or
					// the post-update handler.
					log.warn(e);
				}
			}
		}
	}

	/**
	 * Collapses entries with the same revision to the first one seen, appending each later entry's
	 * trimmed, non-empty tag to it, e.g. revision X on "master" then on "dev" keeps one entry
	 * tagged "master,dev". Later entries go to duplicates. The result comes from HashMap values,
	 * so input order is not kept; null input returns null.
	 */
	private List<ScmChangeSetDto> mergeDuplicateChangeSets(List<ScmChangeSetDto> changeSets, final ScmPushDto push, final Integer repoId, final List<ScmChangeSetDto> duplicates) {
		if (changeSets == null) {
			return null;
		}
		Map<String, ScmChangeSetDto> revisionToCs = new HashMap<String, ScmChangeSetDto>();
		for (ScmChangeSetDto changeSet : changeSets) {
			String revision = changeSet.getRevision();
			String tag = StringUtils.trimToNull(changeSet.getTag());
			ScmChangeSetDto dto = revisionToCs.get(revision);
			if (dto == null) {
				revisionToCs.put(revision, changeSet);
			} else if (tag != null) {
				String allTags = StringUtils.trimToNull(dto.getTag());
				if (allTags == null) {
					dto.setTag(tag);
				} else {
					dto.setTag(allTags + "," + tag);
				}
			}
			if (dto != null) {
				duplicates.add(changeSet);
			}
		}
		return new ArrayList<ScmChangeSetDto>(revisionToCs.values());
	}

	private List<ScmChangeSetDto> processChangesetsFromAnOtherBranch(List<ScmChangeSetDto> changesets, ScmPushDto push, Integer repositoryId, final List<ScmChangeSetDto> duplicates) {
		final List<String> duplicateRevisions = new ArrayList<String>();
		final SortedSet<String> revs = PersistenceUtils.grabNames(changesets);
		// Loads the stored changesets of this repository that have any of the pushed revisions,
		// indexed by revision below.
		final List<ScmChangeSetDto> ip = getScmchangesetdao().findByRevisions(null, repositoryId, revs);
		final Map<String, ScmChangeSetDto> revisionsToDtos = new HashMap<String, ScmChangeSetDto>();
		for (ScmChangeSetDto dto : ip) {
			revisionsToDtos.put(dto.getRevision(), dto);
		}
		for (ScmChangeSetDto cs : changesets) {
			UserDto user = cs.getSubmitter() == null && push != null ? push.getSubmitter() : cs.getSubmitter();
			ScmChangeSetDto orig = revisionsToDtos.get(cs.getRevision());
			// A pushed revision that is already stored gets its new tags merged into the stored
			// record and is left out of the result; the result keeps the input order of the rest.
			if (orig != null) {
				updateChangeSetTags(cs, orig);
				duplicates.add(cs);
				duplicateRevisions.add(cs.getRevision());
			}
		}
		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>();
		for (ScmChangeSetDto cs : changesets) {
			if (!duplicateRevisions.contains(cs.getRevision())) {
				result.add(cs);
			}
		}
		return result;
	}

	/**
	 * Appends to the original's tags each new tag it lacks and writes the original only if
	 * something was added, e.g. stored [master] plus pushed [master, dev] updates the record to
	 * "master,dev".
	 */
	private void updateChangeSetTags(ScmChangeSetDto cs, ScmChangeSetDto original) {
		List<String> tags = new ArrayList<String>(Arrays.asList(original.getTags()));
		String[] newTags = cs.getTags();
		boolean addedNew = false;
		for (String tag : newTags) {
			if (!tags.contains(tag)) {
				tags.add(tag);
				addedNew = true;
			}
		}
		if (addedNew) {
			original.setTag(StringUtils.join(tags, ","));
			getScmchangesetdao().update(original);
		}
	}

	/**
	 * Returns whether a commit event should be sent: true when the repository is not found, has no
	 * parent, or the parent does not hold this revision. For fork 7 with parent 3, a revision
	 * already in 3 whose mergedFrom text contains "7" only merges tags into 3's record; one
	 * without it is created in 7, but both return false.
	 */
	private boolean storeChangeSet(ScmChangeSetDto cs, Integer repositoryId, final UserDto user) {
		if (cs == null) {
			return false;
		}
		boolean stored = false;
		ScmChangeSetDto orig = null;
		if (cs != null) {
			final ScmRepositoryDto r = getScmrepositorymanager().findById(repositoryId);
			if (r != null) {
				if (r.getParentId() != null) {
					orig = getScmchangesetdao().findByRevision(user, r.getParentId(), cs.getRevision());
					if (orig == null) {
						stored = true;
					}
				} else {
					stored = true;
				}
			} else {
				stored = true;
			}
		}
		if (orig != null && StringUtils.trimToEmpty(orig.getMergedFrom()).contains(repositoryId.toString())) {
			updateChangeSetTags(cs, orig);
		} else {
			getScmchangesetdao().create(cs);
		}
		return stored;
	}

	private void checkPullRequests(final ScmPushDto push, final List<ScmChangeSetDto> changesets) {
		if (push != null) {
			// Looks up the pull requests of the push's repository that are awaiting, pending or
			// incoming, as seen by the push submitter.
			final Set<ScmPullRequestManager.ScmPullRequestFilter> filters = EnumSet.of(ScmPullRequestManager.ScmPullRequestFilter.AWAITING_FOR, ScmPullRequestManager.ScmPullRequestFilter.PENDING, ScmPullRequestManager.ScmPullRequestFilter.INCOMING);
			final List<ScmPullRequestDto> requests = scmPullRequestManager.findPullRequestsByRepository(push.getSubmitter(), Collections.singletonList(push.getRepository()), filters);
			if (requests != null) {
				for (ScmPullRequestDto request : requests) {
					try {
						// A merged request is set to COMPLETED, the controller records the merge
						// of its source revision range into the target branch, and the pushed
						// changesets are linked to the source repository.
						if (getScmrepositorymanager().isPullRequestMerged(request)) {
							request.setPullRequestStatus(ScmPullRequestDto.ScmPullRequestStatus.COMPLETED);
							scmPullRequestManager.update(push.getSubmitter(), request, null);
							ScmRepositoryController ctrl = getScmrepositorymanager().getController(
									request.getSourceRepository());
							ctrl.setMerged(request.getSourceRepository(), request.getSourceBranch(),
									request.getTargetRepository(), request.getTargetBranch(),
									request.getSourceFirstRevision(), request.getSourceLastRevision());
							//TODO: a slightly better algo might be possible if all source and target revision info accumulated and sends in one call
							//TODO: don't mark children changesets as merged to
							setChangesetsMerged(changesets, request.getSourceRepository());
						}
					} catch (Exception e) {
						// Each request is handled on its own; a failure is logged and the
						// remaining requests are still checked.
						log.warn("Exception when finding out if <" + request + "> was merged", e);
					}
				}
			}
		}
	}

	/**
	 * For each pushed changeset whose revision also exists in the source repository, adds the
	 * source repository id to its mergedFrom list and saves it; storeChangeSet later checks that
	 * list.
	 */
	private void setChangesetsMerged(final List<ScmChangeSetDto> changesets, final ScmRepositoryDto sourceRepository) {
		if (changesets == null || sourceRepository == null) {
			return;
		}
		final String rid = sourceRepository.getId().toString();
		final SortedSet<String> revs = PersistenceUtils.grabNames(changesets);
		final List<ScmChangeSetDto> ip = getScmchangesetdao().findByRevisions(null, sourceRepository.getId(), revs);
		final Map<String, ScmChangeSetDto> revisionsToDtos = new HashMap<String, ScmChangeSetDto>();
		for (ScmChangeSetDto dto : ip) {
			revisionsToDtos.put(dto.getRevision(), dto);
		}
		for (ScmChangeSetDto dto : changesets) {
			if (revisionsToDtos.get(dto.getRevision()) != null) {
				dto.addToMergedFromList(rid);
				getScmchangesetdao().update(dto);
			}
		}
	}

	/**
	 * Called on pre-update before prehook response returned.
	 * @param request the request associated with the event.
	 * @param modificationInfo the one which contains all the relevant informations.
	 * @return the versioned file list as a list of collection of {@link ScmChangeFileDto}.
	 * @throws Exception
	 */
	protected List<Set<ScmChangeFileDto>> onPreUpdate(HttpServletRequest request, ChangeSetInfo modificationInfo) throws Exception {
		// The base returns an empty list, and handlePreUpdate only reacts to exceptions thrown
		// here.
		return Collections.emptyList();
	}

	/**
	 * Called on post-update after all the informations acquired from the called parameter.
	 * @param request the request associated with the event.
	 * @param modificationInfo the one which contains all the relevant informations.
	 * @return the versioned file list as a list of collection of {@link ScmChangeFileDto}.
	 * @throws Exception
	 */
	protected List<Set<ScmChangeFileDto>> onPostUpdate(HttpServletRequest request, ChangeSetInfo modificationInfo) throws Exception {
		// As with onPreUpdate, handlePostUpdate ignores the result; a thrown exception aborts
		// post-update and reaches onPostEventFailure.
		return Collections.emptyList();
	}

	/** Return the informations about the commits as a list of ChangeSetInfos. */
	protected List<ChangeSetInfo> getCommitInfos() {
		return Collections.emptyList();
	}

	/**
	 * Called on pre-update on failure.
	 * @param modificationInfo the information passed by the hook request.
	 * @param failure the error message.
	 */
	protected void onPreEventFailure(ChangeSetInfo modificationInfo, String failure) {

	}

	/**
	 * Called on post-update on failure.
	 * @param modificationInfo the information passed by the hook request.
	 * @param failure the error message.
	 */
	protected void onPostEventFailure(ChangeSetInfo modificationInfo, String failure) {

	}

	/**
	 * Called on pre-update if everything was right.
	 * @param modificationInfo the information passed by the hook request.
	 */
	protected void onPreEventSuccess(ChangeSetInfo modificationInfo) {

	}

	/**
	 * Called on post-update if everything was right.
	 * @param modificationInfo the information passed by the hook request.
	 * @param changesets the changesets that were processed for storing.
	 * @param diffs the diffs collected for the changesets.
	 */
	protected void onPostEventSuccess(ChangeSetInfo modificationInfo, List<ScmChangeSetDto> changesets, List<String> diffs) {

	}

	/** Parses a commit date; the base implementation returns null. */
	protected Date getCommitDateFromString(String commitDate) {
		return null;
	}

	/**
	 * @return a detailed access denied message or null if the submitter can commit into the repository
	 */
	protected String authorize(final ScmRepositoryDto repository, final UserDto user) {
		// The license check comes first, so it applies even when the repository is unknown; a
		// repository without an id is then allowed. Without commit-needs-role, any licensed user
		// may commit. With it, the user needs a positive id and the scm_repository_push
		// permission.
		String message = null;
		final ProductLicense license = licenseCode.getProductLicense(user);
		if (!license.isEnabled("scm")) {
			// The message names the license type and the user, e.g. "<type> user '<user>' is not
			// allowed to commit source code changes".
			message = license.getType() + " user '" + user + "' is not allowed to commit source code changes";
			log.warn(message);
			return message;
		}
		if (repository == null || repository.getId() == null) {
			return null;
		}
		final boolean commitNeedsRole = repository.isCommitNeedsRole();
		log.info("Repository: " + repository.getId() + " needs-role: " + commitNeedsRole + " user: "
				+ (user == null ? null : user.getId()));
		if (commitNeedsRole) {
			if (user == null || user.getId() == null || user.getId() <= 0) {
				message = "User \"" + (user != null ? user.getName() : "null") + "\" is not known (or could not be authenticated) in this project, so it is not allowed "
				+ "to commit changes into this repository.";
				log.warn(message + " repository: " + repository);
				return message;
			}
			if (!getScmrepositorymanager().hasUserPermission(user, repository, new String[] {"scm_repository_push"})) {
				message = user + " is not allowed to commit/push changes into repository: " + repository.getId();
				log.warn(message + " repository: " + repository);
				return message;
			}
		}
		return message;
	}

	/**
	 * @return null if the check is passed otherwise the message explaining the rejection
	 */
	protected String checkCodebeamerTaskId(final ScmChangeSetDto changeset) {
		// The check applies only when the repository demands task IDs, the configured expression
		// is not blank and the changeset's tag is not a tag ref. parseTrackerItemIds returns false
		// both when no ID is found and when any ID is closed or unresolved, which gives the first
		// message.
		String message = null;
		boolean commitOnlyWithTaskId = changeset.getRepository().isCommitOnlyWithTaskId();
		final String taskExpr = Config.getScmTaskIdExpression();
		if (commitOnlyWithTaskId && StringUtils.isNotBlank(taskExpr)) {
			if (!isTag(changeset.getTag())) {
				final Set<TrackerItemDto> trackerItems = new TreeSet<TrackerItemDto>();
				if (!parseTrackerItemIds(trackerItems, changeset.getDescription())) {
					message = "You entered invalid or closed CodeBeamer issue ID(s) in the commit message.";
				} else if (trackerItems.isEmpty()) {
					message = "No CodeBeamer issue ID was found in the commit message.\nNote: issue IDs must match the regular expresssion: \"" + taskExpr + "\".";
				}
				if (message != null) {
					log.warn(message + " repository: " + changeset.getRepository());
				}
			}
		}
		return message;
	}

	/**
	 * Checks for the CodeBeamer task IDs in all changesets and returns only the first failure's message.
	 * @param changesets a list of changesets to check the CodeBeamer issue IDs for.
	 * @return the message regarding the check. Returns null in case of valid messages.
	 */
	protected String checkCodebeamerTaskId(final List<ScmChangeSetDto> changesets) {
		// Stops at the first failing changeset and returns its message; an empty list returns
		// null.
		String message = null;
		for (final ScmChangeSetDto changeset : changesets) {
			message = checkCodebeamerTaskId(changeset);
			if (message != null) {
				break;
			}
		}
		return message;
	}

	/**
	 * The base treats no ref as a tag, so the task ID rule covers every changeset unless a
	 * subclass overrides this.
	 */
	protected boolean isTag(final String ref) {
		return false;
	}

	/**
	 * All IDs are valid only when the number of resolved, non-closed items equals the number of
	 * extracted IDs. For IDs [10, 11] with 11 closed the count is 1/2, so it returns false. The
	 * resolved items are added to trackerItems even then.
	 */
	protected boolean parseTrackerItemIds(final Set<TrackerItemDto> trackerItems, final String message) {
		final List<Integer> trackerItemIds = new ArrayList<Integer>(2);
		ScmUtils.extractTaskIdsFromMessage(message, trackerItemIds);
		if (!trackerItemIds.isEmpty()) {
			int validTrackerItems = 0;
			final List<TrackerItemDto> resolved = trackerItemDao.findById(null, trackerItemIds);
			for (final TrackerItemDto trackerItem : resolved) {
				trackerItems.add(trackerItem);
				if (!trackerItem.isClosed()) {
					validTrackerItems++;
				}
			}
			final boolean allValid = validTrackerItems == trackerItemIds.size();
			log.info("Valid issues " + validTrackerItems + "/" + trackerItems.size() + " allValid: " + allValid);
			return allValid;
		}
		return false;
	}

	/**
	 * Character 0 is skipped unchecked; the text from index 1 up to the first double quote is
	 * returned. For a pattern made of a quote, my\ dir, a quote and more text, with convert true,
	 * the result is my dir. An empty or unclosed pattern yields "".
	 */
	public String parseDirName(final String pattern, final boolean convert) {
		String dir_nm = "";
		for (int i = 1, len = pattern.length(); i < len; ++i) {
			final char c = pattern.charAt(i);
			if (c == '"') {
				String s = pattern.substring(1, i);
				if (convert) {
					s = StringUtils.replace(s, "\\ ", " ");
				}
				dir_nm = s;
				break;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");
		}
		return dir_nm;
	}

	/**
	 * Strips a leading "packageName/" and resolves the rest under the projects directory's
	 * <id>/src. For package mod and dir mod/lib, it checks <projects>/<id>/src/lib and returns
	 * "lib" if that is a directory, else null.
	 */
	public String getRepositoryRelativeDirectory(final ScmRepositoryDto repository, String dirName, final String packageName) {
		File srcdir = new File(CBPaths.getInstance().getProjectsDir(), repository.getId() + "/src");
		if (StringUtils.isNotBlank(packageName) && StringUtils.isNotBlank(dirName) && dirName.startsWith(packageName + "/")) {
			dirName = dirName.substring(packageName.length() + 1);
		}
		File realDir = new File(srcdir, dirName);
		if (log.isDebugEnabled()) {
			log.debug("Repository relative directory: <" + dirName + "> absolute path: " + realDir.getAbsolutePath() + " exists: " + realDir.isDirectory());
		}
		return realDir.isDirectory() ? dirName : null;
	}

	/**
	 * Null gives null. valueOf throws IllegalArgumentException for a name that is not a
	 * ScmRepositoryType, and any type other than svn, hg and git gets a CvsAdapter.
	 */
	public static AbstractScmAdapter createAdapter(String t) {
		if (t == null) {
			return null;
		}
		ScmRepositoryType type = ScmRepositoryType.valueOf(t);
		switch (type) {
		case svn:
			return new SvnAdapter();
		case hg:
			return new HgAdapter();
		case git:
			return new GitAdapter();
		default:
			return new CvsAdapter();

		}
	}

	/**
	 * Decides whether pre-update authorizes against the push or the changeset, and whether
	 * post-update looks diffs up per revision.
	 */
	protected abstract boolean isDistributed();

	/**
	 * Checks the submodule structure of a repository and stores the repository tree.
	 * @param repositoryId the root repository id
	 * @throws ScmException
	 */
	public void handleSubmodules(final Integer repositoryId) throws ScmException {
	}

	/**
	 * The raw diff is attached only when present, and the request's remote address is passed when
	 * there is a request.
	 */
	protected void notifyAboutCommit(final ScmChangeSetDto changeset, final String diff, ServletContext servletContext, HttpServletRequest request) {
		final ScmListener.ScmChangeData data = new ScmListener.ScmChangeData(false);
		if (diff != null) {
			data.diffRaw = diff;
		}
		eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted, new BaseEvent<ScmChangeSetDto>(false, changeset, null, changeset.getSubmitter(), (request == null) ? null : request.getRemoteAddr(), data));
	}

	/**
	 * The base does nothing. Subclasses receive the full pushed list, the diffs by position with
	 * changesetToDiffIndex giving each revision's slot, the stored but unannounced changesets, the
	 * duplicates and the branch changes.
	 */
	protected void notifyAboutPush(final ScmPushDto push, final List<ScmChangeSetDto> changesets, final List<String> allDiffs, final ServletContext servletContext, final List<ScmChangeSetDto> notStored, final List<ScmChangeSetDto> duplicate, List<String> deletedBranches, List<String> newBranches, Map<String, Integer> changesetToDiffIndex, HttpServletRequest request) {
	}

	protected boolean clearCachesOnPreUpdate(List<ScmChangeSetDto> changesets) {
		return false;
	}

	protected void afterNewBranchCreated(ScmRepositoryDto repository, String branch) {

	}

	protected void afterBranchDeleted(ScmRepositoryDto repository, String branch) {

	}

	/**
	 * Static accessors for two of the shared singletons, also used internally by storing, tag
	 * merging and pull request handling.
	 */
	public static ScmRepositoryManager getScmrepositorymanager() {
		return scmRepositoryManager;
	}

	public static ScmChangeSetDao getScmchangesetdao() {
		return scmChangeSetDao;
	}

}
