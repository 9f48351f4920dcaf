/*
 * Stores and loads escalation rules per tracker and escalation schedule entries per tracker item
 * through named iBATIS statements. getEscalationRules is the hub for reads. It caches each
 * tracker's result, pulls in the parent tracker's rules recursively as templates, maps role
 * listeners when parent and child belong to different projects, and wraps every rule in a
 * read-only or linked DTO. setEscalationRules replaces a tracker's rules and listener rows in one
 * transaction, skipping rules that only repeat an inherited rule and blanking fields that match
 * it. The schedule methods validate their input and call the AbstractDao create, update, delete
 * and batch helpers. Loaded entries then pass through postProcess, which attaches shared predicate
 * objects and the matching rule. Reading rules needs userDao, trackerDao and trackerLayoutDao to
 * be set first.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.LinkedEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemEscalationDaoImpl extends AbstractDao implements TrackerItemEscalationDao {

    private static final Logger log = Logger.getLogger(TrackerItemEscalationDaoImpl.class);

    /**
     * Created eagerly when the class loads; its collaborator DAO fields stay null until the
     * setters are called on this instance.
     */
    private static final TrackerItemEscalationDao instance = new TrackerItemEscalationDaoImpl();

    /**
     * Used by getListeners to reload the full user record for every stored user listener.
     */
    private UserDao userDao;

    /**
     * Supplies the tracker hierarchy node, which gives the parent tracker and the projects used to
     * decide on role mapping.
     */
    private TrackerDao trackerDao;

    /**
     * Supplies the basic tracker layout against which rule offset expressions are compiled.
     */
    private TrackerLayoutDao trackerLayoutDao;

    public static TrackerItemEscalationDao getInstance() {
        return instance;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public TrackerDao getTrackerDao() {
        return trackerDao;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setEscalationRules(final Integer trackerId, final Collection<? extends TrackerItemEscalationRuleDto> rules) {
        if (null != trackerId) {
            // One client is used for the deletes, the inserts and the commit, so everything runs
            // in a single transaction.
            final SqlMapClient sqlMap = getSqlMapInstance();

            try {
                // begin a transaction
                sqlMap.startTransaction();

                // delete all old escalation rules
                sqlMap.delete("deleteAllTrackerEscalationRules", trackerId);
                sqlMap.delete("deleteTrackerEscalationListeners", trackerId);

                // create new escalation rules
                if (null != rules && rules.size() > 0) {
                    // The tracker's effective rules as getEscalationRules builds them, including
                    // those inherited from parent trackers; each incoming rule is compared with
                    // the entry of the same name and exact level.
                    Map<String, List<TrackerItemEscalationRuleDto>> templates = getEscalationRules(trackerId);
                    List<TrackerItemEscalationRuleDto> verified = new ArrayList(rules.size());
                    List<TrackerNotificationDto> listeners = new ArrayList<TrackerNotificationDto>();
                    Map<String, Set<Integer>> ruleKeys = new HashMap<String, Set<Integer>>();
                    for (TrackerItemEscalationRuleDto rule : rules) {
                        if (null != rule && null != rule.getPredicate() && null != rule.getPredicate().getId()
                                && (null != rule.getFieldId() || TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor()))) {
                            String group = StringUtils.trimToNull(rule.getPredicate().getName());
                            if (group != null) {
                                Integer level = rule.getLevel();
                                Set<Integer> levels = ruleKeys.get(group);
                                if (levels == null) {
                                    // Collects the levels already stored for each predicate name,
                                    // so later duplicates of a name and level are dropped.
                                    ruleKeys.put(group, levels = new HashSet<Integer>(8));
                                }
                                if (!levels.contains(level)) {
                                    // Works on a copy because different() nulls fields in place,
                                    // and the caller's DTO must stay unchanged.
                                    rule = new TrackerItemEscalationRuleDto(rule);
                                    // Inherited rule of the same predicate and level
                                    TrackerItemEscalationRuleDto template = getEscalationRule(templates, group, level, false);
                                    if (null != template) {
                                        // Nulls all fields that are equal to the template
                                        if (!different(rule, template)) {
                                            // Ignoring rule store if all fields equals with inherited fields
                                            continue;
                                        }
                                    }
                                    // Stored rows carry the tracker id as their id; this must be
                                    // set before addListeners, which copies it into each listener
                                    // filter as the entity id.
                                    rule.setId(trackerId);
                                    // The level is recorded only when the rule is actually stored;
                                    // a rule skipped as identical to its template does not block a
                                    // later rule with the same name and level.
                                    levels.add(level);
                                    verified.add(rule);
                                    addListeners(listeners, rule);
                                }
                            }
                        }
                    }

                    // batch insert the new escalation rules
                    batch(sqlMap, 1, verified.size(), "createTrackerItemEscalationRule", verified);
                    batch(sqlMap, 1, listeners.size(), "createTrackerEscalationListeners", listeners);
                }

                // commit transaction
                sqlMap.commitTransaction();
            } catch (SQLException ex) {
                log.error("iBATIS exception", ex);
                // Any SQL failure is rethrown unchecked after logging; because commit was not
                // reached, endTransaction below discards the deletes and inserts.
                throw new PersistenceException(ex);
            } finally {
                try {
                    // Always ends the transaction, committed or not; a failure here is only logged
                    // so it does not hide the original exception.
                    sqlMap.endTransaction();
                } catch (SQLException ex) {
                    log.fatal("iBATIS exception", ex);
                }
            }
        }
    }

    /**
     * Flattens the per-predicate lists of a rules map into one list and delegates. A null or empty
     * map passes null, which deletes the tracker's rules without storing new ones; null lists
     * inside the map are skipped.
     */
    public void setEscalationRules(final Integer trackerId, final Map<String, List<TrackerItemEscalationRuleDto>> rules) {
        if (null != trackerId) {
            List<TrackerItemEscalationRuleDto> all = null;
            if (null != rules && rules.size() > 0) {
                all = new ArrayList<TrackerItemEscalationRuleDto>();
                for (List<TrackerItemEscalationRuleDto> list : rules.values()) {
                    if (null != list) {
                        all.addAll(list);
                    }
                }
            }
            setEscalationRules(trackerId, all);
        }
    }

    /**
     * Detects whether any of the field is different in the DTO from the template rule.
     * Different fields remain unchanged, while the ones which are same are null.
     */
    protected boolean different(TrackerItemEscalationRuleDto rule, TrackerItemEscalationRuleDto template) {
        // Compares each field after the same defaults are applied to both sides: unit HOURS,
        // anchor AFTER, and false for onlyMembers. A field equal to the template is set to null on
        // the rule, so the stored row holds only overrides. For example, rule unit null and
        // template unit HOURS count as equal, so the rule's unit is nulled. The predicate is
        // compared but never nulled, and every field is visited even after a difference is found,
        // so all matching fields end up null.
        boolean different = !IdentifiableDto.equals(rule.getPredicate(), template.getPredicate());

        if (NamedDto.compareString(rule.getOffset(), template.getOffset()) != 0) {
            different = true;
        } else {
            rule.setOffset(null);
        }

        if (!(rule.getUnit() != null ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS)
                .equals(template.getUnit() != null ? template.getUnit() : TrackerItemEscalationRuleDto.HOURS)) {
            different = true;
        } else {
            rule.setUnit(null);
        }

        TrackerItemEscalationRuleDto.Anchor ruleAnchor = (rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER);
        TrackerItemEscalationRuleDto.Anchor templateAnchor = (template.getAnchor() != null ? template.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER);
        if (!ruleAnchor.equals(templateAnchor)) {
            different = true;
        } else {
            rule.setAnchor(null);
        }

        if (IdentifiableDto.compareInteger(rule.getFieldId(), template.getFieldId()) != 0) {
            different = true;
        } else {
            rule.setFieldId(null);
        }

        if (IdentifiableDto.compareInteger(rule.getStatusId(), template.getStatusId()) != 0) {
            different = true;
        } else {
            rule.setStatusId(null);
        }

        if (IdentifiableDto.compareInteger(rule.getAudience(), template.getAudience()) != 0) {
            different = true;
        } else {
            rule.setAudience(null);
        }

        boolean ruleOnlyMembers = Boolean.TRUE.equals(rule.getOnlyMembers());
        boolean templateOnlyMembers = Boolean.TRUE.equals(template.getOnlyMembers());
        if (ruleOnlyMembers != templateOnlyMembers) {
            different = true;
        } else {
            rule.setOnlyMembers(null);
        }

        if (DtoComparator.CaseSensitive.compare(rule.getListeners(), template.getListeners(), true) != 0) {
            different = true;
        } else {
            rule.setListeners(null);
        }

        return different;
    }

    /**
     * Turns each user or role listener of the rule into a notification row; listeners of any other
     * type are ignored. The filter object carries the predicate id as id, the rule id (the tracker
     * id) as entity id, and the level as offset; getListeners matches on these same three values
     * when reading.
     */
    protected void addListeners(List<TrackerNotificationDto> listeners, TrackerItemEscalationRuleDto rule) {
        if (rule.getListeners() != null && rule.getListeners().size() > 0) {
            for (NamedDto listener : rule.getListeners()) {
                TrackerNotificationDto notification = new TrackerNotificationDto();
                if (listener instanceof UserDto) {
                    notification.setUser((UserDto) listener);
                } else if (listener instanceof RoleDto) {
                    notification.setRole((RoleDto) listener);
                }
                if (notification.getUser() != null || notification.getRole() != null) {
                    TrackerViewDto filter = new TrackerViewDto();
                    filter.setId(rule.getPredicate().getId());
                    filter.setEntityId(rule.getId());
                    filter.setOffset(rule.getLevel());
                    notification.setFilter(filter);
                    notification.setOnlyMembers(Boolean.TRUE.equals(rule.getOnlyMembers()));
                    listeners.add(notification);
                }
            }
        }
    }

    /**
     * Rebuilds the listener list of a loaded rule from the notifications whose filter matches the
     * rule's id, predicate id and level. Users are reloaded through userDao. Roles go through
     * roleMapper when one is given, and a listener is dropped if it comes back null or without an
     * id. The result is sorted by name, ignoring case, and made unmodifiable. It stays null when
     * nothing matches, so getEscalationRules can tell a rule without its own listeners apart and
     * fall back to the template's listeners.
     */
    protected List<? extends NamedDto> getListeners(List<TrackerNotificationDto> notifications, TrackerItemEscalationRuleDto rule, RoleMapper roleMapper) {
        List<NamedDto> listeners = null;
        if (notifications != null && notifications.size() > 0) {
            for (TrackerNotificationDto notification : notifications) {
                TrackerViewDto filter = notification.getFilter();

                if (rule.getId().equals(filter.getEntityId()) && rule.getPredicate().getId().equals(filter.getId())
                        && rule.getLevel() == filter.getOffset().intValue()) {
                    NamedDto listener = null;
                    if (notification.getUser() != null) {
                        listener = userDao.findById(notification.getUser().getId());
                    } else if (notification.getRole() != null) {
                        listener = (roleMapper != null ? roleMapper.getRole(notification.getRole()) : notification.getRole());
                    }
                    if (listener != null && listener.getId() != null) {
                        if (listeners == null) {
                            listeners = new ArrayList<NamedDto>(4);
                        }
                        listeners.add(listener);
                    }
                }
            }
            // Sort the listeners by name
            if (null != listeners && listeners.size() > 0) {
                DtoComparator.IgnoreCase.sort(listeners);
                listeners = Collections.unmodifiableList(listeners);
            }
        }
        return listeners;
    }

    /**
     * Reports whether any listener is a role; users alone give false.
     */
    protected boolean containsRoles(Collection<? extends NamedDto> listeners) {
        if (null != listeners && listeners.size() > 0) {
            for (NamedDto listener : listeners) {
                if (listener instanceof RoleDto) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when some rule in the collection has a role among its listeners; rules whose
     * listeners are all users do not count.
     */
    protected boolean hasListeners(Collection<TrackerItemEscalationRuleDto> rules) {
        if (null != rules && rules.size() > 0) {
            for (TrackerItemEscalationRuleDto rule : rules) {
                if (containsRoles(rule.getListeners())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the role check to every predicate's level list of a rules map.
     */
    protected boolean hasListeners(Map<String, List<TrackerItemEscalationRuleDto>> rules) {
        if (null != rules && rules.size() > 0) {
            for (List<TrackerItemEscalationRuleDto> levels : rules.values()) {
                if (hasListeners(levels)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies listeners into the target project: users pass through unchanged, roles are replaced
     * by roleMapper's result and dropped when that is null. It returns null when there are no
     * listeners or no mapper, and the empty list when every role was dropped.
     */
    protected List<? extends NamedDto> mapListeners(List<? extends NamedDto> listeners, RoleMapper roleMapper) {
        if (null != listeners && listeners.size() > 0 && null != roleMapper) {
            List<NamedDto> mapped = new ArrayList<NamedDto>(listeners.size());
            for (NamedDto listener : listeners) {
                if (listener instanceof UserDto) {
                    mapped.add(listener);
                } else if (listener instanceof RoleDto
                        && null != (listener = roleMapper.getRole((RoleDto) listener))) {
                    mapped.add(listener);
                }
            }
            return mapped.size() > 0 ? Collections.unmodifiableList(mapped) : Collections.EMPTY_LIST;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, List<TrackerItemEscalationRuleDto>> getEscalationRules(final Integer trackerId) {
        Map<String, List<TrackerItemEscalationRuleDto>> result = Collections.emptyMap();
        if (null != trackerId) {
            SqlMapClientWrapper sqlMap = (SqlMapClientWrapper)getSqlMapInstance();
            CacheModel cacheModel = sqlMap.getCacheModel("TrackerItemEscalation.tracker-escalation-rule-cache");
            // The key combines the method name with the tracker id, so each tracker has one cache
            // slot.
            CacheKey cacheKey = getCacheKey("getEscalationRules", trackerId);
            result = (Map<String, List<TrackerItemEscalationRuleDto>>)cacheModel.getObject(cacheKey);
            if (null == result) {
                RoleMapper roleMapper = null;
                Map<String, List<TrackerItemEscalationRuleDto>> templateRules = Collections.emptyMap();
                GroupHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
                if (tracker != null && tracker.getParentId() != null) {
                    // Recursion up the hierarchy; each ancestor's result is cached in turn, so a
                    // chain of trackers is resolved once per cache lifetime.
                    templateRules = getEscalationRules(tracker.getParentId());
                    if (IdentifiableDto.compareInteger(tracker.getProjectId(), tracker.getParent().getProjectId()) != 0) {
                        // Roles only need mapping when the child tracker is in a different project
                        // from its parent; otherwise roleMapper stays null and roles are used as
                        // stored.
                        roleMapper = new RoleMapper(tracker.getProjectId());
                    }
                }

                List<TrackerItemEscalationRuleDto> rules = findListById("getAllTrackerEscalationRules", trackerId);
                if (null != rules && !rules.isEmpty()) {
                    // Layout for compiling the offset expressions
                    TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
                    List<TrackerNotificationDto> listeners = findListById("findTrackerEscalationListeners", trackerId);

                    Map<Integer, NamedDto> predicateMap = new HashMap<Integer, NamedDto>();
                    TreeMap<String, TreeMap<Integer, TrackerItemEscalationRuleDto>> ruleMap = new TreeMap<String, TreeMap<Integer, TrackerItemEscalationRuleDto>>();
                    // Seeds the result with every inherited predicate and level, so parent rules
                    // the tracker does not override still appear. The parent's predicate objects
                    // are registered by id, so own rules pointing at the same predicate share the
                    // parent's object and are grouped under its name.
                    for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> template : templateRules.entrySet()) {
                        TreeMap<Integer, TrackerItemEscalationRuleDto> levelMap;

                        ruleMap.put(template.getKey(), levelMap = new TreeMap<Integer, TrackerItemEscalationRuleDto>());
                        for (TrackerItemEscalationRuleDto templateRule : template.getValue()) {
                            levelMap.put(templateRule.getLevel(), templateRule);
                            predicateMap.put(templateRule.getPredicate().getId(), templateRule.getPredicate());
                        }
                    }
                    for (TrackerItemEscalationRuleDto rule : rules) {
                        NamedDto predicate = predicateMap.get(rule.getPredicate().getId());
                        if (null == predicate) {
                            // A predicate not known from the parent gets one read-only copy,
                            // shared by all own rules with that id.
                            predicateMap.put(rule.getPredicate().getId(), predicate = new ReadOnlyNamedDto(rule.getPredicate()));
                        }

                        TreeMap<Integer, TrackerItemEscalationRuleDto> levelMap;
                        if (null == (levelMap = ruleMap.get(predicate.getName()))) {
                            ruleMap.put(predicate.getName(), levelMap = new TreeMap<Integer, TrackerItemEscalationRuleDto>());
                        }

                        rule.setPredicate(predicate);
                        rule.setListeners(getListeners(listeners, rule, roleMapper));
                        if (StringUtils.isNotBlank(rule.getOffset())) {
                            try {
                                // Compiles the offset expression against the basic layout as a
                                // Number expression; any failure is logged and the rule is kept
                                // without a compiled offset.
                                rule.setCompiledOffset(new TrackerItemCompiledExpressionDto<Number>(layout, rule.getOffset(), Number.class));
                            } catch(Throwable ex) {
                                log.error("Compiling offset expression for {" + rule + "} failed", ex);
                            }
                        }

                        Integer level = rule.getLevel();
                        TrackerItemEscalationRuleDto templateRule = levelMap.get(level);
                        // An own rule at an inherited level is linked to the template it overrides
                        // and inherits the template's listeners, mapped into this project, when it
                        // has none of its own. Other own rules are wrapped read-only.
                        if (null != templateRule) {
                            if (rule.getListeners() == null) {
                                rule.setListeners(mapListeners(templateRule.getListeners(), roleMapper));
                            }
                            levelMap.put(level, new LinkedEscalationRuleDto(rule, templateRule));
                        } else {
                            levelMap.put(level, new ReadOnlyEscalationRuleDto(rule));
                        }
                    }
                    // TreeMaps order predicate names alphabetically and levels ascending; own
                    // rules at levels 2 and 1 yield the list [level 1, level 2].
                    result = new TreeMap<String, List<TrackerItemEscalationRuleDto>>();
                    for (Map.Entry<String, TreeMap<Integer, TrackerItemEscalationRuleDto>> entry: ruleMap.entrySet()) {
                        result.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<TrackerItemEscalationRuleDto>(entry.getValue().values())));
                    }
                    result = Collections.unmodifiableMap(result);
                } else if (roleMapper != null && hasListeners(templateRules)) {
                    result = new TreeMap<String, List<TrackerItemEscalationRuleDto>>();
                    for (Map.Entry<String, List<TrackerItemEscalationRuleDto>> template : templateRules.entrySet()) {
                        if (hasListeners(rules = template.getValue())) {
                            rules = new ArrayList<TrackerItemEscalationRuleDto>(template.getValue().size());
                            for (TrackerItemEscalationRuleDto base : template.getValue()) {
                                if (containsRoles(base.getListeners())) {
                                    TrackerItemEscalationRuleDto rule = new TrackerItemEscalationRuleDto(trackerId, base.getPredicate(), base.getLevel());
                                    rule.setListeners(mapListeners(base.getListeners(), roleMapper));
                                    rules.add(new LinkedEscalationRuleDto(rule, base));
                                } else {
                                    rules.add(base);
                                }
                            }
                            rules = Collections.unmodifiableList(rules);
                        }
                        result.put(template.getKey(), rules);
                    }
                    result = Collections.unmodifiableMap(result);
                } else {
                    // Here the parent's map object itself is returned and cached, or the empty map
                    // for a tracker without a parent.
                    result = templateRules;
                }
                cacheModel.putObject(cacheKey, result);
            }
        }
        return result;
    }

    /**
     * Looks up a rule in the tracker's effective rules, accepting an AFTER_LAST_ESCALATION rule
     * when no exact level comes first.
     */
    public TrackerItemEscalationRuleDto getEscalationRule(final Integer trackerId, final String predicate, int level) {
        return getEscalationRule(getEscalationRules(trackerId), predicate, level, true);
    }

    /**
     * Scans the predicate's level list in order and returns the first rule whose level matches or,
     * when afterLast is true, whose anchor is AFTER_LAST_ESCALATION. With levels [1 anchored
     * AFTER_LAST_ESCALATION, 2], asking for level 2 with afterLast returns the level 1 rule,
     * because it comes first. It returns null for an unknown name or an empty list.
     */
    protected TrackerItemEscalationRuleDto getEscalationRule(Map<String, List<TrackerItemEscalationRuleDto>> rules,
            String predicate, int level, boolean afterLast) {
        if (null != rules) {
            List<TrackerItemEscalationRuleDto> levels = rules.get(predicate);
            if (null != levels && levels.size() > 0) {
                for (TrackerItemEscalationRuleDto rule : levels) {
                    if (rule.getLevel() == level
                            || afterLast && TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) {
                        return rule;
                    }
                }
            }
        }
        return null;
    }

    public void deleteEscalationRules(Integer trackerId) {
        if (null != trackerId) {
            // Runs only the rule delete statement, through the AbstractDao helper rather than an
            // explicit transaction.
            delete("deleteAllTrackerEscalationRules", trackerId);
        }
    }

    public void createReminder(TrackerItemEscalationScheduleDto reminder) {
        // Only entries with a level of zero or less are stored as reminders; an invalid entry is
        // ignored without error.
        if (null != reminder && null != reminder.getId() && null != reminder.getPredicate() && reminder.getLevel() <= 0) {
            create("createTrackerItemReminder", reminder);
        }
    }

    public void create(TrackerItemEscalationScheduleDto entry) {
        // Entries without an id or predicate are ignored without error.
        if (null != entry && null != entry.getId() && null != entry.getPredicate()) {
            create("createTrackerItemEscalationSchedule", entry);
        }
    }

    public void create(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        // Batch insert with no per-entry validation, unlike the single-entry create.
        batch(1, "createTrackerItemEscalationSchedule", entries);
    }

    public int update(TrackerItemEscalationScheduleDto entry) {
        if (null != entry && null != entry.getId() && null != entry.getPredicate()) {
            // Returns the affected row count, or 0 when the entry is incomplete and no statement
            // runs.
            return update("updateTrackerItemEscalationSchedule", entry);
        }
        return 0;
    }

    public int update(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        return batch(2, "updateTrackerItemEscalationSchedule", entries);
    }

    public int delete(TrackerItemEscalationScheduleDto entry) {
        if (null != entry && null != entry.getId() && null != entry.getPredicate()) {
            return delete("deleteTrackerItemEscalationSchedule", entry);
        }
        return 0;
    }

    public int delete(Collection<? extends TrackerItemEscalationScheduleDto> entries) {
        return batch(3, "deleteTrackerItemEscalationSchedule", entries);
    }

    public int deleteEscalationSchedule(Integer taskId) {
        // Removes every schedule entry of the task; a null task id deletes nothing and returns 0.
        return null != taskId ? delete("deleteAllTrackerItemEscalations", taskId) : 0;
    }

    public int deletePendingEscalations(Integer taskId) {
        // Removes only the entries the statement treats as pending, so fired history of the task
        // stays.
        return null != taskId ? delete("deletePendingTrackerItemEscalations", taskId) : 0;
    }

    public int deletePendingEscalations(Collection<?> tasks) {
        // Reduces the task objects to their ids before running the same pending delete as a batch.
        return batch(3, "deletePendingTrackerItemEscalations", PersistenceUtils.grabIds(tasks));
    }

    public int deletePendingEscalationsByTracker(Integer trackerId, Collection<String> which) {
        // A null predicate filter removes pending escalations for all predicates of the tracker.
        // An empty collection deletes nothing and returns 0, rather than matching everything. The
        // names are copied into a list for the statement.
        if (null != trackerId && (null == which || which.size() > 0)) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("trackerId", trackerId);
            if (null != which) {
                params.put("predicateNames", new ArrayList<String>(which));
            }
            return delete("deletePendingTrackerItemEscalationsByTracker", params);
        }
        return 0;
    }

    public TrackerItemEscalationScheduleDto getEntry(TrackerItemEscalationScheduleDto entry) {
        // Needs the task id and the predicate id, which together identify the entry; otherwise it
        // returns null without a query.
        if (null != entry && null != entry.getId() && null != entry.getPredicate() && null != entry.getPredicate().getId()) {
            return (TrackerItemEscalationScheduleDto)findObject("getTrackerItemEscalationScheduleEntry", entry);
        }
        return null;
    }

    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer taskId) {
        // Passes a null tracker id, so postProcess gets the empty rules map for null and entries
        // with a level of 0 or more get a null rule.
        return getEscalationSchedule(null, PersistenceUtils.createSingleItemList(taskId));
    }

    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer trackerId, Integer taskId) {
        return getEscalationSchedule(trackerId, PersistenceUtils.createSingleItemList(taskId));
    }

    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Collection<?> tasks) {
        return getEscalationSchedule(null, tasks);
    }

    public List<TrackerItemEscalationScheduleDto> getEscalationSchedule(Integer trackerId, Collection<?> tasks) {
        List<TrackerItemEscalationScheduleDto> found = findListByIds("getTrackerItemEscalationSchedule", tasks);

        // The tracker id only selects which rules postProcess attaches; the query itself filters
        // by tasks alone.
        return postProcess(trackerId, found);
    }

    public List<TrackerItemEscalationScheduleDto> getNextScheduledEscalations(Date dueAfter, Date dueBefore) {
        List<TrackerItemEscalationScheduleDto> found = Collections.emptyList();
        // Without an upper bound nothing is queried and an empty list is returned; the lower bound
        // is optional and left out of the parameters when null.
        if (null != dueBefore) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            if (null != dueAfter) {
                params.put("dueAfter", dueAfter);
            }
            params.put("dueBefore", dueBefore);
            found = findList("getNextScheduledEscalations", params);
        }

        // No tracker id is known here, so entries with a level of 0 or more get a null rule from
        // postProcess.
        return postProcess(null, found);
    }

    /**
     * Replaces each entry's predicate with one read-only copy shared by all entries with the same
     * predicate id. Entries with a level of 0 or more also receive the rule found by predicate
     * name and level, with the AFTER_LAST_ESCALATION fallback; entries with negative levels keep
     * no rule. Entries without a predicate id are left untouched. The input list is modified and
     * returned.
     */
    protected <T extends TrackerItemEscalationScheduleDto> List<T> postProcess(Integer trackerId, List<T> entries) {
        if (null != entries && entries.size() > 0) {
            Map<Integer, ReadOnlyNamedDto> predicateMap = new HashMap<Integer, ReadOnlyNamedDto>();
            Map<String, List<TrackerItemEscalationRuleDto>> ruleMap = getEscalationRules(trackerId);
            for (T entry : entries) {
                NamedDto predicate = entry.getPredicate();
                if (null != predicate && null != predicate.getId()) {
                    ReadOnlyNamedDto shared = predicateMap.get(predicate.getId());
                    if (null == shared) {
                        predicateMap.put(predicate.getId(), shared = new ReadOnlyNamedDto(predicate));
                    }
                    entry.setPredicate(shared);
                    if (entry.getLevel() >= 0) {
                        entry.setRule(getEscalationRule(ruleMap, predicate.getName(), entry.getLevel(), true));
                    }
                }
            }
        }
        return entries;
    }

    public Date getDateOfLastFiredEscalation(Integer taskId) {
        // Returns null for a null task id without querying.
        return null != taskId ? (Date)findObject("findDateOfLastFiredEscalation", taskId) : null;
    }

    public boolean updateAsFired(TrackerItemEscalationScheduleDto entry) {
        if (null != entry) {
            // The fired flag is set on the DTO before the update, so it stays set even if no row
            // is changed.
            entry.setFired(true);
            // Succeeds only when exactly one row was updated.
            return update("setTrackerItemEscalationScheduleFired", entry) == 1;
        }
        return false;
    }

    public List<TrackerItemEscalationRuleDto> findAll() {
        // Listing all rules is not offered by this DAO; both findAll variants always throw.
        throw new UnsupportedOperationException();
    }

    public List<TrackerItemEscalationRuleDto> findAll(UserDto userDto) {
        throw new UnsupportedOperationException();
    }
}
