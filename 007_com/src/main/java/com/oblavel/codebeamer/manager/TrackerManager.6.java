package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;

public class TrackerManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>,
    FilterHandler<TrackerDto>, ArtifactManager.Extension<TrackerDto> {

    public enum SpecialTrackerFilter {
        Children,
        Invisible,
        Worklog,
        Testruns,
        Repositories,
        Branch
    }

    /** orders by <code>(Project name, Tracker path)</code> */
    public static class TrackerComparator implements Comparator<TrackerDto> {

        private Collator collator;

        public TrackerComparator(Collator collator) {
            this.collator = collator;
        }


        /**
         * Nulls sort after non-null trackers, and two nulls are handled by the identity check. A
         * null project name sorts after any present name, and the path breaks ties.
         */
        @Override
        public int compare(TrackerDto t1, TrackerDto t2) {
            if (t1 == t2)
                return 0;

            if (t1 != null) {
                if (t2 != null) {
                    int diff = collateStrings(t1.getProject() != null ? t1.getProject().getName() : null, t2.getProject() != null ? t2.getProject().getName() : null);
                    if (diff == 0)
                        diff = collateStrings(t1.getPath(), t2.getPath());
                    return diff;
                }
            } else if (t2 != null) {
                return 1;
            }

            return -1;
        }

        /**
         * Falls back to natural String order when no collator is set; null strings sort last.
         */
        protected int collateStrings(String s1, String s2) {
            return s1 != null ? (s2 != null ? (collator != null ? collator.compare(s1, s2) : s1.compareTo(s2)) : -1)
                : (s2 != null ? 1 : 0);
        }

    }

    private TrackerDaoImpl trackerDao;

    private TrackerLayoutDaoImpl trackerLayoutDao;

    /**
     * Resolves the scope text that getPath uses as a tracker's path.
     */
    private ArtifactManager artifactManager;

    private TrackerItemManager trackerItemManager;

    /**
     * Returns the trackers in the project (all projects when null) where the user can add items
     * and may write the Supervisor field. When a supervisor is given, only trackers that
     * supervisor can also see are kept. Pull request trackers are dropped from the result.
     */
    public List<TrackerDto> findTrackersWithWritableSupervisor(UserDto user, ProjectDto project, UserDto supervisor) {
        Set<TrackerTypeDto.Kind> type = EnumSet.of(TrackerTypeDto.Kind.Tracker);
        // Only plain trackers are considered, and the user must hold issue_add on them; the result
        // is narrowed in place by the two retainAll calls below.
        Set<Integer> trackerIds = this.findTrackerIdsWhereUserHasAccess(user, project != null ? project.getId() : null,
                                                                        type, null, null, TrackerPermission.issue_add.bit());

        if (trackerIds != null && trackerIds.size() > 0) {
            if (supervisor != null) {
                Set<Integer> trackersWhereSupervisorCanSeeItems = this.findTrackerIdsByUserAndProject(supervisor, project, type, null, null);
                trackerIds.retainAll(trackersWhereSupervisorCanSeeItems);
            }

            // Skips the field access query once the supervisor filter has emptied the set.
            if (trackerIds.size() > 0) {
                // Both Boolean.TRUE flags ask for field access; the intersection leaves only
                // trackers where the Supervisor field is also open to the user.
                Set<Integer> trackersWithWritableSupervisor = this.findTrackerIdsWhereUserHasFieldAccess(user, project != null ? project.getId() : null,
                                                                                                         TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, null, Boolean.TRUE, Boolean.TRUE);
                trackerIds.retainAll(trackersWithWritableSupervisor);
            }

        }

        return this.onlyNotPullRequestTrackers(trackerDao.findById(user, trackerIds));
    }

    /**
     * Finds the trackers that has a Reference filter set on tracker items.
     *
     * @param user
     *            the user who is running the query.
     * @param trackerId
     *            the referenced tracker.
     * @param fieldPredicate
     *            to filter the reference fields if any
     * @return trackers which contain a Reference filter referencing the specified tracker. The field name
     * is the key in the result map and the trackers are the values.
     */
    public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Integer trackerId, org.apache.commons.collections.Predicate fieldPredicate) {
        // A null tracker id yields an empty immutable map and no query is run.
        return trackerId != null ? findReferencingTrackers(user, Collections.singletonList(trackerId), null, false, fieldPredicate) : Collections.<String, List<TrackerDto>>emptyMap();
    }

    /**
     * Finds the trackers that has a Reference filter set on tracker items.
     *
     * @param user
     *            the user who is running the query.
     * @param trackerId
     *            the referenced tracker.
     * @param special
     *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
     * @return trackers which contain a Reference filter referencing the specified tracker. The field name
     *         is the key in the result map and the trackers are the values.
     */
    public Map<String, List<TrackerDto>> findReferencingTrackers(final UserDto user, final Integer trackerId, final Set<SpecialTrackerFilter> special,
            boolean forInsert) {

        return trackerId != null
                ? findReferencingTrackers(user, Collections.singletonList(trackerId), special, forInsert,
                        null)
                : Collections.<String, List<TrackerDto>> emptyMap();

    }


    /**
     * Finds the trackers that has a Reference filter set on tracker items.
     *
     * @param user
     *            the user who is running the query.
     * @param trackerIds
     *            the trackers to check references.
     * @param special
     *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
     *
     * @return trackers which contain a Reference filter referencing the specified tracker. The field name
     *         is the key in the result map and the trackers are the values.
     */
    public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert) {
        return findReferencingTrackers(user, trackerIds, special, forInsert, null);
    }

    /**
     * Like findReferencingTrackers, but splits each reference's trackers by whether the user may
     * set the referring field on a new item. TRUE holds trackers with access and FALSE those
     * without. Trackers whose referring fields are all hidden, or whose reference filters reject
     * the target's tracker, are left out. A reference whose trackers were all left out is absent
     * from the result.
     */
    public Map<String, Map<Boolean, List<TrackerDto>>> findReferencingTrackersForCreation(UserDto user, Integer trackerId, Set<SpecialTrackerFilter> special, boolean forInsert,
            TrackerItemDto targetTrackerItem) {

        if (null == trackerId) {
            return Collections.emptyMap();
        }

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        final Map<String, Map<Boolean, List<TrackerDto>>> result = new HashMap<>();

        final Map<String, List<TrackerDto>> referencingTrackers = findReferencingTrackers(user, Collections.singletonList(trackerId),
                special, forInsert, null);

        // Inverts field id -> tracker ids into tracker id -> referring field ids, so each
        // referencing tracker can test every field that points at trackerId.
        final Map<String, Map<Integer, List<Integer>>> trackerReferenceFields = trackerLayoutDao.findReferencingFields(trackerId);
        final Map<Integer, List<Integer>> trackerIdReferringFieldIdsMap = new HashMap<>();
        for (final Map<Integer, List<Integer>> referringFieldIdTrackerIdsPair : trackerReferenceFields.values()) {
            for (final Map.Entry<Integer, List<Integer>> entrySet : referringFieldIdTrackerIdsPair.entrySet()) {
                Integer referringFieldId = entrySet.getKey();
                List<Integer> trackerIds = entrySet.getValue();

                for (final Integer currentTrackerId : trackerIds) {
                    if (trackerIdReferringFieldIdsMap.get(currentTrackerId) == null) {
                        trackerIdReferringFieldIdsMap.put(currentTrackerId, new ArrayList<>());
                    }
                    trackerIdReferringFieldIdsMap.get(currentTrackerId).add(referringFieldId);
                }

            }
        }

        for (final Map.Entry<String, List<TrackerDto>> entrySet : referencingTrackers.entrySet()) {

            final String referencingTrackersKey = entrySet.getKey();
            final List<TrackerDto> trackerDtos = entrySet.getValue();

            final Map<Boolean, List<TrackerDto>> resultPart = new HashMap<Boolean, List<TrackerDto>>();
            for (final TrackerDto tracker : trackerDtos) {

                // Assumes every tracker returned above also appears in this map; a tracker missing
                // from it would make the loop below throw.
                final List<Integer> referringFieldIds = trackerIdReferringFieldIdsMap.get(tracker.getId());
                // Access is OR-ed over all referring fields, so one writable field is enough.
                // hidden stays true only when every referring field is hidden.
                boolean hasReferringAccess = false;
                boolean hidden = true;
                boolean matchesReferenceFilter = true;
                for (final Integer referringFieldId : referringFieldIds) {

                    // A transient item stands in for a new item in this tracker; access is tested
                    // against it rather than against a stored item.
                    TrackerItemDto accessTestTrackerItem = new TrackerItemDto();

                    accessTestTrackerItem.setTracker(tracker);

                    WorkflowTransitionDto transition = null;
                    TrackerLayoutDto layout = null;

                    if (tracker.isUsingWorkflow()) {
                        // see if we can find a transition for the new item to get the initial status and so the layout
                        List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(null, user, accessTestTrackerItem);
                        // A single initial transition fixes the new item's status, and that status
                        // selects the layout. With several transitions the tracker's default
                        // layout is used instead.
                        if (null != initialTransitions && initialTransitions.size() == 1) {
                            transition = initialTransitions.get(0);
                        } else if (null != initialTransitions && initialTransitions.isEmpty()) {
                            // no initial transition: no item can be created in this tracker
                            hasReferringAccess = false;
                        }
                    }

                    if (null != transition) {
                        accessTestTrackerItem.setStatus(transition.getToStatus());
                        layout = resolver.getItemLayout(accessTestTrackerItem);
                    } else {
                        // This is the fallback when there is no workflow or no single initial
                        // transition. A null layout here would fail on getField below.
                        layout = this.findTrackerLayoutByTracker(user, tracker.getId());
                    }

                    TrackerLayoutLabelDto referringField = layout.getField(referringFieldId);
                    // The level 2 passed here is the access level tested on the new item's
                    // referring field.
                    final boolean hasAccess = resolver.hasAccess(accessTestTrackerItem, layout, referringField, 2);
                    if (hasAccess) {
                        hasReferringAccess = true;
                    }
                    // A null hidden flag counts as visible.
                    if (referringField.getHidden() == null || !referringField.getHidden()) {
                        hidden = false;
                    }

                    // Without a target item only access and visibility decide, and reference
                    // filters are not evaluated.
                    if (null != targetTrackerItem) {
                        // only resolve reference filters if we have a target tracker item
                        if (hasReferringAccess) {
                            BasicLayoutDto referrerLayout = resolver.getBasicLayout(tracker.getId());
                            if (null != referrerLayout) {
                                // if we have a layout for this tracker with the referring field
                                TrackerLayoutLabelDto referrerField = referrerLayout.getField(referringFieldId);
                                if (null != referrerField && referringField.getReferenceFilters() != null) {
                                    // and we have reference filters on the referring field, test them
                                    FilterPredicate<TrackerItemDto> predicate = trackerItemManager.getPredicate(referringField.getReferenceFilters(), true);
                                    // The item filter can revoke access already granted, so such a
                                    // tracker moves into the FALSE group.
                                    if (!predicate.apply(targetTrackerItem)) {
                                        hasReferringAccess = false;
                                    }
                                    // The tracker level filter instead drops the tracker from the
                                    // result entirely, whatever its access.
                                    FilterPredicate<TrackerDto> trackerPredicate = getPredicate(referringField.getReferenceFilters(), true);
                                    if (!trackerPredicate.apply(targetTrackerItem.getTracker())) {
                                        matchesReferenceFilter = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!hidden && matchesReferenceFilter) {
                    if (hasReferringAccess) {
                        if (resultPart.get(Boolean.TRUE) == null) {
                            resultPart.put(Boolean.TRUE, new ArrayList<TrackerDto>());
                        }
                        resultPart.get(Boolean.TRUE).add(tracker);
                    } else {
                        if (resultPart.get(Boolean.FALSE) == null) {
                            resultPart.put(Boolean.FALSE, new ArrayList<TrackerDto>());
                        }
                        resultPart.get(Boolean.FALSE).add(tracker);
                    }
                }
            }
            // A reference key is only added when at least one of its trackers survived.
            if (!resultPart.keySet().isEmpty()) {
                result.put(referencingTrackersKey, resultPart);
            }
        }

        return result;
    }

    /**
     * Finds the trackers that has a Reference filter set on tracker items.
     * The referencing fields are loaded with a single call.
     *
     * @param user
     *            the user who is running the query
     * @param trackerIds
     *            the trackers to check references.
     * @param special
     *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
     * @param fieldPredicate
     *            to filter the reference fields if any
     * @return trackers which contain a Reference filter referencing the specified tracker. The field name
     *         is the key in the result map and the trackers are the values.
     */
    public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert, org.apache.commons.collections.Predicate fieldPredicate) {
        return findReferencingTrackers(user, trackerIds, special, forInsert, fieldPredicate, null);
    }

    /**
     * Finds the trackers that has a Reference filter set on tracker items.
     * The referencing fields are loaded with a single call.
     *
     * @param user
     *            the user who is running the query
     * @param trackerIds
     *            the trackers to check references.
     * @param special
     *            special tracker categories to keep in the result (can be <code>null</code> to keep none of them)
     * @param fieldPredicate
     *            to filter the reference fields if any
     * @param targetItem
     *            the prospective target of the reference (can be null)
     * @return trackers which contain a Reference filter referencing the specified tracker. The field name
     *         is the key in the result map and the trackers are the values.
     */
    public Map<String, List<TrackerDto>> findReferencingTrackers(UserDto user, Collection<?> trackerIds, Set<SpecialTrackerFilter> special, boolean forInsert, org.apache.commons.collections.Predicate fieldPredicate, TrackerItemDto targetItem) {
        // Returns the immutable empty map when no referencing fields exist or everything is
        // filtered out; otherwise a TreeMap sorted by reference name.
        Map<String, List<TrackerDto>> result = Collections.emptyMap();
        Map<String, Map<Integer, List<Integer>>> m = this.trackerLayoutDao.findReferencingFields(trackerIds);
        if (m != null && m.size() > 0) {
            Map<String, Set<Integer>> trackerIdsPerReference = new HashMap<String, Set<Integer>>(m.size());
            Set<Integer> allTrackerIds = new TreeSet<Integer>();

            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

            for (Map.Entry<String, Map<Integer, List<Integer>>> entry : m.entrySet()) {
                Set<Integer> refTrackerIds = new TreeSet<Integer>();
                for (Map.Entry<Integer, List<Integer>> entry2 : entry.getValue().entrySet()) {
                    Integer fieldId = entry2.getKey();
                    List<Integer> trackerIdsPerField = entry2.getValue();
                    if (trackerIdsPerField != null && trackerIdsPerField.size() > 0) {
                        // The common true predicate is skipped to avoid loading a layout per
                        // tracker. The list is copied first so the DAO's list is not changed by
                        // remove.
                        if (fieldPredicate != null && fieldPredicate != PredicateUtils.truePredicate()) {
                            trackerIdsPerField = new ArrayList<>(trackerIdsPerField);
                            Iterator<Integer> iterator = trackerIdsPerField.iterator();
                            while (iterator.hasNext()) {
                                if (!fieldPredicate.evaluate(resolver.getTrackerLayout(iterator.next()).getField(fieldId))) {
                                    iterator.remove();
                                }
                            }
                        }
                        allTrackerIds.addAll(trackerIdsPerField);
                        refTrackerIds.addAll(trackerIdsPerField);
                    }
                }
                if (refTrackerIds.size() > 0) {
                    trackerIdsPerReference.put(entry.getKey(), refTrackerIds);
                }
            }
            // Null means no special categories are kept; an empty set makes every contains check
            // below false.
            if (special == null) {
                special = EnumSet.noneOf(SpecialTrackerFilter.class);
            } else if (special.contains(SpecialTrackerFilter.Children)) {
                // With Children requested, the queried trackers themselves are listed under the
                // Parent reference, merged with any existing Parent entry.
                Set<Integer> childTrackerIds = PersistenceUtils.grabIdSet(new Collection[] { trackerIds });
                Set<Integer> refTrackerIds = trackerIdsPerReference.get("Parent");
                if (refTrackerIds != null) {
                    refTrackerIds.addAll(childTrackerIds);
                } else {
                    trackerIdsPerReference.put("Parent", childTrackerIds);
                }
                allTrackerIds.addAll(childTrackerIds);
            }
            if (trackerIdsPerReference.size() > 0) {
                // all is true only when every special category is requested; then, for an
                // anonymous user, the per tracker filtering is skipped.
                final boolean all = EnumSet.allOf(SpecialTrackerFilter.class).equals(special);
                final EntityCache cache = EntityCache.getInstance(user);
                // Loads all trackers in one batch so the per reference lookups below read from the
                // cache.
                cache.load(EntityCache.TRACKER_TYPE, allTrackerIds);
                result = new TreeMap<String, List<TrackerDto>>();
                for (Map.Entry<String, Set<Integer>> entry : trackerIdsPerReference.entrySet()) {
                    List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, entry.getValue());
                    if (trackers != null && trackers.size() > 0) {
                        if (user != null || !all) {
                            for (Iterator<TrackerDto> it = trackers.iterator(); it.hasNext();) {
                                TrackerDto tracker = it.next();
                                try{
                                    if(forInsert){
                                        // For inserts a license veto throws ChangeVetoedException,
                                        // which removes the tracker below.
                                        checkUserLicense(null, user, tracker, 1);
                                    }
                                    // A tracker is dropped when any of these holds: the user lacks
                                    // issue_add for an insert, or it is invisible and neither
                                    // Invisible nor Branch was asked for, or it is a worklog, test
                                    // run or repository tracker whose category was not asked for.
                                    if ((user != null && forInsert && !cache.hasAccess(tracker, TrackerPermission.issue_add.bit())) || (Boolean.FALSE.equals(tracker.getVisible()) && !special.contains(SpecialTrackerFilter.Invisible) && !special.contains(SpecialTrackerFilter.Branch)) || (TrackerTypeDto.WORKLOG.isInstance(tracker) && !special.contains(SpecialTrackerFilter.Worklog)) || (TrackerTypeDto.TESTRUN.isInstance(tracker) && !special.contains(SpecialTrackerFilter.Testruns))
                                            || (TrackerTypeDto.isRepositoryType(tracker.getType()) && !special.contains(SpecialTrackerFilter.Repositories))) {
                                        it.remove();
                                    }
                                } catch (ChangeVetoedException ex) {
                                    it.remove();
                                }
                            }
                        }

                        if (trackers.size() > 0) {
                            result.put(entry.getKey(), trackers);
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Extracts all DIRECTLY referenced Tracker DTOs specified with {@link ReferenceFilterDto filters} on the provided {@link TrackerLayoutLabelDto tracker field}.
     * A tracker filter yields that tracker, a project filter yields the trackers of that project matching the filter name.
     *
     * @param field the tracker field whose {@link TrackerLayoutLabelDto#getReferenceFilters()} considered
     * @return the referenced Tracker DTOs or an empty collection (never <code>null</code>)
     */
    public Collection<TrackerDto> getOutgoingReferencedTrackers(final UserDto user, final TrackerLayoutLabelDto field) {
        // Returns trackers the field's filters point to directly, never null. Only filters on
        // tracker items count. A tracker filter adds that tracker, and a project filter adds the
        // project's trackers matching the filter name.
        final Collection<TrackerDto> targets = new ArrayList<TrackerDto>(0);
        final Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
        if (filters != null && filters.size() > 0) {
            for (ReferenceFilterDto filter : filters) {
                if (filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId()) && filter.getReference() != null && filter.getReference().getId() != null) {
                    if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
                        final TrackerDto tracker = this.findById(user, filter.getReference().getId());
                        if (tracker != null) {
                            targets.add(tracker);
                        }
                    } else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
                        targets.addAll(this.findTrackers(user, filter.getReference().getId(), filter.getName()));
                    }
                }
            }
        } else if (field.getId().intValue() == 76) {
            // without filters, field 76 references its own tracker
            targets.add(this.findById(user, field.getTrackerId()));
        }
        // Removes any null left by lookups, such as a failed findById for field 76's own tracker.
        Iterators.removeIf(targets.iterator(), Predicates.<TrackerDto>isNull());
        return targets;
    }

    /**
     * Returns all directly referenced Trackers of a tracker grouped by tracker fields
     *
     * @param trackerId the tracker whose referenced trackers considered
     * @return the referenced trackers or an empty map (never <code>null</code>)
     */
    public Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> getOutgoingReferenceFields(final UserDto user, final Integer trackerId) {
        // Groups each field's outgoing targets by tracker type; fields with no targets are not
        // keys in the map.
        if (trackerId == null) {
            return Collections.emptyMap();
        }

        final Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> targetsPerFieldAndType = new HashMap<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>>();
        // The tracker must have a basic layout; a null layout would fail on getFields.
        final TrackerLayoutDto layout = getBasicLayout(trackerId);

        for (TrackerLayoutLabelDto field : layout.getFields()) {
            final Collection<TrackerDto> targets = this.getOutgoingReferencedTrackers(user, field);
            if (targets != null && targets.size() > 0) {
                Map<TrackerTypeDto, Set<TrackerDto>> targetsPerType = targetsPerFieldAndType.get(field);
                if (targetsPerType == null) {
                    targetsPerFieldAndType.put(field, targetsPerType = new HashMap<TrackerTypeDto, Set<TrackerDto>>(8));
                }
                for (TrackerDto target : targets) {
                    if (target != null) {
                        Set<TrackerDto> targetGroup = targetsPerType.get(target.getType());
                        if (targetGroup == null) {
                            targetsPerType.put(target.getType(), targetGroup = new HashSet<TrackerDto>());
                        }
                        targetGroup.add(target);
                    }
                }
            }
        }
        return targetsPerFieldAndType;
    }

    /**
     * Uses the artifact scope as the path. When it is blank, a localized default is used instead,
     * chosen by whether the tracker is a repository.
     */
    public String getPath(Locale locale, TrackerDto tracker) {
        String path = artifactManager.getScope(tracker);
        if (tracker != null && StringUtils.isBlank(path)) {
            if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
                path = this.getText(locale, "SCM Repositories", "SCM Repositories");
            } else {
                path = this.getText(locale, "Trackers", "Trackers");
            }
        }
        return path;
    }

    /**
     * Non repository tracker names are looked up as the message key tracker.<name>.label, with the
     * trimmed name as fallback. A blank name gives null.
     */
    public String getName(Locale locale, TrackerDto tracker) {
        String name = tracker != null ? StringUtils.trimToNull(tracker.getName()) : null;
        if (name != null && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
            name = this.getText(locale, "tracker." + tracker.getName() + ".label", name);
        }
        return name;
    }

    /**
     * An explicit description wins. Otherwise non repository trackers get the
     * tracker.<name>.tooltip message, which falls back to an empty string.
     */
    public String getDescription(Locale locale, TrackerDto tracker) {
        String name = tracker != null ? StringUtils.trimToNull(tracker.getName()) : null;
        String desc = tracker != null ? StringUtils.trimToNull(tracker.getDescription()) : null;
        if (desc == null && name != null && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
            desc = this.getText(locale, "tracker." + tracker.getName() + ".tooltip", "");
        }
        return desc;
    }

    /**
     * Works on a clone so the passed DTO, which may be shared, is not altered. A null locale or
     * tracker is returned unchanged.
     */
    public TrackerDto localize(Locale locale, TrackerDto tracker) {
        if (locale != null && tracker != null) {
            // getName and getDescription read the clone's original name, so setName must stay
            // after the path and before the description only with that in mind.
            tracker = (TrackerDto) tracker.clone();
            tracker.setScopeName(getPath(locale, tracker));
            tracker.setName(getName(locale, tracker));
            tracker.setDescription(getDescription(locale, tracker));
        }
        return tracker;
    }

    /**
     * Trackers equal under the comparator, that is the same project name and path, collapse into
     * one entry. Null trackers are skipped.
     */
    public TreeSet<TrackerDto> getLocalizedTrackerSet(Collection<? extends TrackerDto> trackers, Locale locale, TrackerComparator comparator) {
        TreeSet<TrackerDto> result = new TreeSet<TrackerDto>(comparator);
        if (trackers != null && trackers.size() > 0) {
            for (TrackerDto tracker : trackers) {
                if (tracker != null) {
                    result.add(this.localize(locale, tracker));
                }
            }
        }
        return result;
    }
}
