/*
 * Turns SCM events into emails. Committed changesets and pushes go to repository subscribers, with
 * rendered diffs and line statistics; finished synchronizations go to the user who started them.
 * changeSetCommitted reads the distributed flag to tell a push source from a single-changeset
 * source, and runs the SVN directory-rename hook only for non-distributed sources. It then calls
 * sendNotificationEmail, which reloads the repository and fills the Velocity context through
 * fillContextForPush or fillContextForChangeset; both build per-changeset wrappers with
 * getWrapperForChangeSet. scmRepositoryManager must be injected through its setter before any
 * event arrives.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;
import com.oblavel.codebeamer.utils.diff.UniDiffParserMultiFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DefaultScmListener extends Properties implements ScmListener {

	private static final Logger log = Logger.getLogger(DefaultScmListener.class);

	/**
	 * Set only through setScmRepositoryManager; the email, diff and ACL paths all dereference it.
	 */
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Accepts the injected value and keeps nothing; the same holds for setBuildManager.
	 */
	public void setBuildDao(BuildDao buildDao) {
	}

	public void setBuildManager(BuildManager buildManager) {
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	@Override
	public void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
	}

	@Override
	public void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException {
	}

	@Override
	public void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
	}

	/**
	 * Send notification email after a changeset commit or a push.
     * The event source is a {@link ScmPushDto} for distributed repositories, otherwise a {@link ScmChangeSetDto}.
     * getData(): {@link ScmListener.ScmChangeData} event payload
	 */
	@Override
	public void changeSetCommitted(BaseEvent<AbstractCommentDto, Void, ScmChangeData> event) {
		if (event.isPreEvent()) {
			return;
		}

        // left AbstractCommentDto source, right ScmChangeData event payload
        boolean isDistributed = event.getData().distributed;
        // The distributed flag decides the cast, so an event whose source type does not match its
        // flag fails here with a ClassCastException.
        ScmRepositoryDto repository = null;
        if (isDistributed) {
            // distributed repository: the source is the ScmPushDto instance
            repository = ((ScmPushDto) event.getSource()).getRepository();
        } else {
            // otherwise the source is the ScmChangeSetDto instance
            repository = ((ScmChangeSetDto) event.getSource()).getRepository();
        }

        log.info("Modification committed... " + repository);

        // SVN specific hook
        if (!isDistributed) {
            // Only changeset sources reach the ACL hook; pushes skip it.
            checkSvnAcl((ScmChangeSetDto) event.getSource());
        }
		sendNotificationEmail(event, "scc_modification_committed_notification_script.groovy",
				"scc_modification_committed_notification_email_subject.vm",
				"scc_modification_committed_notification_email_body.vm");
	}

	protected void sendNotificationEmail(BaseEvent<AbstractCommentDto, Void, ScmChangeData> event, String scriptFilename,
			String subjectTemplateFilename, String bodyTemplateFilename) {

		final UserDto originator = event.getUser();
        ScmChangeData eventData = event.getData();
        // flag to distinct ScmChangeSetDto from ScmPushDto EVENTs
        boolean isDistributed = event.getData().distributed;
		Integer repositoryId = null;
        if (isDistributed) {
            // distributed repository: the source is the ScmPushDto instance
            repositoryId = ((ScmPushDto) event.getSource()).getRepository().getId();
        } else {
            // otherwise the source is the ScmChangeSetDto instance
            repositoryId = ((ScmChangeSetDto) event.getSource()).getRepository().getId();
        }

		// Looks up the repository by id through the manager instead of using the event's object;
		// if the lookup finds nothing, no mail is sent.
		final ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);

		if (repository == null) {
			log.info("Commit related to unknown repository, skipping email sending...");
			return;
		}

		log.info("Sending notification emails for commit " + event.getSource() + "...");

		Set<UserDto> subscribers = scmRepositoryManager.getSubscribers(repository);
        // A null or empty subscriber set skips building the context and sending.
        if (subscribers != null && subscribers.size() > 0) {
            VelocityContext context = new VelocityContext();
            context.put("distributed", isDistributed);
            context.put("repository", repository);
            if (isDistributed) {
                fillContextForPush((ScmPushDto) event.getSource(), repository, eventData, context);
            } else {
                fillContextForChangeset((ScmChangeSetDto) event.getSource(), repository, eventData, context);
            }
            EmailNotifications.getInstance().sendNotificationEmails(originator, subscribers, scriptFilename, subjectTemplateFilename,
                    bodyTemplateFilename, context, ReferenceDto.of(repository), false);
        }
	}

	private void fillContextForChangeset(ScmChangeSetDto changeset, ScmRepositoryDto repository, ScmChangeData eventData, VelocityContext context) {
		// A single changeset takes its one diff directly, and statistics are always computed for
		// it.
		String diffRaw = eventData.diffRaw;
		ScmChangeSetInfoWrapper wrapper = getWrapperForChangeSet(changeset, repository, diffRaw, true);
		context.put("wrappers", Collections.singletonList(wrapper));
		context.put("summarizedStats", wrapper.getSummarizedStats());
		context.put("commit", changeset);
	}

	private void fillContextForPush(ScmPushDto push, ScmRepositoryDto repository, ScmChangeData eventData, VelocityContext context) {
		List<ScmChangeSetDto> changesets = eventData.changesets;
		List<String> diffs = eventData.diffs;
		List<ScmChangeSetDto> notStored = eventData.notStored;
		List<ScmChangeSetDto> duplicates = eventData.duplicates;
		Map<String, Integer> changesetToDiffIndex = eventData.changesetToDiffIndex;

		// Merges notStored into the duplicate bookkeeping. With 2 duplicates and 1 not-stored
		// changeset, duplicateCount becomes 3 and the event's duplicates list gains that
		// changeset. When duplicates is null, the notStored list itself is reused, so the removals
		// in the loop below also shrink notStored.
		int duplicateCount = duplicates == null ? 0 : duplicates.size();
		int allChangeSetCount = changesets.size();
		if (notStored != null) {
			duplicateCount += notStored.size();
			if (duplicates != null) {
				duplicates.addAll(notStored);
			} else {
				duplicates = notStored;
			}
		}

		List<ScmChangeSetInfoWrapper> wrappers = new ArrayList<>();
		UniDiffParser.DiffStats summary = new UniDiffParser.DiffStats();
		List<ScmChangeSetDto> removed = new ArrayList<>();
		// A changeset found in duplicates is taken out of that list and recorded in removed, so
		// only its first occurrence is skipped. Every other changeset gets a wrapper, and its line
		// counts are added to the push total.
		for (int i = 0; i < allChangeSetCount; i++) {
			ScmChangeSetDto changeset = changesets.get(i);
			boolean duplicate = false;
			if (duplicates != null && duplicates.contains(changeset)) {
				duplicates.remove(changeset);
				removed.add(changeset);
			} else {
				String diffRaw = null;
				if (diffs != null) {
					// The diff index defaults to the changeset's position unless the revision map
					// overrides it. With 3 diffs and index 3, the size check fails and the
					// changeset gets no diff.
					int diffIndex = i;
					if (changesetToDiffIndex != null && changesetToDiffIndex.containsKey(changeset.getRevision())) {
						diffIndex = changesetToDiffIndex.get(changeset.getRevision());
					}
					if (diffs.size() - 1 >= diffIndex) {
						diffRaw = diffs.get(diffIndex);
					}
				}
				// duplicate stays false on this path, so statistics are skipped only for
				// changesets still listed in notStored.
				boolean computeStats = (notStored == null || !notStored.contains(changeset)) && !duplicate;
				ScmChangeSetInfoWrapper wrapper = getWrapperForChangeSet(changeset, repository, diffRaw, computeStats);
				wrappers.add(wrapper);
				summary.linesAdded += wrapper.getSummarizedStats().linesAdded;
				summary.linesRemoved += wrapper.getSummarizedStats().linesRemoved;
			}
		}

		List<ScmChangeSetInfoWrapper> finalWrappers = new ArrayList<ScmChangeSetInfoWrapper>();
		for (ScmChangeSetInfoWrapper w : wrappers) {
			// Drops wrappers for removed or not-stored changesets; their line counts were already
			// added to summary above.
			if (!removed.contains(w.getChangeSet()) && (notStored == null || !notStored.contains(w.getChangeSet()))) {
				finalWrappers.add(w);
			}
		}

		// order changesets descending, so latest changesets are on top
		Collections.sort(finalWrappers, new Comparator<ScmChangeSetInfoWrapper>() {
			@Override
			public int compare(ScmChangeSetInfoWrapper o1, ScmChangeSetInfoWrapper o2) {
				// Newer submittedAt sorts first; for example, an 11:00 commit comes before a 10:00
				// one. A null wrapper on either side compares as equal.
				if (o1 != null && o2 != null) {
					// Equal timestamps compare as 0. Later submittedAt sorts first.
					return o2.getChangeSet().getSubmittedAt().compareTo(o1.getChangeSet().getSubmittedAt());
				} else {
					return 0;
				}
			}
		});

		context.put("wrappers", finalWrappers);
		context.put("summarizedStats", summary);
		context.put("push", push);
		context.put("notStored", notStored);
		// Reports 0 when neither duplicates nor notStored was supplied.
		context.put("duplicateCount", duplicates == null ? 0 : duplicateCount);
		context.put("changeSetCount", finalWrappers.size());

		ScmPullRequestDto pullRequest = eventData.pullRequest;
		context.put("isPullRequest", pullRequest != null);
		context.put("pullRequest", pullRequest);
		// True when every changeset was filtered out and at least one was a duplicate or not
		// stored; for example, a push of 2 changesets that are both duplicates.
		context.put("allRemoved", finalWrappers.size() == 0 && duplicateCount != 0);

		context.put("deletedBranches", eventData.deletedBranches);
		context.put("newBranches", eventData.newBranches);
	}

	/**
	 * Builds the per-changeset view. The diff is parsed and rendered only when it is non-blank and
	 * computeStats is set; otherwise diffHtml and per-file stats stay null and the summary is a
	 * fresh DiffStats. The provider's diff capabilities decide whether file-name prefixes are
	 * stripped.
	 */
	private ScmChangeSetInfoWrapper getWrapperForChangeSet(ScmChangeSetDto changeset, ScmRepositoryDto repository,
			String diffRaw, boolean computeStats) {
		boolean onlyEolsChanged = false;
		boolean binaryFile = false;
		String diffHtml = null;
		InlineUnidiffRenderer diffRenderer = new InlineUnidiffRenderer();
		Map<String, UniDiffParser.DiffStats> diffStats = null;
		UniDiffParser.DiffStats summarized = new UniDiffParser.DiffStats();
		if (StringUtils.isNotBlank(diffRaw) && computeStats) {
			ScmProvider.DiffCapabilities diffCaps = scmRepositoryManager.getDiffCapabilities(repository);
			UniDiffParserMultiFiles parser = new UniDiffParserMultiFiles();
			parser.setRemoveFileNamePrefix(diffCaps.isFileNameHasPrefix());
			parser.parse(diffRaw);

			diffStats = parser.getFilesToStats();
			diffHtml = diffRenderer.generateHtml(diffRaw);
			summarized = parser.summarize();
		}

		if (diffHtml != null) {
			// The rendered HTML may begin with a marker. It is stripped and turned into a flag,
			// and at most one of the two flags is set.
			if (diffHtml.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				diffHtml = diffHtml.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
				onlyEolsChanged = true;
			} else if (diffHtml.startsWith(DiffGenerator.BINARY_FILE)) {
				diffHtml = diffHtml.substring(DiffGenerator.BINARY_FILE.length());
				binaryFile = true;
			}
		}

		Set<ScmChangeFileDto> files = changeset.getChangeFiles();

		// Revisions come from the first file whose action is "M", or else the first file the set
		// iterates. Both stay empty strings when the changeset has no files.
		String oldRevision = "";
		String newRevision = "";
		if (files != null) {
			ScmChangeFileDto f = null;
			for (ScmChangeFileDto file : files) {
				if (f == null) {
					f = file;
				}
				if (file.getAction().equals("M")) {
					f = file;
					break;
				}
			}
			if (f != null) {
				oldRevision = f.getOldRevision();
				newRevision = f.getNewRevision();
			}
		}

		ScmChangeSetInfoWrapper wrapper = new ScmChangeSetInfoWrapper();
		wrapper.setChangeSet(changeset);
		wrapper.setDiffHtml(diffHtml);
		wrapper.setStats(diffStats);
		wrapper.setSummarizedStats(summarized);
		wrapper.setOldRevision(oldRevision);
		wrapper.setNewRevision(newRevision);
		if (onlyEolsChanged) {
			wrapper.setOnlyEolsChanged(onlyEolsChanged);
		} else if (binaryFile) {
			wrapper.setBinaryFile(binaryFile);
		}

		return wrapper;
	}


	/**
	 * Runs only for managed repositories. For each directory added as a copy whose source
	 * directory is deleted in the same commit, it calls renameDirectory. For example, A /trunk/new
	 * copied from /trunk/old together with D /trunk/old calls renameDirectory(repository,
	 * "/trunk/new", "/trunk/old").
	 */
	protected void checkSvnAcl(ScmChangeSetDto commit) {
		// A commit without a repository looks up a null id; a null result is logged and ends the
		// hook.
		ScmRepositoryDto repository = scmRepositoryManager.findById(commit.getRepository() != null ? commit.getRepository().getId() : null);
		if (repository == null) {
			log.warn("No repository is available for commit (id: " + commit + ")");
			return;
		}

		if (!repository.isManagedRepository()) {
			if (log.isInfoEnabled()) {
				log.info("No need to update acl permissions");
			}
			return;
		}

		// Any failure is logged and swallowed, so the commit notification that follows still runs.
		try {
			ScmRepositoryController controller = scmRepositoryManager.getController(repository);

			for (ScmChangeFileDto dto : commit.getChangeFiles()) {
				boolean isDirectory = "dir".equals(dto.getKind());
				String oldName = StringUtils.trimToNull(dto.getCopyPath());
				if (isDirectory && "A".equals(dto.getAction()) && oldName != null) {
					// a directory was added as a copy: rename if its origin was deleted in the same commit
					for (ScmChangeFileDto check : commit.getChangeFiles()) {
						if ("D".equals(check.getAction()) && "dir".equals(check.getKind())) {
							if (oldName.equals(check.getPath())) {
								controller.renameDirectory(repository, dto.getPath(), oldName);
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			log.warn("checkSvnAcl failed", ex);
		}
	}

	@Override
	public void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event) throws VetoException {

		// Build-triggered synchronizations are skipped because the build system mails its own
		// results.
		if (SCMSynchResult.CAUSE.BUILD.equals(event.getData().getCause())) {
			// build system takes care about the emails, no need to send additional emails about SCM synchronization

			log.debug("Not sending emails about the SCM synchronization, because it is initiated by the build system:" + event.getData());

			return;
		}

		VelocityContext context = new VelocityContext();
		context.put("user", event.getUser());

		final ScmRepositoryDto repository = event.getSource();

		ProjectDto project = repository.getProject();

		// Falls back to the event's secondary source when the repository is not linked to a
		// project.
		if (project == null) {
			project = event.getSecondarySource();
		}

		context.put("project", project);
		context.put("repository", repository);

		final SCMSynchResult result = event.getData();
		context.put("success", result.isSuccess());

		context.put("out", result.getOut());

		String description = null;
		String module = null;
		// Only the two named causes set description and module; any other cause leaves both null
		// in the context.
		switch (result.getCause()) {
		case PROJECT_CREATION:
			description = "Project creation and SCM repository synchronization";
			module = "project";
			break;
		case SCM_SYNCHRONIZATION:
			description = "SCM repository synchronization";
			module = "source";
			break;
		}
		context.put("description", description);
		context.put("hasSCMRepository", result.isHasSCMRepository());
		context.put("module", module);
		RepositorySynchState stats = result.getProjectSynchState();
		context.put("stats", result.getProjectSynchState());

		// Runtime is measured from the sync state's start date to now, in whole seconds: 90,500 ms
		// becomes 90.
		long runtime = System.currentTimeMillis() - stats.getStartDate().getTime();
		context.put("runtime", (int) (runtime / 1000L));

		// Only the user who triggered the synchronization is notified.
		final Set to = new HashSet();
		to.add(event.getUser());
		EmailNotifications.getInstance().sendEmails(event.getUser(), null, to, "scm_checkout_finished_email_script.groovy",
				"scm_checkout_finished_email_subject.vm", "scm_checkout_finished_email_body.vm", context, false, ReferenceDto.of(repository), false);
	}
}
