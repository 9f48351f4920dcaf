package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO implementation for the Calendar artifact
 */
public class CalendarDaoImpl extends AbstractDao {
    /** CalendarDaoImpl instance */
    private static final CalendarDaoImpl instance = new CalendarDaoImpl();

    /** ArtifactDao instance */
    private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

    /**
     * Returns the instance of the CalendarDaoImpl
     */
    public static CalendarDaoImpl getInstance() {
        return instance;
    }

    /**
     * Set the {@link #artifactDao} property
     * @param artifactDao the artifactDao to set
     */
    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    /**
     * indicates the given {@link WorkTimeCalendar.Day} is default or not
     *
     * @param day
     * @return true if the day is null, or its state is 0, its
     *         description is blank and it's hours are null; otherwise - false
     */
    public static boolean isDefault(WorkTimeCalendar.Day day) {
        return day == null
                || day.getState() == 0 && StringUtils.isBlank(day.getDescription()) && day.getHours() == null;
    }

    /**
     * Persist a calendar
     * @param calendar the calendar to persist
     * @param entries the entries used to populate the new calendar
     */
    public void create(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
        if (calendar != null) {
            doInTransaction(new TransactionCallback<CalendarDto>() {
                @Override
                public CalendarDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    calendar.setTypeId(9);
                    artifactDao.create(calendar);
                    setCalendarEntries(sqlMap, calendar, entries, false);

                    return calendar;
                }
            });
        }
    }

    /**
     * Update a calendar
     * @param calendar the calendar to update
     * @param entries the entries used to populate existing calendar
     */
    public void update(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
        if (calendar != null && calendar.getId() != null) {
            doInTransaction(new TransactionCallback<CalendarDto>() {
                @Override
                public CalendarDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    artifactDao.update(calendar);
                    if (entries != null) {
                        setCalendarEntries(sqlMap, calendar, entries, true);
                    }
                    return calendar;
                }
            });
        }
    }

    /**
     * Persist a CalendarEntry
     * @param entry the entry to persist
     */
    public void update(final CalendarEntryDto entry) {
        if (entry != null && entry.getParent() != null && entry.getParent().getId() != null
                && entry.getDate() > 100 && entry.getOwner() != null) {
            ArtifactDto parent = artifactDao.findById(entry.getParent().getId());
            if (parent instanceof CalendarDto) {
                doInTransaction(new TransactionCallback<CalendarDto>() {
                    // Entries with a date of 100 or less, a missing owner or a missing parent id
                    // are ignored, and so is any parent that does not resolve to a CalendarDto.
                    @Override
                    public CalendarDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                        CalendarDto calendar = (CalendarDto)parent;
                        CalendarEntryDto exists =
                                (CalendarEntryDto)findObject("findCalendarEntry", entry);
                        GroupHierarchy hierarchy = getCalendarHierarchy();
                        GroupHierarchy.Node node = hierarchy.getNode(calendar);
                        boolean toDelete = false;
                        // a derived calendar only stores the entries that differ from the parent calendar
                        if (node != null && node.getParentId() != null) {
                            List<CalendarEntryDto> entries =
                                    getCalendarEntries(new CalendarDto(node.getParentId()));
                            if (entries != null && !entries.isEmpty()) {
                                for (Iterator<CalendarEntryDto> it = entries.iterator(); it.hasNext();) {
                                    CalendarEntryDto inherited = it.next();
                                    if (WorkTimeCalendar.Sorter.compare(inherited, entry) == 0) {
                                        entry.setNotification(inherited.getId());
                                        toDelete = entry.getState() == inherited.getState()
                                                && NamedDto
                                                        .compareString(entry.getDescription(),
                                                                inherited.getDescription()) == 0
                                                && DtoComparator.CaseSensitive.compare(entry.getHours(),
                                                        inherited.getHours(), false) == 0;
                                        break;
                                    }
                                }

                            }
                        }

                        // For an unsubscribed entry this replaces the inherited-match result: it
                        // is dropped only when it is a default day.
                        if (!entry.isSubscribed()) {
                            toDelete = isDefault(entry);
                        }

                        // Nothing is written when the entry should be dropped and no stored row
                        // exists; a stored row for a dropped entry is deleted; otherwise the row
                        // is updated in place or created new.
                        if (!toDelete || exists != null) {
                            if (toDelete) {
                                delete("deleteCalendarEntry", exists);
                            } else {
                                makeEntry(calendar, entry, true);
                                if (exists != null) {
                                    entry.setId(exists.getId());
                                    entry.setLastModifiedBy(calendar.getLastModifiedBy());
                                    entry.setLastModifiedAt(new Date());
                                    // The generic reference is updated before the entry row, the
                                    // same order setCalendarEntries uses for its batches.
                                    update("updateGenericReferenceId", entry);
                                    update("updateCalendarEntry", entry);
                                } else {
                                    create("createArtifact", entry);
                                    create("createCalendarEntry", entry);
                                }
                            }
                        }

                        return null;
                    }
                });
            }
        }
    }

    /**
     * Deletes a calendar and all its entries
     * @param calendar the calendar to delete
     */
    public void delete(final CalendarDto calendar) {
        if (calendar != null && calendar.getId() != null) {
            doInTransaction(new TransactionCallback<CalendarDto>() {
                @Override
                public CalendarDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    sqlMap.delete("deleteCalendarEntries", calendar);
                    artifactDao.delete(calendar.getId());
                    return null;
                }
            });
        }
    }

    /**
     * Returns a calendar hierarchy
     * @return the calendar hierarchy
     */
    public GroupHierarchy getCalendarHierarchy() {
        // The hierarchy is cached in the "Calendar.project-calendar" cache model under the
        // "calendarHierarchy" key and is read from the database only on a cache miss.
        SqlMapClientWrapper sqlMap = (SqlMapClientWrapper)getSqlMapInstance();
        CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
        CacheKey cacheKey = getCacheKey("calendarHierarchy", null);
        CalendarHierarchy result = (CalendarHierarchy)cacheModel.getObject(cacheKey);
        if (result == null) {
            final List<GroupDto> found = findList("selectCalendarHierarchy", null);
            cacheModel.putObject(cacheKey, result = new CalendarHierarchy(found));
        }
        return result;
    }

    /**
     * Stamps an entry with the calendar entry type, the parent calendar and its project, and
     * clears the deleted flag. An owner already set is kept. On update the last modifier and last
     * modification time are used when present; otherwise the calendar's owner and creation time.
     */
    protected CalendarEntryDto makeEntry(CalendarDto calendar, final CalendarEntryDto entry, final boolean isUpdate) {
        entry.setTypeId(CalendarEntryDto.TYPE);
        entry.setParent(calendar);
        entry.setProject(calendar.getProject());
        entry.setDeleted(0);
        if (entry.getOwner() == null) {
            entry.setOwner(isUpdate && calendar.getLastModifiedBy() != null ? calendar.getLastModifiedBy()
                    : calendar.getOwner());
        }
        entry.setCreatedAt(isUpdate && calendar.getLastModifiedAt() != null ? calendar.getLastModifiedAt()
                : calendar.getCreatedAt());
        return entry;
    }

    /**
     * Returns a map containing the incoming entries as values with their names
     * as a key. If calendar is a child calendar (or has a parent) then create
     * notifications from the values that are in common with the parent calendar.
     * If these notifications have same state, description and hours, than it will not
     * be returned, because state will derive from the same state on the parent
     * calendar.</p>
     * <p>Incoming entries could contain the same element multiple times - this
     * method make the map ensure uniqueness and only the first one will be
     * kept in the map.</p>
     * <p>If incoming entry is not subscribed entry then have to be
     * {@link #isDefault(WorkTimeCalendar.Day) checked} if it substitute the day
     * with the default one. In this case this non-subscribed entry will not be
     * added to the map.</p>
     * @param calendar the actual calendar
     * @param entries the incoming entries that will be processed
     * @param isUpdate is it update or create of the calendar
     * @return the unique list of entries that will be returned
     */
    protected Map<String, CalendarEntryDto> makeUnique(CalendarDto calendar,
            Collection<CalendarEntryDto> entries, boolean isUpdate) {
        Map<String, CalendarEntryDto> unique = Collections.emptyMap();
        if (calendar != null && entries != null && !entries.isEmpty()) {
            CalendarEntryDto entry;
            GroupHierarchy hierarchy = getCalendarHierarchy();
            GroupHierarchy.Node node = hierarchy.getNode(calendar);
            boolean notify = node != null && node.getParentId() != null;
            unique = new HashMap<String, CalendarEntryDto>(entries.size());
            for (Iterator<CalendarEntryDto> it = entries.iterator(); it.hasNext();) {
                entry = it.next();
                // Entries with a date of 0 or less are skipped. In a root calendar default days
                // are skipped as well; in a derived calendar they are kept until they have been
                // compared with the parent's entries. When names repeat, only the first entry is
                // kept.
                if (entry != null && entry.getDate() > 0 && (notify || !isDefault(entry))
                        && !unique.containsKey(entry.getName())) {
                    unique.put(entry.getName(), makeEntry(calendar, entry, isUpdate));
                }
            }

            // Entries equal to the parent's in state, description and hours are removed because
            // they would be inherited anyway. The rest point to the parent entry through the
            // notification id.
            if (notify && unique.size() > 0) {
                List<CalendarEntryDto> entries2 =
                        getCalendarEntries(new CalendarDto(node.getParentId()));
                if (entries2 != null && entries2.size() > 0) {
                    for (Iterator<CalendarEntryDto> it = entries2.iterator(); it.hasNext();) {
                        CalendarEntryDto entry2 = it.next();
                        if ((entry = unique.get(entry2.getName())) != null) {
                            if (entry.getState() == entry2.getState()
                                    && NamedDto.compareString(entry.getDescription(),
                                            entry2.getDescription()) == 0
                                    && DtoComparator.CaseSensitive.compare(entry.getHours(),
                                            entry2.getHours(), false) == 0) {
                                unique.remove(entry.getName());
                            } else {
                                entry.setNotification(entry2.getId());
                            }
                        }
                    }
                }
                if (!unique.isEmpty()) {
                    for (Iterator<CalendarEntryDto> it = unique.values().iterator(); it.hasNext();) {
                        entry = it.next();
                        // remove not subscribed entries that does not have any meaning
                        if (!entry.isSubscribed() && isDefault(entry)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return unique;
    }

    protected void setCalendarEntries(SqlMapClient sqlMap, CalendarDto calendar, Collection<CalendarEntryDto> entries, boolean isUpdate) throws SQLException {
        Map<String, CalendarEntryDto> unique = makeUnique(calendar, entries, isUpdate);
        // An empty result removes every stored entry of the calendar. This includes a null or
        // empty entries collection.
        if (unique.isEmpty()) {
            sqlMap.delete("deleteCalendarEntries", calendar);
        } else {
            List<CalendarEntryDto> existing =
                    findListByIds("selectCalendarEntries",
                            PersistenceUtils.createSingleItemList(calendar.getId()));
            if (existing != null && !existing.isEmpty()) {
                List<CalendarEntryDto> toUpdate =
                        new ArrayList<CalendarEntryDto>(Math.min(existing.size(), unique.size()));
                CalendarEntryDto exists;
                CalendarEntryDto update;
                for (Iterator<CalendarEntryDto> it = existing.iterator(); it.hasNext();) {
                    exists = it.next();
                    // Stored entries that are matched by name are updated in place. Whatever is
                    // left in existing was not supplied this time and is deleted, and whatever is
                    // left in unique is inserted as new.
                    if ((update = unique.remove(exists.getName())) != null) {
                        update.setId(exists.getId());
                        update.setLastModifiedBy(calendar.getLastModifiedBy());
                        update.setLastModifiedAt(calendar.getLastModifiedAt());
                        toUpdate.add(update);
                        it.remove();
                    }
                }

                batch(sqlMap, 2, toUpdate.size(), "updateGenericReferenceId", toUpdate);
                batch(sqlMap, 2, toUpdate.size(), "updateCalendarEntry", toUpdate);
                batch(sqlMap, 3, existing.size(), "deleteCalendarEntry", existing);
            }
            // The artifact row of each new entry is inserted one at a time before the batched
            // entry insert, because the entry rows need the ids the artifact inserts produce.
            for (CalendarEntryDto entry : unique.values()) {
                sqlMap.insert("createArtifact", entry);
            }

            // insert all the unique, new calendar entries left
            batch(sqlMap, 1, unique.size(), "createCalendarEntry", unique.values());
        }
    }

    public void setCalendarEntries(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
        if (calendar != null && calendar.getId() != null) {
            doInTransaction(new TransactionCallback<CalendarDto>() {
                @Override
                public CalendarDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    setCalendarEntries(sqlMap, calendar, entries, true);
                    return calendar;
                }
            });
        }
    }

    /**
     * Returns a calendar by it's ID
     * @param user the current user
     * @param id the ID of the artifact
     * @return the {@link CalendarDto} or null
     */
    public CalendarDto getCalendar(UserDto user, Integer id) {
        ArtifactDto found = artifactDao.findById(user, id);
        found = found instanceof CalendarDto ? found : null;
        return (CalendarDto)found;
    }

    /**
     * Returns the default {@link CalendarDto} of a project
     * @param projectId the project to find the calendar for
     * @return the default calendar for the project; or null if one could not be found.
     */
    public CalendarDto getProjectCalendar(Integer projectId) {
        SqlMapClientWrapper sqlMap = (SqlMapClientWrapper)getSqlMapInstance();
        CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
        CacheKey cacheKey = getCacheKey("projectCalendar", projectId);
        CalendarDto result = (CalendarDto)cacheModel.getObject(cacheKey);
        // A project without a calendar is cached as an empty CalendarDto, so later lookups skip
        // the query, and it is reported as null.
        if (result == null) {
            List<ArtifactDto> calendars =
                    artifactDao.findTopByProjectAndType(null, projectId, 9);
            if (calendars != null && calendars.size() > 0) {
                result = (CalendarDto)calendars.get(0);
            } else {
                result = new CalendarDto();
            }
            cacheModel.putObject(cacheKey, result);
        }
        return result != null && result.getId() != null ? result : null;
    }

    /**
     * Returns the calendar entries.
     * @param calendar the calendar to get the entries from.
     * @return the entries of the calendar.
     */
    public List<CalendarEntryDto> getCalendarEntries(CalendarDto calendar) {
        List<CalendarEntryDto> entries = Collections.emptyList();
        if (calendar != null && calendar.getId() != null) {
            GroupHierarchy hierarchy = getCalendarHierarchy();
            GroupHierarchy.Node node = hierarchy.getNode(calendar);
            // For a calendar below the top level the entries of every calendar on its path are
            // loaded; otherwise only its own entries are loaded.
            List<Integer> calendarIds = (node != null && node.getLevel() > 1)
                    ? new GroupHierarchy.IdCollector(node.getPath())
                    : PersistenceUtils.createSingleItemList(calendar.getId());
            entries = findListByIds("selectCalendarEntries", calendarIds);
            if (entries != null && entries.size() > 1 && node != null && node.getLevel() > 1) {
                // The entries are sorted by the level of their owning calendar and then put into a
                // map by name, so the entry put in last replaces earlier ones with the same name.
                // The merged list is in no particular order.
                Collections.sort(entries, new CalendarEntryLevelComparator(hierarchy));
                Map<String, CalendarEntryDto> merged = new HashMap<String, CalendarEntryDto>(entries.size());
                for (CalendarEntryDto entry : entries) {
                    merged.put(entry.getName(), entry);
                }
                entries = new ArrayList<CalendarEntryDto>(merged.values());
            }
        }
        return entries;
    }

    /**
     * Returns a work-time calendar containing the calendar entries of the given calendar.
     * @param id the ID of the calendar to get the entries from.
     * @return the work-time calendar based on the calendar.
     */
    public WorkTimeCalendar getWorkTimeCalendar(Integer id) {
        SqlMapClientWrapper sqlMap = (SqlMapClientWrapper)getSqlMapInstance();
        CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
        CacheKey cacheKey = getCacheKey("workTimeCalendar", id);
        WorkTimeCalendar result = (WorkTimeCalendar)cacheModel.getObject(cacheKey);
        // Ids that do not resolve to a calendar are not cached, so they return null and are looked
        // up again on every call.
        if (result == null) {
            ArtifactDto found = artifactDao.findById(id);
            if (found instanceof CalendarDto) {
                List<CalendarEntryDto> entries = getCalendarEntries((CalendarDto)found);
                cacheModel.putObject(cacheKey, result = new WorkTimeCalendar(entries));
            }
        }
        return result;
    }

    public static class CalendarHierarchy extends GroupHierarchy {
        public CalendarHierarchy(Collection<GroupDto> calendars) {
            super(calendars.size(), new GroupHierarchy.GroupIdMapper());
            for (GroupDto calendar : calendars) {
                add(new GroupHierarchy.Node(calendar));
            }
            // A parent id that is not among the loaded calendars becomes a root node of its own:
            // the GroupDto is rewritten in place to carry that parent id as its id, with no
            // parent. setup() runs only after all nodes have been added.
            for (GroupDto calendar : calendars) {
                if (calendar.getParentId() != null && get(calendar.getParentId()) == null) {
                    calendar.setId(calendar.getParentId());
                    calendar.setParentId(null);
                    add(new GroupHierarchy.Node(calendar));
                }
            }
            setup();
        }
    }

    public static class CalendarEntryLevelComparator extends GroupHierarchy.NodeLevelComparator {
        public CalendarEntryLevelComparator(GroupHierarchy hierarchy) {
            super(hierarchy);
        }

        @Override
        protected int getLevel(Object obj) {
            // An entry is ranked by the level of its parent calendar rather than by the level of
            // the entry itself.
            if (obj instanceof ArtifactDto) {
                obj = ((ArtifactDto)obj).getParent();
            }

            return super.getLevel(obj);
        }
    }
}
