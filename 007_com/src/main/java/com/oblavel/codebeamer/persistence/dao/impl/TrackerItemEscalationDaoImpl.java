/*
 * Reads and writes tracker escalation rules and the schedule entries that record when escalations
 * fire. Rules are stored as artifacts: this class registers itself with ArtifactDaoImpl as an
 * extension, maps rule properties to and from generic attributes, and uses that DAO for lookups,
 * creates, updates and deletes. getEscalationRules builds a tracker's effective rules by first
 * resolving its template tracker's rules recursively and then applying the tracker's own stored
 * overrides. setEscalationRules works the other way inside one transaction: it stores only what
 * differs from the template, reuses existing definitions where it can, and deletes leftovers. The
 * schedule methods pass entries to named statements, and postProcess attaches the matching
 * effective rule to each loaded entry.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.LinkedEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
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
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Acts both as the escalation DAO and as an artifact extension. trackerDao and artifactDao must be
 * injected through the setters before most methods are called, because those methods use the
 * fields without null checks.
 */
public class TrackerItemEscalationDaoImpl extends AbstractReferableDaoImpl<TrackerItemEscalationRuleDto> implements TrackerItemEscalationDao, ArtifactDao.Extension<TrackerItemEscalationRuleDto> {

    private static final Logger log = Logger.getLogger(TrackerItemEscalationDaoImpl.class);

    /**
     * Eager singleton handed out by getInstance; the constructor is protected, so this is the only
     * instance unless a subclass makes another.
     */
    private static final TrackerItemEscalationDao instance = new TrackerItemEscalationDaoImpl();

    /**
     * Keys under which addAttributes writes the rule definition into the generic attribute map and
     * from which bind reads it back; needsNewRevision also uses them as the names of changed
     * properties.
     */
    public static final String ATTR_OFFSET = "offset";
    public static final String ATTR_UNIT = "unit";
    public static final String ATTR_ANCHOR = "anchor";
    public static final String ATTR_FIELD = "field";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_LEVEL = "level";
    public static final String ATTR_LISTENERS = "listeners";

    private TrackerDao trackerDao;
    private ArtifactDaoImpl artifactDao;


    /**
     * Gives the base class the artifact cache type plus the mutable and read-only DTO classes that
     * cache entries are built from.
     */
    protected TrackerItemEscalationDaoImpl() {
        super(EntityCache.ARTIFACT_TYPE, TrackerItemEscalationRuleDto.class, ReadOnlyEscalationRuleDto.class);
    }


    public static TrackerItemEscalationDao getInstance() {
        return instance;
    }


    @Override
    public int getArtifactType() {
        return 27;
    }


    @Override
    public ArtifactDao.Extension<? super TrackerItemEscalationRuleDto> getSuperExtension() {
        return null;
    }


    public TrackerDao getTrackerDao() {
        return trackerDao;
    }


    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }


    /**
     * Registration happens in the setter, so the artifact DAO knows this extension only once
     * injection has run. Passing null clears the field but does not unregister anything.
     */
    public void setArtifactDao(ArtifactDaoImpl artifactDao) {
        this.artifactDao = artifactDao;
        if (artifactDao != null) artifactDao.registerExtension(this);
    }


    @Override
    @Deprecated
    public void addAttributes(TrackerItemEscalationRuleDto rule, Map<String, Object> attributes) {
        // A null rule or map leaves both unchanged. Each property is put when set and removed when
        // null, so a cleared property also disappears from a reused map. The anchor is stored as
        // its ordinal, and bind maps it back through values(), so reordering the enum constants
        // would change the meaning of stored values.
        if (rule == null || attributes == null) return;
        String offset = StringUtils.trimToNull(rule.getOffset());
        if (offset != null) attributes.put(ATTR_OFFSET, offset); else attributes.remove(ATTR_OFFSET);
        Integer unit = rule.getUnit();
        if (unit != null) attributes.put(ATTR_UNIT, unit); else attributes.remove(ATTR_UNIT);
        TrackerItemEscalationRuleDto.Anchor anchor = rule.getAnchor();
        if (anchor != null) attributes.put(ATTR_ANCHOR, anchor.ordinal()); else attributes.remove(ATTR_ANCHOR);
        Integer field = rule.getFieldId();
        if (field != null) attributes.put(ATTR_FIELD, field); else attributes.remove(ATTR_FIELD);
        Integer status = rule.getStatusId();
        if (status != null) attributes.put(ATTR_STATUS, status); else attributes.remove(ATTR_STATUS);

        // Read-only rules are left alone. For mutable rules the predicate's name and id are
        // mirrored into the generic name and reference fields, which is how the view link is
        // persisted; without a predicate both fields are cleared.
        if (!(rule instanceof ReadOnlyDto)) {
            NamedDto predicate = rule.getPredicate();
            if (predicate != null) {
                rule.setName(predicate.getName());
                rule.setGenericReferenceId(predicate.getId());
            } else {
                rule.setName(null);
                rule.setGenericReferenceId(null);
            }
        }
    }


    @Override
    @Deprecated
    public void bind(TrackerItemEscalationRuleDto rule, ObjectNode attributes) {
        // The reverse of the mirroring in addAttributes: a missing predicate is rebuilt as a
        // read-only reference from the stored id and name, and an existing predicate's name
        // overrides a stale stored name.
        if (rule == null) return;
        if (rule.getPredicate() == null) {
            if (rule.getGenericReferenceId() != null || rule.getName() != null) rule.setPredicate(new ReadOnlyNamedDto(rule.getGenericReferenceId(), rule.getName()));
        } else {
            if (rule.getPredicate().getName() != null && !rule.getPredicate().getName().equals(rule.getName()))
                rule.setName(rule.getPredicate().getName());
        }

        // Each key is removed from the node as it is read, so afterwards the node holds only
        // attributes this method did not consume. A value of the wrong JSON type is dropped and
        // leaves the rule's property unchanged.
        if (attributes == null) return;
        JsonNode offset = attributes.remove(ATTR_OFFSET);
        if (offset != null && offset.isTextual()) rule.setOffset(StringUtils.trimToNull(offset.asText()));
        JsonNode unit = attributes.remove(ATTR_UNIT);
        if (unit != null && unit.isInt()) rule.setUnit(unit.asInt());
        JsonNode anchor = attributes.remove(ATTR_ANCHOR);
        if (anchor != null && anchor.isInt()) {
            TrackerItemEscalationRuleDto.Anchor[] anchors = TrackerItemEscalationRuleDto.Anchor.values();
            // An ordinal outside the enum's range, such as -1 or the number of constants, is
            // ignored and the anchor keeps its previous value.
            if (anchor.asInt() >= 0 && anchor.asInt() < anchors.length) rule.setAnchor(anchors[anchor.asInt()]);
        }
        JsonNode field = attributes.remove(ATTR_FIELD);
        if (field != null && field.isInt()) rule.setFieldId(field.asInt());
        JsonNode status = attributes.remove(ATTR_STATUS);
        if (status != null && status.isInt()) rule.setStatusId(status.asInt());
    }


    @Override
    @Deprecated
    public void prepare(TrackerItemEscalationRuleDto escalationRule, BinaryStreamDto content, boolean existing) {
        // Runs before storing. It throws IllegalArgumentException when the parent is missing, has
        // no id, or fails isA(16). It then requires a predicate with an id and copies that id into
        // the generic reference id, the same link addAttributes maintains.
        ArtifactDto parent = escalationRule.getParent();
        if (parent == null || parent.getId() == null || !parent.isA(16))
            throw new IllegalArgumentException("An escalation rule must be child of a tracker");

        NamedDto predicate = escalationRule.getPredicate();
        if (predicate == null || predicate.getId() == null) throw new IllegalArgumentException("An escalation rule must have a predicate (view)");
        escalationRule.setGenericReferenceId(predicate.getId());
    }


    @Override
    @Deprecated
    public void create(TransactionStatus transaction, TrackerItemEscalationRuleDto escalationRule, BinaryStreamDto content) throws Exception {
    }


    @Override
    @Deprecated
    public void copy(TransactionStatus transaction, VersionReferenceDto<? extends TrackerItemEscalationRuleDto> source, TrackerItemEscalationRuleDto target) throws Exception {
    }


    @Override
    @Deprecated
    public void removeFromCache(Integer artifactId) {
    }


    @Override
    @Deprecated
    public void needsNewRevision(TrackerItemEscalationRuleDto head, TrackerItemEscalationRuleDto rule, List<String> diff) {
        // Name, status and description are removed from the list, so changes to them alone never
        // count. Each definition property is then compared null-safely and its attribute key is
        // appended. The diff list must therefore be non-null and mutable.
        diff.remove("name");
        diff.remove("status");
        diff.remove("description");
        if (head.getLevel() != rule.getLevel()) diff.add(ATTR_LEVEL);
        if (NamedDto.compareString(head.getOffset(), rule.getOffset()) != 0) diff.add(ATTR_OFFSET);
        if (IdentifiableDto.compareInteger(head.getUnit(), rule.getUnit()) != 0) diff.add(ATTR_UNIT);
        if (head.getAnchor() != rule.getAnchor()) diff.add(ATTR_ANCHOR);
        if (IdentifiableDto.compareInteger(head.getFieldId(), rule.getFieldId()) != 0) diff.add(ATTR_FIELD);
        if (IdentifiableDto.compareInteger(head.getStatusId(), rule.getStatusId()) != 0) diff.add(ATTR_STATUS);
    }


    @Override
    @Deprecated
    public void update(TransactionStatus transaction, TrackerItemEscalationRuleDto head, TrackerItemEscalationRuleDto rule, BinaryStreamDto content) throws Exception {
    }


    @Override
    @Deprecated
    public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }


    @Override
    @Deprecated
    public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }


    @Override
    @Deprecated
    public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
    }


    @Override
    @Deprecated
    public List<AccessPermissionDto> prepareAccessPermissions(Integer ruleId, List<AccessPermissionDto> accessPermissions, Set<Integer> objectIds) {
        return accessPermissions;
    }


    @Override
    @Deprecated
    public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
    }


    @Override
    public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemEscalationRuleDto> rules) {
        // A null or empty collection returns before the artifact DAO is called. Only rules whose
        // listeners are still null are collected, and a single query loads the notification rows
        // for all of them. When no rows come back, getListeners returns the null it was given, so
        // such rules stay unresolved and are queried again on a later call.
        if (rules == null || rules.size() <= 0) return;

        Set<Integer> ruleIds = new TreeSet<Integer>();
        for (TrackerItemEscalationRuleDto rule : rules)
            if (rule != null && rule.getId() != null && rule.getListeners() == null) ruleIds.add(rule.getId());
        if (ruleIds.size() > 0) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
            List<ArtifactNotificationConfigDto> listeners = findListByIds("findEscalationRuleListeners", ruleIds);
            for (TrackerItemEscalationRuleDto rule : rules)
                if (rule != null && rule.getId() != null && rule.getListeners() == null) rule.setListeners(getListeners(listeners, rule, null, resolver));
        }

        // The raw cast lets the generic artifact DAO finish the preparation on the same rules as
        // plain artifacts.
        artifactDao.preparePermissionCheck(cache, (Collection) rules);
    }

    @Override
    public TrackerItemEscalationRuleDto checkPermissions(EntityCache cache, TrackerItemEscalationRuleDto rule) {
        // With a user in the cache and a persisted rule, the rule is visible only when its parent
        // resolves through the cache; a null there hides the rule. After that, deleted rules are
        // hidden from users unless the cache has the IgnoreDeletedFlag option. Without a cache or
        // user, the rule passes through unchanged.
        if (cache != null && cache.getUser() != null && rule != null && rule.getId() != null) {
            ArtifactDto parent = cache.getArtifact(rule.getParent());
            if (parent == null) return null;
        }

        return (rule != null && (cache == null || cache.getUser() == null || !rule.isDeleted() || cache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag))) ? rule : null;
    }


    @Override
    public TrackerItemEscalationRuleDto createCacheEntry(EntityCache cache, TrackerItemEscalationRuleDto rule) {
        // Replaces the project, parent, owner and modifier references with the cache's instances
        // where the cache knows them, then wraps the rule read-only. With a null cache the mutable
        // rule itself is returned.
        if (cache != null && rule != null) {
            ProjectDto project = cache.getProject(rule.getProject());
            if (project != null) rule.setProject(project);
            ArtifactDto parent = cache.getArtifact(rule.getParent());
            if (parent != null) rule.setParent(parent);
            UserDto owner = cache.getUser(rule.getOwner());
            if (owner != null) rule.setOwner(owner);
            UserDto modifier = cache.getUser(rule.getLastModifiedBy());
            if (modifier != null) rule.setLastModifiedBy(modifier);
            rule = new ReadOnlyEscalationRuleDto(rule);
        }

        return rule;
    }


    @Override
    protected List<TrackerItemEscalationRuleDto> findListByIds(UserDto user, Collection<Integer> viewIds) {
        // The base class's id lookup is bypassed because lookups go through the artifact DAO in
        // findById. Any call here only logs a warning and yields an empty list.
        log.warn("findListByIds() should not be called");
        return Collections.emptyList();
    }


    @Override
    public TrackerItemEscalationRuleDto findById(UserDto user, Integer viewId) {
        // Loads through the generic artifact DAO. An id that belongs to another artifact type
        // yields null instead of a cast failure.
        ArtifactDto found = artifactDao.findById(user, viewId);
        return found instanceof TrackerItemEscalationRuleDto ? (TrackerItemEscalationRuleDto) found : null;
    }


    @Override
    public List<TrackerItemEscalationRuleDto> findById(UserDto user, Collection<?> objIds) {
        // Stays the shared immutable empty list when nothing is found. Non-rule artifacts are
        // skipped, so the result can be shorter than objIds.
        List<TrackerItemEscalationRuleDto> result = Collections.emptyList();

        List<ArtifactDto> found = artifactDao.findById(user, objIds);
        if (found != null && found.size() > 0) {
            result = new ArrayList<TrackerItemEscalationRuleDto>(found.size());

            for (ArtifactDto artifact : found)
                if (artifact instanceof TrackerItemEscalationRuleDto) result.add((TrackerItemEscalationRuleDto) artifact);
        }

        return result;
    }


    /**
     * A null trackerId yields an immutable empty list without a query. getEscalationRules passes
     * false for includingDeleted, while setEscalationRules passes true so that deleted definitions
     * can be reused. bindAttributes lets the artifact DAO fill in each rule's stored attributes.
     */
    public List<TrackerItemEscalationRuleDto> findByTracker(Integer trackerId, boolean includingDeleted) {
        List<TrackerItemEscalationRuleDto> result = Collections.emptyList();

        if (trackerId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("trackerId", trackerId);
            params.put("deleted", includingDeleted);
            result = findList("findTrackerEscalationRules", params);
            artifactDao.bindAttributes(result);
        }

        return result;
    }


    /**
     * Returns rules keyed by predicate name, each list ordered by ascending level. Both the map
     * and the lists are unmodifiable, so callers that edit them must copy, as setEscalationRules
     * does.
     */
    @Override
    public Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules(UserDto user, TrackerDto tracker) {
        Map<String, List<TrackerItemEscalationRuleDto>> result = Collections.emptyMap();
        if (tracker == null || tracker.getId() == null) return result;

        Map<String, List<TrackerItemEscalationRuleDto>> templateRules = Collections.emptyMap();

        // Recursion up the hierarchy: the parent's effective rules are built first, and the chain
        // ends at a root whose parent id is null. A tracker with no own rules returns its
        // template's map unchanged, which may be empty.
        NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
        if (node != null && node.getParentId() != null)
            templateRules = getEscalationRules(user, trackerDao.findById(null, node.getParentId()));

        List<TrackerItemEscalationRuleDto> rules = findByTracker(tracker.getId(), false);
        if (rules != null && rules.size() > 0) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
            List<ArtifactNotificationConfigDto> listeners = findListById("findTrackerEscalationListeners", tracker.getId());

            // predicateMap is keyed by view id and holds one shared predicate per view. A tracker
            // rule that refers to the same view as a template rule therefore gets the template's
            // predicate and lands under the same name key.
            Map<Integer, NamedDto> predicateMap = new HashMap<Integer, NamedDto>();
            TreeMap<String, TreeMap<Integer, TrackerItemEscalationRuleDto>> ruleMap = new TreeMap<String, TreeMap<Integer, TrackerItemEscalationRuleDto>>();
            // Seeds a fresh TreeMap per predicate name from the template lists, so the
            // unmodifiable template result is read but never changed.
            for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> template : templateRules.entrySet()) {
                TreeMap<Integer, TrackerItemEscalationRuleDto> levelMap;
                ruleMap.put(template.getKey(), levelMap = new TreeMap<Integer, TrackerItemEscalationRuleDto>());
                for (TrackerItemEscalationRuleDto templateRule : template.getValue()) {
                    levelMap.put(templateRule.getLevel(), templateRule);
                    predicateMap.put(templateRule.getPredicate().getId(), templateRule.getPredicate());
                }
            }

            for (TrackerItemEscalationRuleDto rule : rules) {
                Integer level = rule.getLevel();
                // The tracker rule's view is found through its generic reference id. Only when no
                // template knows that view is a read-only predicate built from the stored id and
                // name.
                NamedDto predicate = predicateMap.get(rule.getGenericReferenceId());
                if (predicate == null) predicateMap.put(rule.getGenericReferenceId(), predicate = new ReadOnlyNamedDto(rule.getGenericReferenceId(), rule.getName()));
                TreeMap<Integer, TrackerItemEscalationRuleDto> levelMap;
                if ((levelMap = ruleMap.get(predicate.getName())) == null) ruleMap.put(predicate.getName(), levelMap = new TreeMap<Integer, TrackerItemEscalationRuleDto>());

                rule.setPredicate(predicate);
                // The offset is compiled against the tracker's basic layout and must yield a
                // Number. A failure is logged and the rule is kept without a compiled offset.
                if (StringUtils.isNotBlank(rule.getOffset())) {
                    try {
                        rule.setCompiledOffset(new TrackerItemCompiledExpressionDto(layout, rule.getOffset(), Number.class));
                    } catch (Throwable ex) {
                        log.error("Compiling offset expression for {" + rule + "} failed", ex);
                    }
                }

                // Worked example: the template has levels 1 and 2 for view "Open". If the tracker
                // stores level 2 with every definition field null and status -1, level 2 is
                // removed and only level 1 remains. If it instead stores level 2 with offset "48",
                // level 2 becomes a LinkedEscalationRuleDto that combines the tracker rule with
                // the template rule.
                TrackerItemEscalationRuleDto templateRule = levelMap.get(level);
                if (templateRule != null) {
                    // An empty definition with status -1 removes the inherited template rule
                    if (rule.getOffset() == null && rule.getUnit() == null && rule.getAnchor() == null && rule.getFieldId() == null && Integer.valueOf(-1).equals(rule.getStatusId())) {
                        levelMap.remove(level);
                    } else {
                        // The template's listeners are copied first, so the add and remove steps
                        // in getListeners change the copy and not the template's list.
                        rule.setListeners(getListeners(listeners, rule, (templateRule.getListeners() != null) ? new ArrayList<IdentifiableDto>(templateRule.getListeners()) : null, resolver));
                        levelMap.put(level, new LinkedEscalationRuleDto(createCacheEntry(resolver.getEntityCache(), rule), templateRule));
                    }
                } else {
                    rule.setListeners(getListeners(listeners, rule, null, resolver));
                    levelMap.put(level, createCacheEntry(resolver.getEntityCache(), rule));
                }
            }

            // The TreeMaps keep keys ordered by name and levels ascending, and these orders carry
            // into the frozen result.
            result = new TreeMap<String, List<TrackerItemEscalationRuleDto>>();
            for (Map.Entry<String, TreeMap<Integer, TrackerItemEscalationRuleDto>> entry : ruleMap.entrySet())
                result.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<TrackerItemEscalationRuleDto>(entry.getValue().values())));
            result = Collections.unmodifiableMap(result);
        } else {
            result = templateRules;
        }

        return result;
    }


    @Override
    public TrackerItemEscalationRuleDto getEscalationRule(UserDto user, TrackerDto tracker, String predicate, int level) {
        // afterLast is true here, so a request for a level beyond the defined ones can still match
        // an AFTER_LAST_ESCALATION rule.
        return getEscalationRule(getEscalationRules(user, tracker), predicate, level, true);
    }

    /**
     * Returns the first rule in list order, which is ascending level, whose level equals the
     * request or, with afterLast, whose anchor is AFTER_LAST_ESCALATION. Example: with level 1
     * anchored AFTER and level 2 anchored AFTER_LAST_ESCALATION, a request for 1 returns level 1
     * and a request for 4 returns level 2.
     */
    protected TrackerItemEscalationRuleDto getEscalationRule(Map<String, List<TrackerItemEscalationRuleDto>> rules, String predicate, int level, boolean afterLast) {
        if (rules != null && rules.size() > 0 && predicate != null) {
            List<TrackerItemEscalationRuleDto> levels = rules.get(predicate);
            if (levels != null && levels.size() > 0) {
                for (TrackerItemEscalationRuleDto rule : levels) {
                    if (rule.getLevel() == level || (afterLast && TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor()))) return rule;
                }
            }
        }

        return null;
    }

    /**
     * Matches the level exactly and removes the match from its list. Afterwards the lists hold
     * only the template rules that no caller rule overrode. This needs mutable lists, which is why
     * setEscalationRules copies the template map first.
     */
    protected TrackerItemEscalationRuleDto getTemplateRule(Map<String, List<TrackerItemEscalationRuleDto>> rules, String predicate, int level) {
        if (rules != null && rules.size() > 0 && predicate != null) {
            List<TrackerItemEscalationRuleDto> levels = rules.get(predicate);
            if (levels != null && levels.size() > 0) {
                for (Iterator<TrackerItemEscalationRuleDto> it = levels.iterator(); it.hasNext();) {
                    TrackerItemEscalationRuleDto rule = it.next();
                    if (rule.getLevel() == level) {
                        it.remove();
                        return rule;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Matches on predicate name and, unless ignoreLevel, on level. Unless ignoreDefinition, it
     * also matches offset, unit, anchor and field. Unit defaults to HOURS and anchor to AFTER, so
     * a null unit equals an explicit HOURS. Status is never compared. The match is removed from
     * the list, so each existing definition is reused at most once.
     */
    public static TrackerItemEscalationRuleDto findExistingRule(List<TrackerItemEscalationRuleDto> rules, TrackerItemEscalationRuleDto rule, boolean ignoreLevel, boolean ignoreDefinition) {
        if (rules == null || rules.size() <= 0 || rule == null) return null;
        for (Iterator<TrackerItemEscalationRuleDto> it = rules.iterator(); it.hasNext();) {
            TrackerItemEscalationRuleDto check = it.next();
            if (NamedDto.compareNames(check.getPredicate(), rule.getPredicate()) == 0 && (ignoreLevel || check.getLevel() == rule.getLevel()))
                if (ignoreDefinition ||
                    (NamedDto.compareString(check.getOffset(), rule.getOffset()) == 0 &&
                      (check.getUnit() != null ? check.getUnit() : TrackerItemEscalationRuleDto.HOURS).equals((rule.getUnit() != null) ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS) &&
                      (check.getAnchor() != null ? check.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER).equals((rule.getAnchor() != null) ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER) &&
                       IdentifiableDto.compareInteger(check.getFieldId(), rule.getFieldId()) == 0)) {
                    it.remove();
                    return check;
                }
        }

        return null;
    }

    /**
     * Turns a verified rule into an update of a stored definition by taking over its id, version,
     * creation date and owner, and stamping the modification with user and date. Nothing happens
     * unless the definition has an id. The rule is returned either way, and tracker must be
     * non-null.
     */
    protected static TrackerItemEscalationRuleDto addUpdate(TrackerDto tracker, List<TrackerItemEscalationRuleDto> updates, TrackerItemEscalationRuleDto rule, TrackerItemEscalationRuleDto definition, UserDto user, Date date) {
        if (updates != null && rule != null && definition != null && definition.getId() != null) {
            rule.setId(definition.getId());
            rule.setVersion(definition.getVersion());
            rule.setCreatedAt(definition.getCreatedAt());
            rule.setOwner(definition.getOwner());
            rule.setLastModifiedAt(date);
            rule.setLastModifiedBy(user);
            rule.setComment(null);
            rule.setAdditionalInfo(null);
            rule.setDeletedLevel(tracker.getDeletedLevel());
            updates.add(rule);
        }

        return rule;
    }


    @Override
    public void setEscalationRules(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> rules) {
        // Flattens all per-predicate lists into one. A null or empty map passes null on, which
        // stores no own rules, marks every template rule as removed and deletes the unreused
        // definitions.
        if (tracker == null || tracker.getId() == null) return;

        List<TrackerItemEscalationRuleDto> all = null;
        if (rules != null && rules.size() > 0) {
            all = new ArrayList<TrackerItemEscalationRuleDto>();
            for (List<TrackerItemEscalationRuleDto> list : rules.values())
                if (list != null) all.addAll(list);
        }
        setEscalationRules(user, tracker, all);
    }


    @Override
    public void setEscalationRules(final UserDto user, final TrackerDto tracker, final Collection<? extends TrackerItemEscalationRuleDto> rules) {
        if (tracker == null || tracker.getId() == null) return;
        // Every read, update, delete and listener rewrite below runs in this single transaction.
        doInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                // The effective rules of the next template tracker serve as the baseline. They
                // come back unmodifiable, so both the map and each list are copied before
                // getTemplateRule removes entries from them.
                TrackerDto parent = trackerDao.findById(trackerDao.getNextTemplateId(tracker.getId()));

                Map<String, List<TrackerItemEscalationRuleDto>> templates = getEscalationRules(user, parent);
                if (templates != null && templates.size() > 0) {
                    templates = new HashMap<String, List<TrackerItemEscalationRuleDto>>(templates);
                    for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> entry : templates.entrySet())
                        entry.setValue(new ArrayList<TrackerItemEscalationRuleDto>(entry.getValue()));
                }

                List<TrackerItemEscalationRuleDto> verified = new ArrayList<TrackerItemEscalationRuleDto>();
                List<ArtifactNotificationConfigDto> listeners = new ArrayList<ArtifactNotificationConfigDto>();
                if (rules != null && rules.size() > 0) {
                    // Maps each predicate name to the levels already taken, so a second rule with
                    // the same name and level is ignored and the first one wins. Rules are skipped
                    // when null, when lacking a predicate id, when lacking both a field id and an
                    // AFTER_LAST_ESCALATION anchor, or when their predicate name is blank.
                    Map<String, Set<Integer>> ruleKeys = new HashMap<String, Set<Integer>>();
                    for (TrackerItemEscalationRuleDto rule : rules) {
                        if (rule != null && rule.getPredicate() != null && rule.getPredicate().getId() != null && (rule.getFieldId() != null || TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor()))) {
                            String group = StringUtils.trimToNull(rule.getPredicate().getName());
                            if (group == null) continue;

                            Set<Integer> levels = ruleKeys.get(group);
                            if (levels == null) ruleKeys.put(group, levels = new HashSet<Integer>(8));

                            Integer level = rule.getLevel();
                            if (levels.add(level)) {
                                // Read-only cache entries are cloned before they are changed. The
                                // id is cleared so the rule counts as new until it is matched to a
                                // stored definition. Parent, project and deleted level come from
                                // the tracker.
                                if (rule instanceof ReadOnlyDto) rule = rule.clone();
                                rule.setId(null);
                                rule.setParent(tracker);
                                rule.setProject(tracker.getProject());
                                rule.setComment(null);
                                rule.setAdditionalInfo(null);
                                rule.setDeletedLevel(tracker.getDeletedLevel());

                                // A rule is kept only when no template exists for its name and
                                // level or when it differs from that template. different() also
                                // nulls properties equal to the template, so the stored override
                                // holds only deviations.
                                TrackerItemEscalationRuleDto template = getTemplateRule(templates, group, level);
                                if (template == null || different(rule, template)) {
                                    verified.add(rule);
                                    // Notification rows reference the rule object itself, so the
                                    // id that addUpdate assigns later is on the object when the
                                    // batch insert runs at the end.
                                    addListeners(listeners, rule, (template != null) ? template.getListeners() : null);
                                }
                            }
                        }
                    }
                }

                // Template rules not overridden above are explicitly marked as removed
                if (templates != null && templates.size() > 0) {
                    // Each template rule left unmatched becomes a marker with every definition
                    // field null and status -1, the exact shape getEscalationRules treats as
                    // removal.
                    for (List<TrackerItemEscalationRuleDto> unmatchedRules : templates.values())
                        for (TrackerItemEscalationRuleDto rule : unmatchedRules)
                            verified.add(new TrackerItemEscalationRuleDto(tracker, rule.getPredicate(), rule.getLevel(), null, null, null, null, Integer.valueOf(-1)));
                }

                // Reuse existing definitions: first exact matches, then ignoring the level, then ignoring the definition
                List<TrackerItemEscalationRuleDto> existing = findByTracker(tracker.getId(), true);
                // Three passes, each removing matched rules from verified and existing. Example: a
                // stored "Open" level 1 with offset 24 and a new "Open" level 2 with offset 24
                // fail the exact pass, then match in the pass that ignores level, so the stored
                // row is reused with the new level. The last pass matches on name and level alone;
                // any rule still unmatched is created with the user as owner.
                if (verified.size() > 0) {
                    Date now = new Date();
                    List<TrackerItemEscalationRuleDto> updates = new ArrayList<TrackerItemEscalationRuleDto>(verified.size());
                    for (Iterator<TrackerItemEscalationRuleDto> it = verified.iterator(); it.hasNext();) {
                        TrackerItemEscalationRuleDto rule = it.next();
                        TrackerItemEscalationRuleDto definition = findExistingRule(existing, rule, false, false);
                        if (definition == null) continue;
                        addUpdate(tracker, updates, rule, definition, user, now);
                        it.remove();
                    }

                    if (verified.size() > 0) {
                        for (Iterator<TrackerItemEscalationRuleDto> it = verified.iterator(); it.hasNext();) {
                            TrackerItemEscalationRuleDto rule = it.next();
                            TrackerItemEscalationRuleDto definition = findExistingRule(existing, rule, true, false);
                            if (definition == null) continue;
                            addUpdate(tracker, updates, rule, definition, user, now);
                            it.remove();
                        }

                        if (verified.size() > 0) {
                            for (Iterator<TrackerItemEscalationRuleDto> it = verified.iterator(); it.hasNext();) {
                                TrackerItemEscalationRuleDto rule = it.next();
                                TrackerItemEscalationRuleDto definition = findExistingRule(existing, rule, false, true);
                                if (definition != null) {
                                    addUpdate(tracker, updates, rule, definition, user, now);
                                    it.remove();
                                } else {
                                    rule.setOwner(user);
                                    rule.setCreatedAt(now);
                                    artifactDao.create(rule);
                                }
                            }
                        }
                    }

                    // All reused definitions are written in one update call after the three
                    // passes.
                    artifactDao.update(updates);
                }

                // Definitions still in existing were not reused. Already deleted ones are dropped
                // from the list. If the tracker has descendants in the hierarchy, the ids
                // collected downward from its node are queried for rules of those leftovers and
                // the results deleted; otherwise the leftovers themselves are deleted.
                if (existing.size() > 0) {
                    for (Iterator<TrackerItemEscalationRuleDto> it = existing.iterator(); it.hasNext();) {
                        TrackerItemEscalationRuleDto obsolete = it.next();
                        if (obsolete.isDeleted()) it.remove();
                    }

                    if (existing.size() > 0) {
                        NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(tracker.getId());
                        if (node != null && node.hasChildren()) {
                            NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector();
                            node.traverseDown(collector, true);

                            Map<String, Object> params = new HashMap<String, Object>(4);
                            params.put("trackerIds", collector);
                            params.put("rules", existing);
                            params.put("deleted", Boolean.FALSE);
                            List<IdentifiableFieldValueDto> obsolete = findList("findTrackerEscalationRulePredicates", params);
                            if (obsolete != null && obsolete.size() > 0) artifactDao.delete(user, obsolete);
                        } else {
                            artifactDao.delete(user, existing);
                        }
                    }
                }

                // The tracker's escalation notification rows are deleted and then reinserted from
                // the collected list, so the listener configuration is replaced, not merged.
                delete("deleteTrackerEscalationListeners", tracker.getId());
                batch(transaction, 1, listeners.size(), "insertArtifactNotificationConfig", listeners);

                return null;
            }
        });
    }


    /**
     * Compares and strips at once: each property equal to the template is set to null on the rule,
     * and any difference, including a different predicate id, makes the result true. Example:
     * template offset "24" with unit null against rule offset "24" with unit HOURS; unit counts as
     * equal through the HOURS default, so both are nulled. The nulling happens even when the
     * result is false.
     */
    protected boolean different(TrackerItemEscalationRuleDto rule, TrackerItemEscalationRuleDto template) {
        boolean different = !IdentifiableDto.equals(rule.getPredicate(), template.getPredicate());
        if (NamedDto.compareString(rule.getOffset(), template.getOffset()) != 0) different = true; else rule.setOffset(null);
        if (!((rule.getUnit() != null ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS)).equals((template.getUnit() != null) ? template.getUnit() : TrackerItemEscalationRuleDto.HOURS)) different = true; else rule.setUnit(null);
        if (!((rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER)).equals((template.getAnchor() != null) ? template.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER)) different = true; else rule.setAnchor(null);
        if (IdentifiableDto.compareInteger(rule.getFieldId(), template.getFieldId()) != 0) different = true; else rule.setFieldId(null);
        if (IdentifiableDto.compareInteger(rule.getStatusId(), template.getStatusId()) != 0) different = true; else rule.setStatusId(null);
        if (DtoComparator.CaseSensitive.compare(rule.getListeners(), template.getListeners(), true) != 0) different = true; else rule.setListeners(null);

        return different;
    }


    /**
     * A listener without an id adds nothing. A user, role or layout label fills the matching
     * column; any other type produces no row. The given event mask is stored as is.
     */
    protected void addListener(List<ArtifactNotificationConfigDto> listeners, TrackerItemEscalationRuleDto rule, IdentifiableDto listener, int eventMask) {
        if (listener == null || listener.getId() == null) return;
        ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
        notification.setArtifact(rule);
        notification.setEventMask(eventMask);
        if (listener instanceof UserDto) notification.setUser((UserDto) listener); else if (listener instanceof RoleDto) notification.setRole((RoleDto) listener); else if (listener instanceof TrackerLayoutLabelDto) notification.setFieldId(listener.getId());
        if (notification.getUser() != null || notification.getRole() != null || notification.getFieldId() != null) listeners.add(notification);
    }


    /**
     * With inherited listeners, a rule listener that is also inherited is struck from a copy and
     * needs no row. New ones get mask 4, and inherited ones the rule no longer has get mask 0,
     * which getListeners reads as removal. Example: template [A, B] and rule [B, C] give C with
     * mask 4 and A with mask 0.
     */
    protected void addListeners(List<ArtifactNotificationConfigDto> listeners, TrackerItemEscalationRuleDto rule, List<? extends IdentifiableDto> inherited) {
        if (inherited != null && inherited.size() > 0) {
            inherited = new ArrayList<IdentifiableDto>(inherited);
            if (rule.getListeners() != null && rule.getListeners().size() > 0) {
                for (IdentifiableDto listener : rule.getListeners())
                    if (listener != null && listener.getId() != null && !inherited.remove(listener)) addListener(listeners, rule, listener, 4);
            }

            // Inherited listeners that are no longer present get unsubscribed
            if (inherited.size() > 0) {
                for (IdentifiableDto listener : inherited) addListener(listeners, rule, listener, 0);
            }
        } else {
            // Without inherited listeners, every listener on the rule is stored with mask 4.
            if (rule.getListeners() != null && rule.getListeners().size() > 0) {
                for (IdentifiableDto listener : rule.getListeners()) addListener(listeners, rule, listener, 4);
            }
        }
    }


    /**
     * Starts from the inherited list, which may be null, and applies every notification row that
     * belongs to this rule. Users and roles are resolved through the entity cache, and field
     * listeners through the parent tracker's basic layout. A row subscribed to 4 adds its listener
     * and any other row removes it. With notifications present, the result is a sorted
     * unmodifiable list or an empty list; without any, the given list is returned as it came.
     */
    protected List<? extends IdentifiableDto> getListeners(List<ArtifactNotificationConfigDto> notifications, TrackerItemEscalationRuleDto rule, List<IdentifiableDto> listeners, TrackerItemFieldHandler resolver) {
        if (notifications != null && notifications.size() > 0) {
            for (ArtifactNotificationConfigDto notification : notifications) {
                if (notification == null || !IdentifiableDto.equals(notification.getArtifact(), rule)) continue;

                IdentifiableDto listener = null;
                if (notification.getUser() != null) listener = resolver.getEntityCache().getUser(notification.getUser());
                else if (notification.getRole() != null) listener = resolver.getEntityCache().getRole(notification.getRole());
                else if (notification.getFieldId() != null && rule.getParent() != null) listener = resolver.getBasicLayout(rule.getParent().getId()).getField(notification.getFieldId());
                if (listener == null || listener.getId() == null) continue;

                if (notification.isSubscribed(4)) {
                    // An empty list is replaced with a new one as well, so nothing is added to the
                    // immutable empty list that an earlier call may have returned.
                    if (listeners == null || listeners.isEmpty()) listeners = new ArrayList<IdentifiableDto>(4);
                    if (!listeners.contains(listener)) listeners.add(listener);
                } else {
                    if (listeners != null) listeners.remove(listener);
                }
            }

            if (listeners != null && listeners.size() > 0) {
                DtoComparator.IgnoreCase.sort(listeners);
                listeners = Collections.unmodifiableList(listeners);
            } else {
                listeners = Collections.emptyList();
            }
        }

        return listeners;
    }


    protected List<? extends IdentifiableDto> diff(List<? extends IdentifiableDto> base, List<? extends IdentifiableDto> derived) {
        List<? extends IdentifiableDto> result = derived;
        if (base == null || base.size() <= 0) return result;

        base = new ArrayList<IdentifiableDto>(base);
        List<IdentifiableDto> diff = new ArrayList<IdentifiableDto>(base.size());
        if (derived == null || derived.size() <= 0) return result;

        for (IdentifiableDto listener : derived)
            if (!base.remove(listener)) diff.add(listener);

        return result;
    }


    /**
     * The collector holds the whole subtree's tracker ids, or just trackerId when the node has no
     * children. An empty rules collection returns without querying, while null leaves out the
     * "rules" parameter entirely.
     */
    public void deleteEscalationRules(UserDto user, Integer trackerId, Collection<TrackerItemEscalationRuleDto> rules) {
        if (trackerId != null && (rules == null || rules.size() > 0)) {
            NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector();

            NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
            if (node != null && node.hasChildren()) node.traverseDown(collector, true); else collector.add(trackerId);

            if (collector.size() > 0) {
                Map<String, Object> params = new HashMap<String, Object>(4);
                params.put("trackerIds", collector);
                params.put("deleted", Boolean.FALSE);
                if (rules != null) params.put("rules", rules);
                List<IdentifiableFieldValueDto> obsolete = findList("findTrackerEscalationRulePredicates", params);
                if (obsolete != null && obsolete.size() > 0) artifactDao.delete(user, obsolete);
            }
        }
    }


    @Override
    public void deleteEscalationRules(UserDto user, Integer trackerId) {
        // Passes null, so the query runs without a rules parameter for the tracker and its
        // descendants.
        deleteEscalationRules(user, trackerId, null);
    }


    @Override
    public void createReminder(TrackerItemEscalationScheduleDto reminder) {
        // A reminder is stored only when it has an id and a predicate and its level is zero or
        // below; otherwise the call does nothing.
        if (reminder != null && reminder.getId() != null && reminder.getPredicate() != null && reminder.getLevel() <= 0) create("createTrackerItemReminder", reminder);
    }


    @Override
    public void create(TrackerItemEscalationScheduleDto entry) {
        // Entries lacking an id or predicate are ignored here, whereas the collection overload
        // hands every entry to batch unfiltered.
        if (entry != null && entry.getId() != null && entry.getPredicate() != null) create("createTrackerItemEscalationSchedule", entry);
    }


    @Override
    public void create(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        batch(1, "createTrackerItemEscalationSchedule", entries);
    }


    @Override
    public int update(TrackerItemEscalationScheduleDto entry) {
        // Returns the affected row count, or 0 without touching the database when the entry is
        // incomplete.
        if (entry != null && entry.getId() != null && entry.getPredicate() != null) return update("updateTrackerItemEscalationSchedule", entry);
        return 0;
    }


    @Override
    public int update(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        return batch(2, "updateTrackerItemEscalationSchedule", entries);
    }


    @Override
    public int delete(TrackerItemEscalationScheduleDto entry) {
        if (entry != null && entry.getId() != null && entry.getPredicate() != null) return delete("deleteTrackerItemEscalationSchedule", entry);
        return 0;
    }


    @Override
    public int delete(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        return batch(3, "deleteTrackerItemEscalationSchedule", entries);
    }


    @Override
    public int deleteEscalationSchedule(Integer taskId) {
        // A null task id returns 0 without a statement.
        return taskId != null ? delete("deleteAllTrackerItemEscalations", taskId) : 0;
    }


    @Override
    public int deletePendingEscalations(Integer taskId) {
        // A null task id returns 0 without a statement.
        return taskId != null ? delete("deletePendingTrackerItemEscalations", taskId) : 0;
    }


    @Override
    public int deletePendingEscalations(Collection<?> tasks) {
        // grabIds reduces the given tasks to their ids before the batch delete.
        return batch(3, "deletePendingTrackerItemEscalations", PersistenceUtils.grabIds(tasks));
    }


    @Override
    public int deletePendingEscalationsByTracker(Integer trackerId, Collection<String> which) {
        // A null tracker or an empty non-null selection returns 0 without a query. A null
        // selection leaves out predicateNames, and the names are copied into a list.
        if (trackerId == null || (which != null && which.size() <= 0)) return 0;
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("trackerId", trackerId);
        if (which != null) params.put("predicateNames", new ArrayList<String>(which));
        return delete("deletePendingTrackerItemEscalationsByTracker", params);
    }


    @Override
    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer taskId) {
        // Uses no tracker, so postProcess finds no effective rules and attaches no rule to the
        // entries.
        return getEscalationSchedule(null, PersistenceUtils.createSingleItemList(taskId));
    }


    @Override
    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker, Integer taskId) {
        return getEscalationSchedule(tracker, PersistenceUtils.createSingleItemList(taskId));
    }


    @Override
    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker, Collection<?> tasks) {
        return getEscalationSchedule(tracker, null, tasks);
    }


    @Override
    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> rules, Collection<?> tasks) {
        // With rules null, postProcess loads the effective rules of the given tracker, again with
        // a null user.
        List<TrackerItemEscalationScheduleDto> found = findListByIds("getTrackerItemEscalationSchedule", tasks);
        return postProcess(null, tracker, rules, found);
    }


    @Override
    public List<TrackerItemEscalationScheduleDto> getNextScheduledEscalations(Date dueAfter, Date dueBefore) {
        // dueBefore is required, and without it the result is empty; dueAfter is an optional lower
        // bound.
        List<TrackerItemEscalationScheduleDto> found = Collections.emptyList();
        if (dueBefore != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            if (dueAfter != null) params.put("dueAfter", dueAfter);
            params.put("dueBefore", dueBefore);
            found = findList("getNextScheduledEscalations", params);
        }

        return postProcess(null, null, null, found);
    }


    /**
     * Gives all entries with the same predicate id one shared read-only predicate. Entries at
     * level zero or above get their rule through getEscalationRule with afterLast, and negative
     * levels get none. When both ruleMap and tracker are null, getEscalationRules returns an empty
     * map, so no rules are attached.
     */
    protected List<TrackerItemEscalationScheduleDto> postProcess(UserDto user, TrackerDto tracker, Map<String, List<TrackerItemEscalationRuleDto>> ruleMap, List<TrackerItemEscalationScheduleDto> entries) {
        if (entries != null && entries.size() > 0) {
            Map<Integer, ReadOnlyNamedDto> predicateMap = new HashMap<Integer, ReadOnlyNamedDto>();
            if (ruleMap == null) ruleMap = getEscalationRules(user, tracker);
            for (TrackerItemEscalationScheduleDto entry : entries) {
                NamedDto predicate = entry.getPredicate();
                if (predicate != null && predicate.getId() != null) {
                    ReadOnlyNamedDto shared = predicateMap.get(predicate.getId());
                    if (shared == null) predicateMap.put(predicate.getId(), shared = new ReadOnlyNamedDto(predicate));
                    entry.setPredicate(shared);

                    if (entry.getLevel() >= 0) entry.setRule(getEscalationRule(ruleMap, predicate.getName(), entry.getLevel(), true));
                }
            }
        }

        return entries;
    }


    @Override
    public Date getDateOfLastFiredEscalation(Integer taskId) {
        // A null task id returns null without a query.
        return (taskId != null ? (Date) findObject("findDateOfLastFiredEscalation", taskId) : null);
    }


    @Override
    public boolean updateAsFired(TrackerItemEscalationScheduleDto entry) {
        // The fired flag is set on the entry before the update and stays set even when the update
        // fails. The result is true only when exactly one row changed.
        if (entry != null) {
            entry.setFired(true);
            return update("setTrackerItemEscalationScheduleFired", entry) == 1;
        }
        return false;
    }


    @Override
    public List<TrackerItemEscalationRuleDto> findAll() {
        // Listing all rules is not supported; rules are read per tracker through findByTracker or
        // getEscalationRules.
        throw new UnsupportedOperationException();
    }


    @Override
    public List<TrackerItemEscalationRuleDto> findAll(UserDto user) {
        throw new UnsupportedOperationException();
    }
}
