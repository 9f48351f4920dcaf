/*
 * Stores and queries source-control change sets (commits and pushes), which are kept as tracker
 * items. Writes, deletes and id lookups go to the injected tracker item DAO. Searches by
 * repository, revision, branch, directory entry or date run named queries that return change set
 * ids, and those ids are then loaded through findById. Loaded items pass through narrow, which
 * keeps only change sets whose repository resolves in the caller's EntityCache and passes its
 * permission check, then sorts them. setTrackerItemDao must run before any delegating method,
 * because getInstance hands out an instance built without that DAO.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.scm.ScmDirEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Besides the DAO contract, it implements the tracker item DAO's DeferredIdSetter for repositories
 * and change sets. This lets it pass itself into the bulk create path, where setIds fills in the
 * ids of the created rows.
 */
public class ScmChangeSetDaoImpl extends AbstractDao
    implements ScmChangeSetDao, TrackerItemDaoImpl.DeferredIdSetter<ScmRepositoryDto, ScmChangeSetDto> {

    private static final Logger logger = Logger.getLogger(ScmChangeSetDaoImpl.class);

    /**
     * Repository types whose revision strings are unique within one repository. Only for these
     * does create(repository, changeSets) take the bulk path, which maps created rows back to
     * change sets by revision. The set is unmodifiable.
     */
    public static final Set<TrackerTypeDto> REPOS_WITH_UNIQUE_REVISIONS = Collections.unmodifiableSet(new HashSet<TrackerTypeDto>(
            Arrays.asList(TrackerTypeDto.SUBVERSION, TrackerTypeDto.MERCURIAL, TrackerTypeDto.GIT)));

    /**
     * Shared instance created with the protected constructor. Its trackerItemDao stays null until
     * setTrackerItemDao is called on it.
     */
    private static final ScmChangeSetDao instance = new ScmChangeSetDaoImpl();

    /**
     * Delegate for all writes and item loads. Methods that use it throw NullPointerException while
     * it is unset.
     */
    private TrackerItemDaoImpl trackerItemDao;

    public static ScmChangeSetDao getInstance() {
        return instance;
    }

    protected ScmChangeSetDaoImpl() {
    }

    /**
     * Setter injection of the tracker item DAO. It must happen before create, update, delete or
     * any find method that loads items.
     */
    public void setTrackerItemDao(TrackerItemDaoImpl trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    @Override
    public void create(ScmChangeSetDto changeSet) {
        // A single change set is stored like any other tracker item.
        trackerItemDao.create(changeSet);
    }

    @Override
    @Deprecated
    public void create(Collection<ScmChangeSetDto> changeSets) {
        // A null or empty collection is a no-op, so no transaction or query is started.
        if (changeSets == null || changeSets.size() <= 0) {
            // nothing to do here
            return;
        }

        // 1. First: check whether the import contains only one repository in all the items
        // 2. Second: check whether all items in the import are Commits
        ScmRepositoryDto repository = null;
        // The loop decides whether the whole batch consists of COMMITs from a single repository.
        // Example: three commits in repository A leave repository = A and isCommit = true. A
        // commit in A followed by one in B resets repository to null. Any PUSH sets isCommit to
        // false. Both of the last two stop the scan early.
        boolean isCommit = true;
        for (ScmChangeSetDto changeSet : changeSets) {
            // this impl will work only if there are only COMMIT items specified
            if (IdentifiableDto.equals(changeSet.getType(), ScmChangeSetDto.COMMIT)) {
                if (repository == null) {
                    // 1.st iter: remember the first item
                    repository = changeSet.getRepository();
                } else if (!IdentifiableDto.equals(changeSet.getRepository(), repository)) {
                    // 2. iter: check whether the items have the same repositories
                    repository = null;
                    // there are multiple repositories, so this fork is useless:
                    // => break now
                    break;
                }
            } else {
                // 3. iter: check whether the items are all COMMITs
                isCommit = false;
                // found another type => this feature fork is useless
                // => break now
                break;
            }
        }

        // Passing a null repository makes the two-argument create fall back to the per-item path.
        // That happens for mixed repositories and for any non-commit item.
        create(repository != null && isCommit ? repository : null, changeSets);
    }

    @Override
    public void create(ScmRepositoryDto repository, Collection<ScmChangeSetDto> changeSets) {
        // The bulk path needs both a repository and a type from REPOS_WITH_UNIQUE_REVISIONS.
        // Example: a Git repository goes to trackerItemDao.create(repository, changeSets, this). A
        // null repository, or a type outside the set, goes to the plain collection create.
        if (repository != null && REPOS_WITH_UNIQUE_REVISIONS.contains(repository.getType()))
            // this code assumes that all the revision numbers are unique in a repository
            trackerItemDao.create(repository, changeSets, this);
        else
            // sorry: we cannot assure the uniqueness of change revisions,
            // so let use the typical logic
            trackerItemDao.create(changeSets);
    }

    @Override
    @Deprecated
    public void setIds(final TransactionStatus transaction, ScmRepositoryDto repository,
            Collection<ScmChangeSetDto> changeSets) throws Exception {
        // Returns without touching any change set when the repository has no id or the collection
        // is empty.
        if (repository == null || repository.getId() == null || changeSets == null || changeSets.size() <= 0) {
            // nothing to do here
            return;
        }

        // Try to look up using the repository id only => it may reduce the number of result rows
        // for the 'IN (... 987654321 values ...)' typed select statements
        List<NamedDto> found;
        // Above 500 change sets, every revision of the repository is fetched by repository id
        // instead of sending an IN list of all revision names. At 500 or fewer, the query is
        // restricted to the repository id and the revision names from PersistenceUtils.grabNames.
        if (changeSets.size() > 500) {
            found = findListById("findChangeRevisionsInRepository", repository.getId());
        } else {
            Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("repositoryId", repository.getId());
            parameters.put("revisionIds", PersistenceUtils.grabNames(changeSets));

            found = findList("findChangeRevisions", parameters);
        }
        // When nothing matches, no id is assigned and no error is raised.
        if (found == null || found.size() <= 0) {
            // no results are found in the system => nothing to do here
            return;
        }

        // create a revision id index
        Map<String, NamedDto> revisions = NamedDto.createLookupMap(found, true);
        // Every change set with a revision must match a found row that still has an id. Otherwise
        // an IllegalArgumentException stops the loop, and ids already assigned in earlier
        // iterations stay set.
        for (ScmChangeSetDto changeSet : changeSets) {
            // A change set without a revision is only logged. It keeps a null id and the loop goes
            // on.
            if (changeSet.getRevision() == null) {
                logger.error("revision of the changeset object is empty: <" + changeSet + ">");
            } else {
                NamedDto revision = revisions.get(changeSet.getRevision());
                // Two cases throw. A revision absent from the lookup map is reported as invalid. A
                // matched row whose id is already null is reported as a duplicate.
                if (revision == null) {
                    // found a new revision => it has no id
                    throw new IllegalArgumentException("Repository " + repository + " change set " + changeSet + ": Invalid revision/name: " + changeSet.getRevision());
                } else if (revision.getId() == null) {
                    // found a revision with duplicate names in the same repository
                    throw new IllegalArgumentException("Repository " + repository + " change set " + changeSet + ": Duplicate revision/name: " + changeSet.getRevision() );

                } else {
                    // found the object id => store it into the imported entity
                    changeSet.setId(revision.getId());

                    // mark this revision as processed
                    revision.setId(null);
                }
            }
        }
    }

    @Override
    public void update(ScmChangeSetDto changeSet) {
        // Updates and deletes pass straight through to the tracker item DAO.
        trackerItemDao.update(changeSet);
    }

    @Override
    public void update(Collection<ScmChangeSetDto> changeSets) {
        trackerItemDao.update(changeSets);
    }

    @Override
    public void delete(Integer changeSetId, UserDto remover) {
        trackerItemDao.delete(changeSetId, remover);
    }

    @Override
    public void delete(Collection<?> changeSets, UserDto remover) {
        trackerItemDao.delete(changeSets, remover);
    }

    @Override
    public void deleteByRepositoryId(Integer repositoryId) {
        // A null repository id deletes nothing.
        if (repositoryId != null) {
            deleteByRepositories(Collections.singleton(repositoryId));
        }
    }

    @Override
    public void deleteByRepositories(Collection<?> repositories) {
        // grabIds reduces the argument to Integer ids. deleteByRepositoryId already passes plain
        // Integer ids here.
        final List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
        if (repositoryIds != null && repositoryIds.size() > 0) {
            // All deletions share one transaction. Rows that point at the repositories' tracker
            // items go first (navigation history, associations, references, activities, ratings,
            // labels), then the items and their field values, and finally the attachments left
            // without an item.
            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    // tracker_nav_history
                    batch(transaction, 3, 200, "deleteTrackerItemsNavigationHistory", repositoryIds);

                    // task_task_ref
                    batch(transaction, 3, 200, "deleteTrackerItemsAssociations", repositoryIds);
                    batch(transaction, 3, 200, "deleteAssociationsToTrackerItems", repositoryIds);

                    // ref
                    batch(transaction, 3, 200, "deleteTrackerItemsReferences", repositoryIds);
                    batch(transaction, 3, 200, "deleteReferencesToTrackerItems", repositoryIds);

                    // task_act
                    batch(transaction, 3, 200, "deleteTrackerItemsActivities", repositoryIds);

                    batch(transaction, 3, 200, "deleteTrackerItemsRatings", repositoryIds);
                    batch(transaction, 3, 200, "deleteTrackerItemsLabels", repositoryIds);

                    // task, task_field_value, ...
                    batch(transaction, 3, 200, "deleteTrackerItemsByTracker", repositoryIds);

                    // abandonated attachments
                    batch(transaction, 3, 200, "deleteOrphanedTrackerItemAttachments", repositoryIds);

                    return null;
                }
            });

            // After the transaction commits, every tracker item in the session cache is dropped,
            // since any of them could be a deleted change set. The cache is null when no session
            // cache is available, hence the check.
            SessionCache cache = SessionCache.getInstance();
            if (cache != null) {
                cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
            }
        }
    }

    @Override
    public List<ScmChangeSetDto> findAll() {
        return null;
    }

    @Override
    public List<ScmChangeSetDto> findAll(UserDto user) {
        // Returns change sets submitted by the given user. They come from findByUser with
        // SUBMITTED_BY and are narrowed with the EntityCache obtained for no user.
        return narrow(EntityCache.getInstance(null), trackerItemDao.findByUser(null, TrackerItemDao.SUBMITTED_BY, user, true, null, null, null, null, null, 0));
    }

    @Override
    public ScmChangeSetDto findById(Integer id) {
        // Loads with no user, which is passed on as null to the user-aware overload.
        return findById(null, id);
    }

    @Override
    public ScmChangeSetDto findById(UserDto user, Integer id) {
        // Returns null when the item is missing, is not a change set, has a repository the cache
        // cannot resolve, or fails the permission check in narrow.
        return narrow(EntityCache.getInstance(user), trackerItemDao.findById(user, id));
    }

    @Override
    public List<ScmChangeSetDto> findById(Collection<?> ids) {
        return findById(null, ids);
    }

    @Override
    public List<ScmChangeSetDto> findById(UserDto user, Collection<?> ids) {
        return narrow(EntityCache.getInstance(user), trackerItemDao.findById(user, ids));
    }

    @Override
    public List<ScmChangeSetDto> findByTrackerItem(UserDto user, Integer trackerItemId, int page, int pageSize) {
        // Wraps the single tracker item id in a list and reuses the multi-item search.
        return findByTrackerItems(user, PersistenceUtils.createSingleItemList(trackerItemId), page, pageSize);
    }

    @Override
    public List<ScmChangeSetDto> findByTrackerItems(UserDto user, Collection<?> trackerItemIds, int page, int pageSize) {
        // Tracker item ids are reduced to a paged list of linked change set ids, which are then
        // loaded through findById. Permission filtering there can leave a page shorter than
        // pageSize.
        trackerItemIds = PersistenceUtils.grabIds(trackerItemIds);
        if (trackerItemIds != null && !trackerItemIds.isEmpty()) {
            Map<String, Object> parameters = new HashMap<String, Object>(2);
            parameters.put("trackerItemIds", trackerItemIds);

            List<Integer> changeSetIds = findList("findScmChangeSetIdsByTaskIds", parameters, page, pageSize);
            return findById(user, changeSetIds);
        }
        return Collections.emptyList();
    }

    @Override
    public Integer findChangeSetCountByProject(Integer projectId) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("projectId", projectId);

        // A null count from the query is returned as 0.
        Integer count = (Integer) findObject("findScmChangeSetCount", params);
        return (count != null ? count : 0);
    }

    @Override
    public Integer findChangeSetCountByRepository(Integer repositoryId) {
        // Counts the repository's commits with every other filter left null, so getQueryParams
        // adds only type and repositoryId.
        return findChangeSetCountByQuery(null, repositoryId, null, null, null, null, null);
    }

    /**
     * Builds the parameter map shared by the count and id queries. type is always the COMMIT id,
     * and every other filter is added only when present. userName is dropped only when null or
     * empty, while pattern and branchOrTag are also dropped when only whitespace.
     */
    protected Map<String, Object> getQueryParams(Integer repositoryId, Collection<?> changeSetIds,
            String userName, Integer userId, Date after, Date before, String pattern, String branchOrTag) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("type", ScmChangeSetDto.COMMIT.getId());

        // Change set ids go in as a ready-made IN clause on SCS.id rather than as a list
        // parameter, and only when at least one id remains.
        changeSetIds = PersistenceUtils.grabIds(changeSetIds);
        if (changeSetIds != null && changeSetIds.size() > 0)
            parameters.put("scmChangeSetIdInClause", getInClause("SCS.id", changeSetIds));

        if (repositoryId != null) {
            parameters.put("repositoryId", repositoryId);
        }

        if (!StringUtils.isEmpty(userName)) {
            parameters.put("userName", userName);
        }

        if (userId != null) {
            parameters.put("userId", userId);
        }

        if (before != null) {
            parameters.put("before", before);
        }
        if (after != null) {
            parameters.put("after", after);
        }

        if (StringUtils.isNotBlank(pattern)) {
            // The pattern is upper-cased before the database provider escapes it. Example:
            // "src/Foo" becomes "SRC/FOO", then escaped.
            parameters.put("pattern", getDatabaseProvider().escapeString(pattern.toUpperCase()));
        }

        if (StringUtils.isNotBlank(branchOrTag)) {
            parameters.put("branchOrTag", branchOrTag);
        }

        return parameters;
    }

    @Override
    public Integer findChangeSetCountByQuery(Collection<?> changeSetIds, Integer repositoryId,
            String userName, Date after, Date before, String filePattern, String branchOrTag) {
        // userId is passed as null, so this count never filters by submitter id.
        Map<String, Object> parameters = getQueryParams(repositoryId, changeSetIds,
                userName, null, after, before, filePattern, branchOrTag);

        Integer count = (Integer) findObject("findScmChangeSetCount", parameters);
        return (count != null ? count : 0);
    }

    @Override
    public List<ScmChangeSetDto> findByQuery(Collection<?> changeSetIds, Integer repositoryId,
            String userName, Date after, Date before, String filePattern,
            int page, int pageSize, String branchOrTag) {
        Map<String, Object> parameters = getQueryParams(repositoryId, changeSetIds,
                userName, null, after, before, filePattern, branchOrTag);

        // Ids for the requested page are loaded with a null user.
        List<ScmChangeSetDto> result = findById(null,
                findList("findScmChangeSetIds", parameters, page, pageSize));
        return result;
    }

    @Override
    public List<ScmChangeSetDto> findPushs(UserDto user, Collection<?> repositories, Collection<?> pushers, Date since, Date until) {
        // Stays an immutable empty list unless at least one repository or pusher id is given, so
        // no query runs without either filter.
        List<ScmChangeSetDto> result = Collections.emptyList();

        List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
        List<Integer> pusherIds = PersistenceUtils.grabIds(pushers);

        // at least one of the repositories and/or pushers MUST be specified
        if ((repositoryIds != null && repositoryIds.size() > 0) || (pusherIds != null && pusherIds.size() > 0)) {
            Criteria criteria = new Criteria();
            if (repositoryIds != null && repositoryIds.size() > 0)
                criteria.add(Restrictions.in("TASK.type_id", repositoryIds));
            if (pusherIds != null && pusherIds.size() > 0)
                criteria.add(Restrictions.in("TASK.submitted_by", pusherIds));
            if (since != null)
                criteria.add(Restrictions.ge("TASK.submitted_at", since));
            if (until != null)
                criteria.add(Restrictions.le("TASK.submitted_at", until));

            // The change set kind is matched through TASK.priority. Here only PUSH entries are
            // kept.
            criteria.add(Restrictions.eq("TASK.priority", ScmChangeSetDto.PUSH.getId()));

            // restrict to tracker descriptor ids between 900 and 910
            criteria.add(Restrictions.between("TRACKER.desc_id", 900, 910));

            // Matching items are narrowed for the given user, which drops those the user may not
            // see.
            result = narrow(EntityCache.getInstance(user), trackerItemDao.findByCriteria(user, criteria));
        }

        return result;
    }

    @Override
    public Date findLastPushDateByRepository(Integer repositoryId) {
        Date lastPushDate = null;
        if (repositoryId != null) {
            // Uses the multi-repository query with one id. When that repository has no push, the
            // lookup in the returned map gives null.
            lastPushDate = findLastPushDateByRepositories(Collections.singletonList(repositoryId)).get(repositoryId);
        }
        return lastPushDate;
    }

    @Override
    public Map<Integer, Date> findLastPushDateByRepositories(Collection<?> repositories) {
        return findLastChangeSetDateByRepositories(repositories, ScmChangeSetDto.PUSH.getId());
    }

    @Override
    public List<ScmChangeSetDto> findPushedChangeSets(UserDto user, ScmChangeSetDto push) {
        List<ScmChangeSetDto> result = Collections.emptyList();

        // Only a persisted change set of type PUSH is expanded. Its sub-items are its change sets,
        // narrowed for the user. Any other input yields an empty list.
        if (push != null && push.getId() != null && ScmChangeSetDto.PUSH.equals(push.getType())) {
            List<TrackerItemDto> children = trackerItemDao.findSubItems(user, push);
            result = narrow(EntityCache.getInstance(user), children);
        }

        return result;
    }

    @Override
    public Date findLastCommitDateByRepository(Integer repositoryId) {
        Date lastCommitDate = null;
        if (repositoryId != null) {
            // Same single-id shortcut as the push date lookup, but for COMMIT entries.
            lastCommitDate = findLastCommitDateByRepositories(Collections.singletonList(repositoryId)).get(repositoryId);
        }
        return lastCommitDate;
    }

    @Override
    public Map<Integer, Date> findLastCommitDateByRepositories(Collection<?> repositories) {
        return findLastChangeSetDateByRepositories(repositories, ScmChangeSetDto.COMMIT.getId());
    }

    /**
     * Maps repository id to the date of its latest change set of the given type, in a TreeMap
     * ordered by repository id. Repositories without rows are absent. With no ids or no rows, the
     * immutable empty map is returned.
     */
    public Map<Integer, Date> findLastChangeSetDateByRepositories(Collection<?> repositories, Integer type) {
        Map<Integer, Date> result = Collections.emptyMap();
        List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
        if (repositoryIds != null && repositoryIds.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("repositoryIds", repositoryIds);
            params.put("type", type);

            List<IdentifiableFieldValueDto> found = findList("findLastScmChangeSetDateByRepository", params);
            if (found != null && found.size() > 0) {
                result = new TreeMap<Integer, Date>();
                for (IdentifiableFieldValueDto repository : found) {
                    result.put(repository.getId(), repository.getDateValue());
                }
            }
        }
        return result;
    }

    @Override
    public PaginatedDtoList<ScmChangeSetDto> findChangeSetPage(UserDto user, Integer repositoryId,
            Collection<?> changeSetIds, final String userName, Integer userId,
            Date after, Date before, String filePattern, String branchOrTag, int page, int pageSize) {
        List<ScmChangeSetDto> commits = Collections.emptyList();
        Map<String, Object> parameters = getQueryParams(repositoryId, changeSetIds,
                userName, userId, after, before, filePattern, branchOrTag);

        // The total is counted first, and ids are fetched only when it is positive. This skips the
        // id query for empty results.
        Integer total = (Integer) findObject("findScmChangeSetCount", parameters);
        if (total != null && total > 0) {
            changeSetIds = findList("findScmChangeSetIds", parameters, page, pageSize);
            if (changeSetIds != null && changeSetIds.size() > 0)
                commits = findById(user, changeSetIds);
        }

        // The page argument is passed on as page + 1, so page 0 is handed over as 1. total is the
        // query count before permission narrowing, so commits can hold fewer entries than the
        // total implies.
        return new PaginatedDtoList<ScmChangeSetDto>(page + 1, pageSize, commits, total != null ? total : 0);
    }

    @Override
    public List<ScmChangeSetDto> findChangeSetsByBranch(final Integer repositoryId, String branch,
            String lastCommonRevision, String lastRevision, boolean includeFirst) {
        // lastCommonRevision is required and checked right away. The returned list is mutable,
        // except when the cuts below reduce it to a subList view.
        List<ScmChangeSetDto> changesets = new ArrayList<ScmChangeSetDto>();

        if (StringUtils.trimToNull(lastCommonRevision) == null) {
            throw new IllegalArgumentException("lastCommonRevision was empty");
        }

        // getQueryParams() sets "type" to COMMIT, so only commits on the branch are considered
        Map<String, Object> parameters = getQueryParams(repositoryId, null, null, null, null, null, null, branch);

        ScmChangeSetDto lastChangeSet = null;
        if (lastRevision != null && repositoryId != null) {
            // The requested end revision must exist and have a tag containing the branch name. An
            // empty branch also throws. Its submission time then bounds the query as
            // lastChangeSetDate.
            lastChangeSet = findByRevisionAndBranch(null, repositoryId, lastRevision, branch);
            if (lastChangeSet == null
                    || lastChangeSet.getTag() == null
                    || (branch == null || StringUtils.isEmpty(branch))
                    || !lastChangeSet.getTag().contains(branch)) {
                throw new IllegalArgumentException("Revision " + lastRevision
                        + " not found or is not on branch " + branch + " repositoryId <" + repositoryId + ">");
            }
            parameters.put("lastChangeSetDate", lastChangeSet.getSubmittedAt());
        }

        // An unknown common revision is tolerated. It adds no lastCommonDate bound, and the cut
        // below is skipped.
        ScmChangeSetDto lastCommon = findByRevision(null, repositoryId, lastCommonRevision);
        if (lastCommon != null) {
            parameters.put("lastCommonDate", lastCommon.getSubmittedAt());
        }

        if (parameters != null) {
            Integer count = (Integer) findObject("findScmChangeSetCount", parameters);
            if (count != null && count > 0) {
                Collection<?> ids = findList("findScmChangeSetIds", parameters);
                if (ids.size() > 0) {
                    // findById returns the change sets sorted
                    changesets.addAll(findById(ids));
                }
            }
        }

        // The list is cut just before the common ancestor, or just after it when includeFirst is
        // true. Example: [r5, r4, r3, r2] with lastCommon r2 at index 3 keeps [r5, r4, r3], or the
        // whole list with includeFirst. A lastRevision of r4 then leaves [r4, r3].
        int lastCommonIndex = changesets.indexOf(lastCommon);
        if (lastCommonIndex >= 0) {
            lastCommonIndex = includeFirst ? lastCommonIndex + 1 : lastCommonIndex;
            changesets = changesets.subList(0, lastCommonIndex);
        }

        // Drops the entries in front of the requested last revision, so the result runs from
        // lastChangeSet to the end of what remains after the cut above; empty when the cut
        // removed it.
        if (lastChangeSet != null) {
            int lastIndex = changesets.indexOf(lastChangeSet);
            changesets = lastIndex >= 0 ? changesets.subList(lastIndex, changesets.size()) : new ArrayList<ScmChangeSetDto>();
        }

        return changesets;
    }

    @Override
    public Map<String, ScmChangeSetDto> findByDirEntries(UserDto user, Integer repositoryId,
            String dirname, List<? extends ScmDirEntry> entries) {
        // An immutable empty map is returned when the repository id or entries are missing, or
        // nothing matches.
        Map<String, ScmChangeSetDto> result = Collections.emptyMap();

        if (repositoryId != null && entries != null && entries.size() > 0) {
            List<String> paths = new ArrayList<String>(entries.size());

            // The directory is normalised to end with "/", and a blank directory counts as none.
            // Example: "src" becomes "src/".
            dirname = StringUtils.trimToNull(dirname);
            if (dirname != null && !StringUtils.endsWith(dirname, "/")) {
                dirname = dirname + "/";
            }

            // Full paths are built for the query, and directory entries get a trailing "/".
            // Example: dir "main" under "src/" becomes "src/main/", and file "pom.xml" becomes
            // "src/pom.xml". Null entries and entries without a name are skipped.
            for (ScmDirEntry entry : entries) {
                if (entry != null && entry.getName() != null) {
                    StringBuilder buf = new StringBuilder(160);
                    if (dirname != null) {
                        buf.append(dirname);
                    }
                    buf.append(entry.getName());
                    if ("dir".equals(entry.getKind()) && !StringUtils.endsWith(entry.getName(), "/")) {
                        buf.append("/");
                    }
                    paths.add(buf.toString());
                }
            }

            if (paths.size() > 0) {
                Map<String, Object> params = new HashMap<String, Object>(4);
                params.put("repositoryId", repositoryId);
                params.put("paths", paths);

                List<NamedDto> found = findList("findScmChangeSetsPerDirEntry", params);
                if (found != null && found.size() > 0) {
                    // retrieve the latest change id for each defined file
                    Map<String, Integer> lastChangePerFile = new HashMap<String, Integer>(entries.size());
                    for (NamedDto change : found) {
                        String name = change.getName();
                        if (dirname != null) {
                            // The result key is turned back into the entry name by cutting the
                            // directory prefix and any trailing "/". Example: "src/main/" becomes
                            // "main". This relies on every returned name starting with dirname.
                            name = name.substring(dirname.length(),
                                    name.length() - (StringUtils.endsWith(name, "/") ? 1 : 0));

                        } else if (StringUtils.endsWith(name, "/")) {
                            name = name.substring(0, name.length() - 1);
                        }
                        // Only the first row returned for each name is kept. Later rows for the
                        // same name are ignored.
                        if (!lastChangePerFile.containsKey(name)) {
                            lastChangePerFile.put(name, change.getId());
                        }
                    }

                    // finally look up theis change set objects based on their ids
                    Map<Integer, ScmChangeSetDto> changeSets = PersistenceUtils.createLookupMap(findById(user, lastChangePerFile.values()));
                    if (changeSets != null && changeSets.size() > 0) {
                        result = new HashMap<String, ScmChangeSetDto>(lastChangePerFile.size());
                        for (Map.Entry<String, Integer> entry : lastChangePerFile.entrySet()) {
                            ScmChangeSetDto lastChangeSet = changeSets.get(entry.getValue());
                            if (lastChangeSet != null) {
                                result.put(entry.getKey(), lastChangeSet);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<ScmChangeSetDto> findByRevisions(UserDto user, Integer repositoryId, Collection<String> revisions) {
        List<ScmChangeSetDto> result = Collections.emptyList();
        if (repositoryId != null && revisions != null && revisions.size() > 0) {
            Collection<?> changeSetIds = null;

            // Above 500 revisions, all revisions of the repository are loaded and filtered in
            // memory rather than sent as one IN list.
            if (revisions.size() > 500) {
                // retrieve all revision ids in the given repository
                List<NamedDto> allRevisions = findListById("findChangeRevisionsInRepository", repositoryId);
                if (allRevisions != null && allRevisions.size() > 0) {
                    // create a revision id index
                    Map<String, NamedDto> changesPerRevision = NamedDto.createLookupMap(allRevisions);
                    // retainAll on the keySet view also removes the entries from the map, so
                    // values() then holds only the requested revisions.
                    changesPerRevision.keySet().retainAll(revisions);
                    changeSetIds = changesPerRevision.values();
                }
            } else {
                Map<String, Object> parameters = new HashMap<String, Object>(4);
                parameters.put("repositoryId", repositoryId);
                // Revision names are matched against the SCS.summary column through a string IN
                // clause.
                parameters.put("revisionInClause", getInStringClause("SCS.summary", revisions));

                changeSetIds = findList("findScmChangeSetIds", parameters);
            }
            result = findById(user, changeSetIds);
        }
        return result;
    }

    @Override
    public ScmChangeSetDto findByRevision(UserDto user, Integer repositoryId, String revision) {
        ScmChangeSetDto result = null;
        // Returns null when the repository id or revision is null, or when no row matches.
        if (repositoryId != null && revision != null) {
            Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("repositoryId", repositoryId);
            parameters.put("revision", revision);

            List<Integer> changeSetIds = findList("findScmChangeSetIds", parameters);
            if (changeSetIds != null && changeSetIds.size() > 0) {
                // Only the first matching id is loaded, even if several rows share the revision.
                result = findById(user, changeSetIds.get(0));
            }
        }
        return result;
    }

    public ScmChangeSetDto findByRevisionAndBranch(UserDto user, Integer repositoryId, String revision, String branch) {
        // With several matches, a warning is logged. The first change set whose tags contain the
        // branch exactly is returned, and otherwise the first match. A null branch always gives
        // the first match.
        List<ScmChangeSetDto> result = findByRevisions(user, repositoryId, PersistenceUtils.createSingleItemList(revision));
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() != 1) {
            logger.warn("Query " + repositoryId + "," + revision + " returned " + result.size() + " rows");
        }

        if (branch != null) {
            for (ScmChangeSetDto cs : result) {
                List<String> tags = Arrays.asList(cs.getTags());
                if (!tags.isEmpty() && tags.contains(branch)) {
                    return cs;
                }
            }
        }

        return result.get(0);
    }

    @Override
    public List<ScmChangeSetDto> findCommitsWithoutChanges(UserDto user, Integer repositoryId) {
        // Selects commits of one repository that have no task_field_value row with the given label
        // id.
        Criteria criteria = new Criteria();
        criteria.add(Restrictions.eq("TASK.type_id", repositoryId));
        criteria.add(Restrictions.eq("TASK.priority", ScmChangeSetDto.COMMIT.getId()));
        criteria.add(new Criterion("NOT EXISTS (SELECT 1 FROM task_field_value TFV WHERE TFV.task_id = TASK.id AND TFV.label_id = 1000101)"));

        return narrow(EntityCache.getInstance(user), trackerItemDao.findByCriteria(user, criteria));
    }

    @Override
    public Map<Integer, Integer> findChangeIntegrationId(Collection<?> changeSets) {
        Map<Integer, Integer> result = Collections.emptyMap();

        Set<Integer> changeSetIds = PersistenceUtils.grabIdSet(changeSets);
        if (changeSetIds != null && changeSetIds.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>(2);
            // Up to 500 ids are passed as a list parameter. Beyond that they go as an IN clause on
            // SCM.id.
            if (changeSetIds.size() <= 500)
                params.put("scmChangeSetIds", changeSetIds);
            else
                params.put("scmChangeSetIdInClause", getInClause("SCM.id", changeSetIds));

            List<ReferenceDto<?>> found = findList("findScmChangeIntegrationId", params);
            if (found != null && found.size() > 0) {
                result = new HashMap<Integer, Integer>(found.size());
                for (ReferenceDto<?> changeSet : found) {
                    // Rows without a change set id or type id are skipped. The result maps change
                    // set id to the reference row's type id.
                    if (changeSet != null && changeSet.getId() != null && changeSet.getTypeId() != null) {
                        result.put(changeSet.getId(), changeSet.getTypeId());
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateChangedFiles(final List<ScmChangeSetDto> changeSets) {
        if (changeSets != null && changeSets.size() > 0) {
            // The collector gathers the field values of all change sets. When it yields none,
            // nothing is written and the stored values are kept.
            TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
            for (ScmChangeSetDto changeSet : changeSets) {
                collector.add(changeSet);
            }
            final List<IdentifiableFieldValueDto> fieldValues = collector.getFieldValues();
            if (fieldValues != null && fieldValues.size() > 0) {
                doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        // Existing field values of these change sets are deleted before the new
                        // ones are inserted, in the same transaction. Inserting first would let
                        // the delete remove the fresh rows.
                        batch(transaction, 3, 100, "deleteItemFieldValues", changeSets);
                        batch(transaction, 1, 100, "createItemFieldValue", fieldValues);
                        return null;
                    }
                });
            }
            // Cached copies of the changed items are evicted, and the tracker item DAO cache is
            // cleared, even when no rows were written.
            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIdSet(changeSets));
            }
            trackerItemDao.clearCache();
        }
    }

    /**
     * Returns the subset of change set ids the user may see. With no user or no ids, the input
     * collection itself comes back unchanged.
     */
    public Collection<Integer> checkAccessPermissions(UserDto user, Collection<Integer> changeSetIds, Collection<Integer> projectIds) {
        Collection<Integer> result = changeSetIds;

        // skip this step if no permission check is needed: no user or no objects
        if (user != null && changeSetIds != null && changeSetIds.size() > 0) {
            // With a user and ids, the default is an empty set. More than 50 ids without project
            // ids therefore yields nothing.
            result = Collections.emptySet();
            // Up to 50 ids are checked by loading each change set for the user, which applies
            // narrow's permission test, and keeping the ids that survive.
            if (changeSetIds.size() <= 50) {
                result = PersistenceUtils.grabIdSet(findById(user, changeSetIds));

            } else if (projectIds != null && projectIds.size() > 0) {
                Map<String, Object> parameters = new HashMap<String, Object>(4);

                parameters.put("projectIds", projectIds);
                // Above 50 ids, repositories of the given projects are split into public ones and
                // possibly restricted ones. The restricted ones are kept only when the user's
                // EntityCache resolves them. Example: three repositories, one public, two
                // restricted, one of them visible, leave two.
                List<Integer> repositoryIds = findList("findRepositoryIds", parameters);
                if (repositoryIds != null && repositoryIds.size() > 0) {
                    parameters.clear();
                    // The map is cleared, so projectIds does not reach the public-repository
                    // query. The repository IN clause set here is later replaced by the filtered
                    // list.
                    parameters.put("repositoryIdInClause", getInClause("REP.id", repositoryIds));

                    // find the IDs of the non-restricted repositories
                    List<Integer> publicRepoIds = findList("findPublicRepositoryIds", parameters);

                    // the remaining ids are the repo ids that may be protected..
                    Set<Integer> privateRepoIds = new HashSet<Integer>(repositoryIds);
                    privateRepoIds.removeAll(publicRepoIds);

                    EntityCache cache = EntityCache.getInstance(user);

                    // preload these private repositories
                    cache.load(EntityCache.REPOSITORY_TYPE, privateRepoIds);

                    // remove all the protected repo ids - the user has no access permissions to them
                    Iterator<Integer> it = repositoryIds.iterator();
                    while (it.hasNext()) {
                        Integer repoId = it.next();
                        if (!publicRepoIds.contains(repoId) && (cache.getRepository(repoId) == null)) {
                            it.remove();
                        }
                    }

                    if (repositoryIds.size() > 0) {
                        // check the requested change set ids to be within the allowed repository ids:
                        parameters.put("scmChangeSetIdInClause", getInClause("SCS.id", changeSetIds));
                        parameters.put("repositoryIdInClause", getInClause("REP.id", repositoryIds));

                        // The final query intersects the requested ids with the allowed
                        // repositories.
                        result = findList("findScmChangeSetIds", parameters);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public ScmChangeSetStatsDto findChangeSetStatsByRepository(Integer repositoryId) {
        // All boundaries are derived from PersistenceUtils.getToday(). yesterday and last30Days
        // subtract one and thirty days of the year. Each Calendar is a clone, so today is not
        // changed.
        Calendar today = Calendar.getInstance();
        today.setTime(PersistenceUtils.getToday());

        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar thisWeek = (Calendar) today.clone();
        // Sets the day to the calendar's first day of the current week, and to day 1 of the month
        // and of the year below.
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());

        Calendar thisMonth = (Calendar) today.clone();
        thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getMinimum(Calendar.DAY_OF_MONTH));

        Calendar last30Days = (Calendar) today.clone();
        last30Days.add(Calendar.DAY_OF_YEAR, -30);

        Calendar thisYear = (Calendar) today.clone();
        thisYear.set(Calendar.DAY_OF_YEAR, thisYear.getMinimum(Calendar.DAY_OF_YEAR));

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("repositoryId", repositoryId);
        parameters.put("today", today.getTime());
        parameters.put("yesterday", yesterday.getTime());
        parameters.put("thisWeek", thisWeek.getTime());
        parameters.put("thisMonth", thisMonth.getTime());
        parameters.put("last30Days", last30Days.getTime());
        parameters.put("thisYear", thisYear.getTime());

        // One named query returns all counts for the repository as a single stats object.
        return (ScmChangeSetStatsDto) super.findObject("findScmChangeSetStats", parameters);
    }

    @Override
    public Map<UserDto, Integer> findChangeSetStatsByRepositoryGroupedBySubmitters(Integer repositoryId) {
        Map<UserDto, Integer> result = Collections.emptyMap();

        if (repositoryId != null) {
            // fallback for submitters that cannot be resolved
            UserDto systemUser = UserDaoImpl.getInstance().findByName("system");

            List<IdentifiableFieldValueDto> countsPerUser = findListById("findCommitStatsByRepositoryGroupedBySubmitters", repositoryId);
            if (countsPerUser != null && countsPerUser.size() > 0) {
                EntityCache cache = EntityCache.getInstance(null);
                // A TreeMap keyed by UserDto relies on UserDto being comparable.
                result = new TreeMap<UserDto, Integer>();
                // Each row carries a user id and, in its type id, a commit count. Counts for
                // unresolved users are summed under the system user. Example: rows (7, 2) and (9,
                // 4), both unresolved, give the system user 6.
                for (IdentifiableFieldValueDto entry : countsPerUser) {
                    UserDto user = cache.getUser(entry.getId());
                    if (user == null) user = systemUser;
                    if (result.containsKey(user)) {
                        Integer v = result.get(user);
                        if (v != null) {
                            result.put(user, new Integer(entry.getTypeId() + v));
                        } else {
                            result.put(user, entry.getTypeId());
                        }
                    } else {
                        result.put(user, entry.getTypeId());
                    }
                }
            }
        }
        return result;
    }

    protected ScmChangeSetDto narrow(EntityCache cache, TrackerItemDto item) {
        ScmChangeSetDto result = null;
        if (item instanceof ScmChangeSetDto) {
            // The change set's tracker id is looked up as a repository. An unresolved repository
            // hides the item.
            ScmRepositoryDto repository = cache.getRepository(item.getTracker().getId());
            // With no user in the cache, the repository only has to resolve. Otherwise
            // hasPermission is asked with the browse and view-changeset permissions.
            if (repository != null &&
                    (cache.getUser() == null ||
                            cache.hasPermission(repository,
                                    ScmRepositoryPermission.scm_repository_browse,
                                    ScmRepositoryPermission.scm_repository_view_changeset))) {
                result = (ScmChangeSetDto) item;
                // ReadOnlyDto instances are returned as they are. Others get the cached repository
                // set on them.
                if (!(result instanceof ReadOnlyDto)) {
                    // prefetch the repository object
                    result.setRepository(repository);
                }
            }
        }
        return result;
    }

    protected List<ScmChangeSetDto> narrow(EntityCache cache, Collection<TrackerItemDto> items) {
        List<ScmChangeSetDto> result = Collections.emptyList();
        if (items != null && items.size() > 0) {
            result = new ArrayList<ScmChangeSetDto>(items.size());
            // Items that narrow rejects are dropped. The survivors, or the empty list, are passed
            // through ScmChangeSetDto.sort.
            for (TrackerItemDto item : items) {
                ScmChangeSetDto changeSet = narrow(cache, item);
                if (changeSet != null) {
                    result.add(changeSet);
                }
            }
        }
        return ScmChangeSetDto.sort(result);
    }

    public ScmChangeSetDto checkPermissions(EntityCache cache, ScmChangeSetDto commit) {
        // Without a cache, a user or a commit, the commit is returned unchecked. Otherwise null is
        // returned when its repository cannot be resolved or fails the same permission test as
        // narrow.
        if (cache != null && cache.getUser() != null && commit != null) {
            ScmRepositoryDto repository = cache.getRepository(commit.getRepository());
            if (repository == null ||
                    !cache.hasPermission(repository,
                            ScmRepositoryPermission.scm_repository_browse,
                            ScmRepositoryPermission.scm_repository_view_changeset)) {
                commit = null;
            }
        }

        return commit;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

}
