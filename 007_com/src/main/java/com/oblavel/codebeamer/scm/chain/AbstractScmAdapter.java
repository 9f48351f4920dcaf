package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.scm.provider.external.ExternalScmAdapter;
import com.oblavel.codebeamer.scm.provider.external.SupportedExternalScmProvider;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract SCM server adapter.
 */
public abstract class AbstractScmAdapter {

	private static final Logger log = Logger.getLogger(AbstractScmAdapter.class);

	private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	protected static final EventMulticaster eventMulticaster = EventMulticaster.getInstance();
	protected static final ScmPullRequestManager scmPullRequestManager = ScmPullRequestManager.getInstance();

	public String handlePreUpdate(ChangeSetInfo scmInfo) {
		try {
			onPreUpdate(scmInfo);

			List<ScmChangeSetDto> changesets = scmInfo.getChangesets();
			// The first changeset decides authorization; an empty list throws here and is reported
			// through the catch as a plain "error".
			ScmChangeSetDto authorizeBy = changesets.get(0);
			// For distributed SCMs the push owns the repository and submitter, so the pusher is
			// checked rather than the commit author.
			if (this.isDistributed() && authorizeBy.getPush() != null) {
				authorizeBy = authorizeBy.getPush();
			}

			String authorizationMessage = authorize(authorizeBy.getRepository(), authorizeBy.getSubmitter());
			if (authorizationMessage == null) {
				// Task id rules are checked only after the permission check passes, so a denied
				// user never sees task id messages.
				authorizationMessage = checkCodebeamerTaskId(changesets);
			}

			// A blank message counts as success, so an empty string from an override does not
			// reject the update.
			if (!StringUtils.isBlank(authorizationMessage)) {
				onPreEventFailure(scmInfo, authorizationMessage);
				return "error " + authorizationMessage;
			}

			// Pre-update events are fired only after every check has passed, and never for a
			// rejected update.
			for (ScmChangeSetDto changeset : changesets) {
				eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted, new BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>(
						true, changeset, changeset.getSubmitter(), null));
			}

			onPreEventSuccess(scmInfo);

			return "success";
		} catch (Exception ex) {
			// Any exception rejects the update without a reason after "error", and the failure
			// hook still receives the exception message.
			onPreEventFailure(scmInfo, ex.getMessage());
			log.error("Error in pre-update handler", ex);
			return "error";
		}
	}

	public void handlePostUpdate(final ChangeSetInfo scmInfo, final ScmRepositoryDto repository, final HttpServletRequest request) {
		try {
			onPostUpdate(scmInfo);

			List<ScmChangeSetDto> changesets = scmInfo.getChangesets();
			if (changesets != null) {
				List<ScmChangeSetDto> notStored = new ArrayList<ScmChangeSetDto>();
				Integer repoId = repository.getId();
				List<String> diffParts = new ArrayList<String>();
				Map<String, String> changesetsToDiffMap = scmInfo.getChangesetsToDiffMap();
				if (log.isDebugEnabled())
					log.debug("ChangesetsToDiffMap:" + changesetsToDiffMap);
				Map<String, Integer> changesetToDiffIndex = new HashMap<String, Integer>();
				final boolean hasDiffsMap = (changesetsToDiffMap != null) && !changesetsToDiffMap.isEmpty();

				// Only the first changeset's push is used; all changesets are assumed to share it.
				ScmChangeSetDto push = !changesets.isEmpty() ? changesets.get(0).getPush() : null;
				if (push != null) {
					push.setRepository(repository);
					push.setType(ScmChangeSetDto.PUSH);
					push.setStatus(ScmChangeSetDto.SUBMITTED);
					if (push.getSubmitter() == null) {
						push.setSubmitter(Acl.findUser("system"));
					}
					// The submitter name is cleared when it only repeats the resolved user's name,
					// ignoring case, so it is kept only when it adds information.
					if (push.getSubmitter() != null && push.getSubmitterName() != null
							&& StringUtils.equalsIgnoreCase(push.getSubmitterName(), push.getSubmitter().getName())) {
						push.setSubmitterName(null);
					}
				}
				List<ScmChangeSetDto> duplicates = new ArrayList<ScmChangeSetDto>();
				// Changesets whose revision already exists in this repository are dropped here and
				// go to the duplicate list, so a branch push of known commits stores nothing new.
				List<ScmChangeSetDto> changesetsToStore = processChangesetsFromAnOtherBranch(changesets, push, repoId, duplicates);
				if (changesetsToStore.isEmpty()) {
					// Do nothing if every changeset exists in CB already
					return;
				}
				// find duplicates with same revision and merge tags
				changesetsToStore = mergeDuplicateChangeSets(changesetsToStore, repoId, duplicates);
				// Merge commits, meaning more than one parent, are also reported as duplicates,
				// although they are still stored.
				addMergeCommitsToDuplicates(changesetsToStore, duplicates);
				// Store Push
				if (push != null && !changesetsToStore.isEmpty()) {
					// The push row is created before its children so that each changeset can point
					// to it as its parent.
					scmChangeSetDao.create(push);
					for (ScmChangeSetDto changeset : changesetsToStore) {
						changeset.setParent(push);
					}
				}

				final List<String> revisions = new ArrayList<String>();
				for (ScmChangeSetDto cs : changesetsToStore) {
					revisions.add(cs.getRevision());
					// Falls back to the first changeset's repository when the given repository has
					// no id yet.
					if (repoId == null) {
						repoId = cs.getRepository().getId();
					}
				}
				Map<String, ScmChangeSetDto> changesetsByRevision = new HashMap<String, ScmChangeSetDto>();
				if (push != null) {
					// Existing revisions are looked up only when a push exists; without one the
					// map stays empty and storeChangeSet treats every changeset as new.
					final List<ScmChangeSetDto> existingChangesets = getScmchangesetdao().findByRevisions(push.getSubmitter(), repoId, revisions);
					for (final ScmChangeSetDto cs : existingChangesets) {
						changesetsByRevision.put(cs.getRevision(), cs);
					}
				}
				List<Integer> taskIds = new ArrayList<Integer>(10);
				Set<Integer> allTaskIds = new TreeSet<Integer>();
				Map<String, List<Integer>> taskIdsPerRevision = new TreeMap<String, List<Integer>>();
				List<ScmChangeSetDto> changesetsToCreate = new ArrayList<ScmChangeSetDto>(changesetsToStore.size());
				List<String> diffsToCreate = new ArrayList<String>(changesetsToStore.size());

				for (ScmChangeSetDto cs : changesetsToStore) {
					UserDto user = cs.getSubmitter();
					if (user == null) {
						cs.setSubmitter(push != null ? push.getSubmitter() : Acl.findUser("system"));
					}
					Integer rid = repoId != null ? repoId : cs.getRepository().getId();

					// with a push, only collect the task ids from the description; the tracker items are resolved later in one step
					if ((push != null) && (cs.getDescription() != null)) {
						// Task ids are taken out of the description and gathered per revision, so
						// all tracker items can be loaded in a single query after the loop.
						cs.setDescription(StringUtils.trimToNull(ScmUtils.extractTaskIdsFromMessage(cs.getDescription(), taskIds)));
						if (taskIds.size() > 0) {
							allTaskIds.addAll(taskIds);
							String revision;
							if ((revision = cs.getRevision()) != null) {
								// A copy is stored because taskIds is reused and cleared for the
								// next changeset.
								taskIdsPerRevision.put(revision, new ArrayList<Integer>(taskIds));
							}
							taskIds.clear();
						}
					} else {
						String message = ScmUtils.setTrackerItemsForChangeSet(cs);
						if (message != null) {
							cs.setDescription(message);
						}
					}
					final boolean sendNotification = storeChangeSet(cs, rid, changesetsByRevision);
					if (sendNotification) {
						changesetsToCreate.add(cs);
					}
					String diff = null;
					if (hasDiffsMap) {
						// A changeset without its own diff gets the first diff in the map, so
						// several changesets may share one diff text.
						diff = changesetsToDiffMap.get(cs.getRevision());
						if ((diff == null) && !changesetsToDiffMap.isEmpty()) {
							// fall back to the first diff in the map
							diff = changesetsToDiffMap.values().iterator().next();
						}
						diffParts.add(diff);
						// Maps the revision to the index of its diff in diffParts, which
						// notifyAboutPush receives.
						changesetToDiffIndex.put(cs.getRevision(), diffParts.size() - 1);
					}
					// Unstored changesets get no commit notification and are passed to the push
					// notification as not stored.
					if (sendNotification) {
						diffsToCreate.add(diff);
					} else {
						notStored.add(cs);
					}
				}
				// check for existing subjects (related tracker items)
				if (taskIdsPerRevision.size() > 0) {
					Map<Integer, TrackerItemDto> taskLookup = PersistenceUtils.createLookupMap(trackerItemDao.findById(null, allTaskIds,
							false, false, Collections.<Integer> emptyList()));
					for (ScmChangeSetDto cs : changesetsToStore) {
						String revision;
						// Task ids that no tracker item matches are skipped, and subjects are set
						// only when at least one item is found.
						if (((revision = cs.getRevision()) != null) && ((taskIds = taskIdsPerRevision.get(revision)) != null)
								&& (taskIds.size() > 0)) {
							List<TrackerItemDto> tasks = new ArrayList<TrackerItemDto>(taskIds.size());
							for (Integer taskId : taskIds) {
								TrackerItemDto task = taskLookup.get(taskId);
								if (task != null) {
									tasks.add(task);
								}
							}
							if (tasks.size() > 0) {
								cs.setSubjects(tasks);
							}
							taskIds.clear();
						}
					}
					taskIdsPerRevision.clear();
				}

				// Only changesets that storeChangeSet accepted are created, and this happens after
				// their subjects have been set.
				getScmchangesetdao().create(repository, changesetsToCreate);
				for (int i = 0; i < changesetsToCreate.size(); i++) {
					notifyAboutCommit(changesetsToCreate.get(i), diffsToCreate.get(i), request);
				}

				// Without a push from the hook, one is built in memory (never stored) so that the
				// push notification and pull request check have a submitter and repository.
				if (push == null && scmInfo.getUser() != null) {
					push = new ScmChangeSetDto();
					push.setRepository(repository);
					push.setType(ScmChangeSetDto.PUSH);
					push.setStatus(ScmChangeSetDto.SUBMITTED);
					push.setSubmittedAt(new Date());
					push.setSubmitter(Acl.findUser(scmInfo.getUser()));
				}

				// send a new notification about the push, after all changesets are created in CodeBeamer
				notifyAboutPush(push, changesets, diffParts, notStored, duplicates, scmInfo.getDeletedBranches(),
						scmInfo.getNewBranches(), changesetToDiffIndex, request);
				onPostEventSuccess(scmInfo, changesetsToStore, diffParts);
				// Pull requests are checked last, after all changesets are stored, because merge
				// detection reads the stored revisions.
				checkPullRequests(push, changesets);
			} else {
				onPostEventSuccess(scmInfo, Collections.<ScmChangeSetDto> emptyList(), Collections.<String> emptyList());
			}
		} catch (Exception ex) {
			// Post-update failures are only logged and reported to the hook; they are never
			// rethrown to the caller.
			onPostEventFailure(scmInfo, ex.getMessage());
			log.error("Error in post-update handler", ex);
		}
	}

	private void addMergeCommitsToDuplicates(final List<ScmChangeSetDto> changesetsToStore,
			final List<ScmChangeSetDto> duplicates) {
		for (final ScmChangeSetDto cs : changesetsToStore) {
			final List<String> parents = cs.getParents();
			if (parents != null && parents.size() > 1)
				duplicates.add(cs);
		}
	}

	/**
	 * Collapses changesets with the same revision to the first one, adding the tags of later
	 * copies to it; the later copies go to the duplicates list. Example: A(tag v1), A(tag v2)
	 * gives one A with both tags and one duplicate.
	 */
	private List<ScmChangeSetDto> mergeDuplicateChangeSets(final List<ScmChangeSetDto> changeSets, final Integer repoId,
			final List<ScmChangeSetDto> duplicates) {
		if (changeSets == null)
			return null;
		// LinkedHashMap is important so that the orders of dtos do not mess up
		Map<String, ScmChangeSetDto> revisionToCs = new LinkedHashMap<String, ScmChangeSetDto>();
		for (final ScmChangeSetDto changeSet : changeSets) {
			final String revision = changeSet.getRevision();
			final String tag = StringUtils.trimToNull(changeSet.getTag());
			final ScmChangeSetDto dto = revisionToCs.get(revision);
			if (dto == null) {
				revisionToCs.put(revision, changeSet);
			} else if (tag != null) {
				dto.addTag(tag);
			}
			if (dto != null) {
				duplicates.add(changeSet);
			}
		}
		return new ArrayList<ScmChangeSetDto>(revisionToCs.values());
	}

	/**
	 * Removes changesets whose revision is already stored for this repository, adding their tag to
	 * the stored row. Only the input order of the rest is kept.
	 */
	private List<ScmChangeSetDto> processChangesetsFromAnOtherBranch(final List<ScmChangeSetDto> changesets, final ScmChangeSetDto push,
			final Integer repositoryId, List<ScmChangeSetDto> duplicates) {
		final Set<String> duplicateRevisions = new HashSet<String>();
		final SortedSet<String> revs = PersistenceUtils.grabNames(changesets);
		final List<ScmChangeSetDto> existingDtos = getScmchangesetdao().findByRevisions(null, repositoryId, revs);
		Map<String, ScmChangeSetDto> revisionsToDtos = new HashMap<String, ScmChangeSetDto>();
		for (final ScmChangeSetDto dto : existingDtos) {
			revisionsToDtos.put(dto.getRevision(), dto);
		}
		// This removes already existing changesets if they are on other branches
		for (ScmChangeSetDto cs : changesets) {
			UserDto user = cs.getSubmitter();
			// This submitter is worked out but not used afterwards.
			if (user == null && push != null) {
				user = push.getSubmitter();
			}
			final ScmChangeSetDto orig = revisionsToDtos.get(cs.getRevision());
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

	private void updateChangeSetTags(final ScmChangeSetDto cs, final ScmChangeSetDto original) {
		// The stored row is written only when the tag is new to it.
		final boolean addedNew = original.addTag(cs.getTag());
		if (addedNew) {
			getScmchangesetdao().update(original);
		}
	}

	/**
	 * Returns true when the changeset should be created. Only repositories with a template id skip
	 * revisions they already hold; a missing repository or one without a template always stores.
	 */
	private boolean storeChangeSet(final ScmChangeSetDto cs, final Integer repositoryId, final Map<String, ScmChangeSetDto> changesetsByRevision) {
		if (cs == null)
			return false;
		boolean stored = false;
		ScmChangeSetDto orig = null;
		if (cs != null) {
			ScmRepositoryDto r = getScmrepositorymanager().findById(repositoryId);
			if (r != null) {
				if (r.getTemplateId() != null) {
					orig = changesetsByRevision.get(cs.getRevision());
					// if not found, we have to store the changeset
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
		// an existing changeset already merged from this repository still gets the new tag
		if (orig != null && StringUtils.trimToEmpty(orig.getMergedFrom()).contains(repositoryId.toString())) {
			updateChangeSetTags(cs, orig);
		}
		return stored;
	}

	private void checkPullRequests(final ScmChangeSetDto push, final List<ScmChangeSetDto> changesets) {
		if (push != null) {
			final Set<String> filters = new HashSet<String>();
			// Only pull requests still open under these statuses are checked for being merged.
			filters.add("AWAITING_FOR");
			filters.add("PENDING");
			filters.add("INCOMING");
			final List<ScmPullRequestDto> requests = scmPullRequestManager.findPullRequestsByRepository(push.getSubmitter(),
					Collections.singletonList(push.getRepository()), filters);
			if (requests != null) {
				for (ScmPullRequestDto request : requests) {
					// A failure on one pull request is logged and does not stop the check of the
					// rest.
					try {
						if (getScmrepositorymanager().isPullRequestMerged(request)) {
							request.setPullRequestStatus(ScmPullRequestDto.ScmPullRequestStatus.COMPLETED);
							scmPullRequestManager.update(push.getSubmitter(), request, null);
							final ScmRepositoryController ctrl = getScmrepositorymanager().getController(request.getSourceRepository());
							ctrl.setMerged(request.getSourceRepository(), request.getSourceBranch(),
									request.getTargetRepository(), request.getTargetBranch(),
									request.getSourceFirstRevision(), request.getSourceLastRevision());
							// if a pullrequest refers to this merge then we tag the changesets to
							// indicate that they have been already merged
							setChangesetsMerged(changesets, request.getSourceRepository());
						}
					} catch (Exception e) {
						log.warn("Exception when finding out if <" + request + "> was merged", e);
					}
				}
			}
		}
	}

	private void setChangesetsMerged(final List<ScmChangeSetDto> changesets, final ScmRepositoryDto sourceRepository) {
		if (changesets == null || sourceRepository == null)
			return;
		String rid = sourceRepository.getId().toString();
		// find if any of them exists in the changesets in CodeBeamer
		final SortedSet<String> revs = PersistenceUtils.grabNames(changesets);
		final List<ScmChangeSetDto> existingDtos = getScmchangesetdao().findByRevisions(null, sourceRepository.getId(), revs);
		Map<String, ScmChangeSetDto> revisionsToDtos = new HashMap<String, ScmChangeSetDto>();
		for (final ScmChangeSetDto dto : existingDtos) {
			revisionsToDtos.put(dto.getRevision(), dto);
		}
		for (final ScmChangeSetDto dto : changesets) {
			final ScmChangeSetDto orig = revisionsToDtos.get(dto.getRevision());
			if (orig != null) {
				// The pushed changeset is marked, not the stored row, when the revision already
				// exists in the source repository.
				dto.addToMergedFromList(rid);
				getScmchangesetdao().update(dto);
			}
		}
	}

	/**
	 * Override this method to perform additional processing before a pre-commit action.
	 * 
	 * @param scmInfo
	 *            The whole collected commit information by the hook script
	 * @return List of sets, where every set describes the set of changed files in the changeset. The order in the list corresponds the order in the
	 *         changesets list in scmInfo
	 * @throws Exception
	 */
	protected List<Set<ScmChangeFileDto>> onPreUpdate(ChangeSetInfo scmInfo) throws Exception {
		return Collections.emptyList();
	}

	/**
	 * Override this method to perform additional processing before a post-commit action.
	 * 
	 * @param scmInfo
	 *            The whole collected commit information by the hook script
	 * @return List of sets, where every set describes the set of changed files in the changeset. The order in the list corresponds the order in the
	 *         changesets list in scmInfo
	 * @throws Exception
	 */
	protected List<Set<ScmChangeFileDto>> onPostUpdate(ChangeSetInfo scmInfo) throws Exception {
		return Collections.emptyList();
	}

	/**
	 * Override to provide a list of ChangeSetInfos when creating historic commits (i.e. full commit - no diff)
	 */
	protected List<ChangeSetInfo> getCommitInfos() {
		return Collections.emptyList();
	}

	protected void onPreEventFailure(ChangeSetInfo scmInfo, String failure) {
	}

	protected void onPostEventFailure(ChangeSetInfo scmInfo, String failure) {
	}

	protected void onPreEventSuccess(ChangeSetInfo scmInfo) {
	}

	/**
	 * Override this method to do something after the post-commit action on success.
	 * 
	 * @param storedChangesets
	 *            changesets which were actually stored at this post-commit action
	 * @param diffParts
	 *            the changeset diff parsed from SCM management command (i.e: "svn diff ...")
	 */
	protected void onPostEventSuccess(ChangeSetInfo scmInfo, List<ScmChangeSetDto> storedChangesets, List<String> diffParts) {
	}

	/**
	 * This method allows to use the commit date provided in the SCM specific format. The adapter implementation should override this method in
	 * case it adds this date to the change set info.
	 * 
	 * @return Date value for a specific commit date
	 */
	protected Date getCommitDateFromString(String commitDate) {
		return null;
	}

	protected String authorize(final ScmRepositoryDto repository, final UserDto user) {
		String message = null;
		if (repository == null || repository.getId() == null) {
			return message;
		}
		boolean commitNeedsRole = repository.isCommitNeedsRole();

		log.info("Repository: " + repository.getId() + " needs-role: " + commitNeedsRole + " user: " + (user == null ? null : user.getId()));
		if (commitNeedsRole) {
			// Ids of zero or below count as unknown users, like a null user.
			if (user == null || user.getId() == null || user.getId() <= 0) {
				message = "User \"" + (user != null ? user.getName() : "null")
						+ "\" is not known (or could not be authenticated) in this project, so it is not allowed to commit changes into this repository.";
				log.warn(message + " repository: " + repository);
				return message;
			}
			if (!getScmrepositorymanager().hasUserPermission(user, repository,
					new EntityPermission[] { ScmRepositoryPermission.scm_repository_push })) {
				message = user + " is not allowed to commit/push changes into repository: " + repository.getId();
				log.warn(message + " repository: " + repository);
				return message;
			}
		}
		return message;
	}

	/**
	 * Supports the repository option that only allows commits whose comment contains a valid CodeBeamer ID.
	 * 
	 * @return the error message, or null if the changeset is accepted
	 */
	protected String checkCodebeamerTaskId(final ScmChangeSetDto changeset) {
		String message = null;
		final boolean commitOnlyWithTaskId = changeset.getRepository().isCommitOnlyWithTaskId();
		final String taskExpr = Config.getScmTaskIdExpression();
		// Tag operations are never required to carry task ids.
		if (commitOnlyWithTaskId && StringUtils.isNotBlank(taskExpr) && !isTag(changeset.getTag())) {
			Set<TrackerItemDto> trackerItems = new TreeSet<TrackerItemDto>();
			// Commit only allowed if comment has matching task id in CB
			if (!parseTrackerItemIds(trackerItems, changeset.getDescription())) {
				message = "You entered invalid or closed CodeBeamer issue ID(s) in the commit message.";
			} else if (trackerItems.isEmpty()) {
				message = "No CodeBeamer issue ID was found in the commit message.\nNote: issue IDs must match the regular expresssion: \"" + taskExpr + "\".";
			}
			if (message != null) {
				log.warn(message + " repository: " + changeset.getRepository());
			}
		}
		return message;
	}

	public String checkCodebeamerTaskId(final List<ScmChangeSetDto> changesets) {
		String message = null;
		for (ScmChangeSetDto changeset : changesets) {
			message = checkCodebeamerTaskId(changeset);
			if (message != null) {
				return message;
			}
		}
		return message;
	}

	public boolean parseTrackerItemIds(Set<TrackerItemDto> trackerItems, final String message) {
		final List<Integer> trackerItemIds = new ArrayList<Integer>(2);

		ScmUtils.extractTaskIdsFromMessage(message, trackerItemIds);

		if (!trackerItemIds.isEmpty()) {
			int validTrackerItems = 0;
			// Validity is counted against the number of ids found, so an id with no matching item,
			// or a closed or deleted one, makes the result false. Example: ids 5 and 7 with only 5
			// open gives 1/2 and false.
			List<TrackerItemDto> resolved = trackerItemDao.findById(null, trackerItemIds);
			for (TrackerItemDto trackerItem : resolved) {
				trackerItems.add(trackerItem);
				if (!trackerItem.isClosed() && !trackerItem.isDeleted()) {
					validTrackerItems++;
				}
			}
			final boolean allValid = validTrackerItems == trackerItemIds.size();
			log.info("Valid issues " + validTrackerItems + "/" + trackerItems.size() + " allValid: " + allValid);
			return allValid;
		}
		// A message without ids returns false, so the caller reports it as invalid rather than as
		// missing an id.
		return false;
	}

	public String parseDirName(final String pattern, final boolean convert) {
		String dir_nm = "";
		// Starts at index 1, assuming the pattern opens with a quote, and returns the text up to
		// the next quote; without a closing quote it returns the empty string.
		for (int i = 1, len = pattern.length(); i < len; ++i) {
			final char c = pattern.charAt(i);
			if (c == '"') {
				String dirname = pattern.substring(1, i);
				if (convert) {
					dirname = StringUtils.replace(dirname, "\\ ", " "); // fix the escaped space chars
				}
				dir_nm = dirname;
				break;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("parseDirName <" + dir_nm + "> pattern <" + pattern + ">");
		}
		return dir_nm;
	}

	/**
	 * Returns the repository relative directory name.
	 * 
	 * @return null if the directory does not exist or the repository relative name.
	 */
	public String getRepositoryRelativeDirectory(final ScmRepositoryDto repository, String dirName, final String packageName) {
		File srcdir = new File(CBPaths.getInstance().getProjectsDir(), repository.getId() + "/src"); // NOSONAR
		// Strips a leading "package/" so the path is relative to the repository's src directory;
		// for example "pkg/a/b" with package "pkg" becomes "a/b".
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
	 * Initialize the SCM adapter class and return it. The types are defined in the enum ScmRepositoryType.
	 */
	@SuppressWarnings("incomplete-switch")
	public static AbstractScmAdapter createAdapter(final String typeName) {
		if (typeName != null) {
			ScmRepositoryType type = ScmRepositoryType.safeValueOf(typeName);
			// the repositories of the external SCMs (github, gitlab, ...) are external ones
			if (type == null && SupportedExternalScmProvider.findByDiscriminator(typeName) != null) {
				type = ScmRepositoryType.external;
			}
			if (type != null) {
				switch (type) {
					case cvs:
						return new CvsAdapter();
					case git:
						return new GitAdapter();
					case hg:
						return new HgAdapter();
					case svn:
						return new SvnAdapter();
					case external:
						return new ExternalScmAdapter();
					case perforce:
						return new PerforceAdapter();
				}
				// Types with no case in the switch fall through to here and yield null.
				log.warn("No adapter is defined for SCM type:" + type);
			}
		}
		return null;
	}

	/**
	 * Subclasses implementing a Distributed SCM Server adapter have to return true here.
	 */
	protected abstract boolean isDistributed();

	protected void notifyAboutCommit(final ScmChangeSetDto changeset, final String diff, final HttpServletRequest request) {
		ScmListener.ScmChangeData data = new ScmListener.ScmChangeData(false);
		if (diff != null) {
			data.diffRaw = diff;
		}
		eventMulticaster.fire(ScmRepositoryManager.ModificationCommitted, new BaseEvent<ScmChangeSetDto, Void, ScmListener.ScmChangeData>(false, changeset,
				null, changeset.getSubmitter(), request, data));
	}

	protected void notifyAboutPush(final ScmChangeSetDto push, final List<ScmChangeSetDto> changesets, final List<String> allDiffs,
			final List<ScmChangeSetDto> notStored, final List<ScmChangeSetDto> duplicate, final List<String> deletedBranches,
			final List<String> newBranches, final Map<String, Integer> changesetToDiffIndex, final HttpServletRequest request) {
	}

	/**
	 * Returns true if this is a 'tag' operation. Please don't mix up SCM tag functionality with CodeBeamer tracker item tag functionality
	 */
	protected boolean isTag(final String ref) {
		return false;
	}

	protected void afterNewBranchCreated(final ScmRepositoryDto repository, final String branch) {
	}

	protected void afterBranchDeleted(final ScmRepositoryDto repository, final String branch) {
	}

	public static ScmRepositoryManager getScmrepositorymanager() {
		return scmRepositoryManager;
	}

	public static ScmChangeSetDao getScmchangesetdao() {
		return scmChangeSetDao;
	}

	public void handleSubmodules(Integer repositoryId) throws ScmException {
		// intentionally left blank.
	}
}
