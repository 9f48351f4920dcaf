/*
 * Emails repository subscribers about commits and pushes, and emails the initiating user when a
 * repository synchronization finishes. For a commit, changeSetCommitted logs the committer and, on
 * centralized repositories, adjusts directory permissions through checkSvnAcl.
 * sendNotificationEmail then builds a Velocity context, using fillContextForChangeset for one
 * changeset or fillContextForPush for a batch. Both builders turn each changeset into a wrapper
 * through getWrapperForChangeSet, which adds rendered diff HTML and line statistics. The
 * repository manager must be set through its setter before commit events arrive, while the mail
 * service and the changeset DAO are autowired.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.jobs.RepositorySynchState;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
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
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends notification emails for the commits and for a finished checkout.
 *
 */
public class DefaultScmListener extends Properties implements ScmListener {

    private static final Logger log = Logger.getLogger(DefaultScmListener.class);

    /**
     * Set through setScmRepositoryManager rather than autowiring; it supplies subscribers, diff
     * capabilities, repository lookup and repository controllers.
     */
    private ScmRepositoryManager scmRepositoryManager;

    @Autowired
    private EmailNotifications emailNotifications;

    @Autowired
    private ScmChangeSetDao scmChangeSetDao;

    /**
     * Maximum size of the diffs to be shown in the email.
     */
    private int maxDiffSizesInEmail = 200_000;

    /***
     * The maximum number of commits showed in an email.
     */
    private static final int MAX_COMMITS_IN_MAIL = 50;

    public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.event.ScmListener#repositoryCreated(com.oblavel.codebeamer.event.BaseEvent)
     */
    @Override
    public void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.event.ScmListener#repositoryUpdated(com.oblavel.codebeamer.event.BaseEvent)
     */
    @Override
    public void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException {
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.event.ScmListener#repositoryDeleted(com.oblavel.codebeamer.event.BaseEvent)
     */
    @Override
    public void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.event.ScmListener#changeSetCommitted(com.oblavel.codebeamer.event.BaseEvent)
     */
    @Override
    public void changeSetCommitted(BaseEvent<ScmChangeSetDto, Void, ScmChangeData> event) {
        // Mail and permission changes happen only in the post-event phase.
        if (event.isPreEvent()) {
            return;
        }
        // The distributed flag decides whether ACL adjustment runs and which context builder is
        // used later.
        boolean isDistributed = event.getData().distributed;
        ScmRepositoryDto repository = event.getSource().getRepository();
        // This value is logged as the committer when the event carries no user.
        String by = "#";
        UserDto originator = event.getUser();

        if (originator != null) {
            by = "user-id: " + originator.getId() + ", email: " + originator.getEmail() + ", name: "
                    + originator.getLastName() + "," + originator.getFirstName();
        }

        log.info("Modification committed by (" + by + ") to repository: " + repository);

        // Directory rename handling runs only for non-distributed commits, and it runs before the
        // email is prepared.
        if (!isDistributed) {
            checkSvnAcl(event.getSource());
        }

        sendNotificationEmail(event, "scc_modification_committed_notification_script.groovy", "scc_modification_committed_notification_email_subject.vm",
                "scc_modification_committed_notification_email_body.vm");
    }

    /**
     * Sends notification email.
     *
     * @param event
     * @param scriptFilename
     * @param subjectTemplateFilename
     * @param bodyTemplateFilename
     */
    protected void sendNotificationEmail(BaseEvent<ScmChangeSetDto, Void, ScmChangeData> event, String scriptFilename, String subjectTemplateFilename,
            String bodyTemplateFilename) {
        UserDto originator = event.getUser();
        ScmChangeData eventData = event.getData();
        boolean isDistributed = event.getData().distributed;

        ScmRepositoryDto repository = event.getSource().getRepository();

        // A changeset without a repository cannot be routed to subscribers, so no mail is sent.
        if (repository == null) {
            log.info("Commit related to unknown repository, skipping email sending...");
            return;
        }

        Set<UserDto> subscribers = scmRepositoryManager.getSubscribers(repository);
        // A null subscriber set maps to -1, so the later "> 0" check skips it just as it skips an
        // empty set.
        int nrOfSubscribers = subscribers == null ? -1 : subscribers.size();

        log.info("Sending notification emails for commit " + event.getSource() + " subscribers: " + nrOfSubscribers + " repository: "
                + (repository == null ? "#" : repository.getName()));

        // send email only if there are subscribers...
        if (nrOfSubscribers > 0) {
            // prepare context
            VelocityContext context = new VelocityContext();
            // The template receives the flag and can branch between push and single-commit
            // layouts.
            context.put("distributed", isDistributed);
            context.put("repository", repository);

            if (isDistributed) {
                // A distributed event describes a push that may hold several changesets; otherwise
                // a single changeset is rendered.
                fillContextForPush(event.getSource(), repository, eventData, context);
            } else {
                fillContextForChangeset(event.getSource(), repository, eventData, context);
            }

            // The size limit, 200,000 by default, is only passed to the template; no diff is cut
            // here.
            context.put("maxDiffSizesInEmail", maxDiffSizesInEmail);

            // send email
            emailNotifications.sendNotificationEmails(originator, subscribers, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context,
                    ReferenceDto.of(repository), false);
        }
    }

    /**
     * Fill the context for SVN changeset.
     *
     * @param changeset
     * @param repository
     * @param eventData
     * @param context
     */
    private void fillContextForChangeset(ScmChangeSetDto changeset, ScmRepositoryDto repository, ScmChangeData eventData, VelocityContext context) {
        // For a single changeset the raw diff comes straight from the event data, and statistics
        // are always requested.
        String diffRaw = eventData.diffRaw;
        // build the single ScmChangeSetInfoWrapper to the collection of wrappers
        ScmChangeSetInfoWrapper wrapper = getWrapperForChangeSet(changeset, repository, diffRaw, true);

        // set the context
        context.put("wrappers", Collections.singletonList(wrapper));
        // The totals are simply those of the one wrapper.
        context.put("summarizedStats", wrapper.getSummarizedStats());
        context.put("commit", changeset);
    }

    /**
     * Fill the context for a push (set of changesets).
     *
     * @param push
     * @param repository
     * @param eventData
     * @param context
     */
    private void fillContextForPush(ScmChangeSetDto push, ScmRepositoryDto repository, ScmChangeData eventData, VelocityContext context) {
        List<ScmChangeSetDto> changesets = eventData.changesets;
        List<String> diffs = eventData.diffs;
        List<ScmChangeSetDto> notStored = eventData.notStored;
        List<ScmChangeSetDto> duplicates = eventData.duplicates;
        Map<String, Integer> changesetToDiffIndex = eventData.changesetToDiffIndex;

        // Duplicates and changesets that were not stored are counted together, so 2 duplicates and
        // 1 not stored give a duplicateCount of 3.
        int duplicateCount = duplicates == null ? 0 : duplicates.size();
        // At most 50 changesets are examined; with 60 in the push, only indices 0 to 49 are looked
        // at.
        int allChangeSetCount = Math.min(changesets.size(), MAX_COMMITS_IN_MAIL);

        // The notStored entries are merged into the duplicates list. When duplicates is non-null,
        // that list belongs to the event data and grows; when it is null, the notStored list
        // itself is used.
        if (notStored != null) {
            duplicateCount += notStored.size();
            if (duplicates != null) {
                duplicates.addAll(notStored);
            } else {
                duplicates = notStored;
            }
        }

        List<ScmChangeSetInfoWrapper> wrappers = new ArrayList<ScmChangeSetInfoWrapper>();
        // sum of all the diffsizes
        UniDiffParser.DiffStats summary = new UniDiffParser.DiffStats();
        // the changesets skipped as duplicates
        List<ScmChangeSetDto> removed = new ArrayList<ScmChangeSetDto>();
        // foreach changeset of the commit
        for (int i = 0; i < allChangeSetCount; i++) {
            ScmChangeSetDto changeset = changesets.get(i);
            boolean duplicate = false;
            if (duplicates != null && duplicates.contains(changeset)) {
                // The match is removed from the working list so later contains checks scan less.
                // Because notStored entries were merged in above, changesets that were not stored
                // also take this branch and get no wrapper.
                duplicates.remove(changeset); // not to search it anymore
                removed.add(changeset); // not relevant at data context
            } else {
                // Get the matching diff!
                String diffRaw = null;
                if (diffs != null) {
                    // The diff for changeset i is normally diffs[i], but a revision listed in
                    // changesetToDiffIndex overrides that position. An index past the end, such as
                    // 3 with three diffs, leaves diffRaw null, so the wrapper has no diff.
                    int diffIndex = i;
                    if (changesetToDiffIndex != null && changesetToDiffIndex.containsKey(changeset.getRevision())) {
                        diffIndex = changesetToDiffIndex.get(changeset.getRevision());
                    }
                    if (diffs.size() - 1 >= diffIndex) {
                        diffRaw = diffs.get(diffIndex);
                    }
                }

                boolean computeStats = (notStored == null || !notStored.contains(changeset)) && !duplicate;
                // build the single ScmChangeSetInfoWrapper to the collection of wrappers
                ScmChangeSetInfoWrapper wrapper = getWrapperForChangeSet(changeset, repository, diffRaw, computeStats);
                wrappers.add(wrapper);
                // The push totals are the sums of each wrapper's added and removed line counts.
                summary.linesAdded += wrapper.getSummarizedStats().linesAdded;
                summary.linesRemoved += wrapper.getSummarizedStats().linesRemoved;
            }
        }

        // Remove the removed changesets from the wrappers
        List<ScmChangeSetInfoWrapper> finalWrappers = new ArrayList<ScmChangeSetInfoWrapper>();
        // A second pass drops any wrapper whose changeset was removed or was not stored.
        for (ScmChangeSetInfoWrapper w : wrappers) {
            // leave out duplicates and erronous ones
            if (!removed.contains(w.getChangeSet()) && (notStored == null || !notStored.contains(w.getChangeSet()))) {
                finalWrappers.add(w);
            }
        }

        // sort them based on date time
        Collections.sort(finalWrappers, new Comparator<ScmChangeSetInfoWrapper>() {
            @Override
            public int compare(ScmChangeSetInfoWrapper o1, ScmChangeSetInfoWrapper o2) {
                // Orders wrappers newest first: when o2 was submitted before o1, o1 sorts ahead.
                // Equal timestamps compare as equal, and null wrappers go to the front.
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                } else {
                    if (o2.getChangeSet().getSubmittedAt().equals(o1.getChangeSet().getSubmittedAt())) {
                        return 0;
                    } else {
                        return o2.getChangeSet().getSubmittedAt().before(o1.getChangeSet().getSubmittedAt()) ? -1 : 1;
                    }
                }
            }
        });

        // set the context
        context.put("wrappers", finalWrappers);
        context.put("summarizedStats", summary);

        context.put("push", push);

        context.put("notStored", notStored);
        // The template sees 0 here only when both duplicates and notStored were null.
        context.put("duplicateCount", duplicates == null ? 0 : duplicateCount);
        // This counts the wrappers actually displayed, not the changesets in the push.
        context.put("changeSetCount", finalWrappers.size()); // number of displayed items

        // in case is a pull request
        ScmPullRequestDto pullRequest = eventData.pullRequest;
        context.put("isPullRequest", pullRequest != null);
        context.put("pullRequest", pullRequest);
        // True when every examined changeset was filtered out and at least one was a duplicate or
        // was not stored.
        context.put("allRemoved", finalWrappers.size() == 0 && duplicateCount != 0);

        // deleted and created branches
        context.put("deletedBranches", eventData.deletedBranches);
        context.put("newBranches", eventData.newBranches);
    }

    /**
     * Fill the wrapper object.
     *
     * @param changeset
     * @param repository
     * @param diffRaw
     * @param computeStats
     * @return the ScmChangeSetInfoWrapper
     */
    private ScmChangeSetInfoWrapper getWrapperForChangeSet(ScmChangeSetDto changeset, ScmRepositoryDto repository, String diffRaw, boolean computeStats) {
        // Diff HTML and statistics are computed only for a non-blank diff with computeStats set.
        // Otherwise the wrapper carries null HTML, null per-file statistics and a freshly
        // constructed summary.
        boolean onlyEolsChanged = false;
        boolean binaryFile = false;
        String diffHtml = null;

        InlineUnidiffRenderer diffRenderer = new InlineUnidiffRenderer();
        Map<String, UniDiffParser.DiffStats> diffStats = null;
        UniDiffParser.DiffStats summarized = new UniDiffParser.DiffStats();

        if (StringUtils.isNotBlank(diffRaw) && computeStats) {
            ScmProvider.DiffCapabilities diffCaps = scmRepositoryManager.getDiffCapabilities(repository);

            UniDiffParserMultiFiles parser = new UniDiffParserMultiFiles();

            // Whether file names in the diff carry a prefix depends on the repository's provider,
            // and the parser strips the prefix only when they do.
            parser.setRemoveFileNamePrefix(diffCaps.isFileNameHasPrefix());
            parser.parse(diffRaw);

            diffStats = parser.getFilesToStats();
            diffHtml = diffRenderer.generateHtml(diffRaw);
            summarized = parser.summarize();
        }

        if (diffHtml != null) {
            // A leading marker in the rendered output is cut off and recorded as a flag instead.
            // The end-of-line marker is checked before the binary one, so at most one flag is set.
            if (diffHtml.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
                diffHtml = diffHtml.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
                onlyEolsChanged = true;
            } else if (diffHtml.startsWith(DiffGenerator.BINARY_FILE)) {
                diffHtml = diffHtml.substring(DiffGenerator.BINARY_FILE.length());
                binaryFile = true;
            }
        }

        // get the old and new revision
        Set<ScmChangeFileDto> files = changeset.getChangeFiles();
        // Both revisions stay empty strings when the changeset has no change files.
        String oldRevision = "";
        String newRevision = "";

        if (files != null) {
            ScmChangeFileDto f = null;

            // Takes the first file in the set's iteration order, but the first modified ("M") file
            // wins and stops the search. For example, files iterated as added, modified, deleted
            // yield the modified file's revisions.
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
     * Only for managed repositories, finds directories that were added as a copy of a directory
     * deleted in the same commit. It then asks the repository controller to rename each one from
     * the old path to the new path. Any exception is logged and not rethrown, so the commit email
     * is still sent.
     */
    protected void checkSvnAcl(ScmChangeSetDto commit) {
        // The repository is reloaded by id; a commit without a repository passes a null id, which
        // leads to the warning below when the lookup returns null.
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

        try {
            // check if a directory is renamed
            ScmRepositoryController controller = scmRepositoryManager.getController(repository);

            for (ScmChangeFileDto dto : commit.getChangeFiles()) {
                boolean isDirectory = "dir".equals(dto.getKind());
                String oldName = StringUtils.trimToNull(dto.getCopyPath());

                // rename if a directory is added as a copy of a deleted one
                if (isDirectory && "A".equals(dto.getAction()) && oldName != null) {
                    for (ScmChangeFileDto check : commit.getChangeFiles()) {
                        if ("D".equals(check.getAction()) && "dir".equals(check.getKind()) && oldName.equals(check.getPath())) {
                            controller.renameDirectory(repository, dto.getPath(), oldName);
                            break;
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
        // Synchronizations started by the build system send no mail.
        if (SCMSynchResult.CAUSE.BUILD.equals(event.getData().getCause())) {
            log.debug("Not sending emails about the SCM synchronization, because it is initiated by the build system:" + event.getData());
            return;
        }

        VelocityContext context = new VelocityContext();
        context.put("user", event.getUser());

        ScmRepositoryDto repository = event.getSource();
        // The project falls back to the event's secondary source when the repository has none.
        ProjectDto project = repository.getProject();
        if (project == null) {
            project = event.getSecondarySource();
        }

        context.put("project", project);
        context.put("repository", repository);

        SCMSynchResult result = event.getData();

        context.put("success", result.isSuccess());
        context.put("out", result.getOut());

        String description = null;
        String module = null;

        // Only project creation and plain synchronization set a description and a module; other
        // causes leave both null.
        switch (result.getCause()) {
        case PROJECT_CREATION:
            description = "Project creation and SCM repository synchronization";
            module = "project";
            break;
        case SCM_SYNCHRONIZATION:
            description = "SCM repository synchronization";
            module = "source";
            break;
        default:
            break;
        }

        context.put("description", description);
        context.put("hasSCMRepository", result.isHasSCMRepository());
        context.put("module", module);

        RepositorySynchState stats = result.getProjectSynchState();
        // The changeset count is read from the DAO at the time the mail is sent.
        Integer numChangeSets = scmChangeSetDao.findChangeSetCountByRepository(repository.getId());

        context.put("numChangeSets", numChangeSets);

        // Runtime is measured from the synch state's start date to now and reported in whole
        // seconds, so 12,345 ms becomes 12.
        long runtime = System.currentTimeMillis() - stats.getStartDate().getTime();

        context.put("runtime", (int)(runtime / 1000L));

        // email recipients
        Set<Object> to = new HashSet<Object>();
        // The only recipient is the user who triggered the synchronization.
        to.add(event.getUser());

        emailNotifications.sendEmails(event.getUser(), null, to, "scm_checkout_finished_email_script.groovy", "scm_checkout_finished_email_subject.vm",
                "scm_checkout_finished_email_body.vm", context, false, ReferenceDto.of(repository), false);

    }

    public int getMaxDiffSizesInEmail() {
        return maxDiffSizesInEmail;
    }

    public void setMaxDiffSizesInEmail(int maxDiffSizesInEmail) {
        this.maxDiffSizesInEmail = maxDiffSizesInEmail;
    }
}
