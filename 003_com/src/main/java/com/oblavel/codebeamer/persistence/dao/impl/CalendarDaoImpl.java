/*
 * Stores calendars as artifacts and their dated entries through named SQL statements, and runs
 * each write in one transaction on the shared SQL map client. Calendars form a parent/child
 * hierarchy, read from "selectCalendarHierarchy" and cached. A calendar whose node has a parent is
 * treated as subscribed: its own entries are kept only where they differ from the parent's, and
 * reads merge entries along the node's path. makeUnique prepares incoming entries, and
 * setCalendarEntries turns them into batched creates, updates and deletes against the stored rows.
 * The hierarchy, project calendar and work-time calendar results share one cache model.
 */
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
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CalendarDaoImpl extends AbstractDao {

	private static final Logger log = Logger.getLogger(CalendarDaoImpl.class);

	private static final CalendarDaoImpl instance = new CalendarDaoImpl();

	/**
	 * Starts as the ArtifactDaoImpl singleton and can be replaced through setArtifactDao; every
	 * write and lookup of a calendar row goes through it.
	 */
	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	public static CalendarDaoImpl getInstance() {
		return instance;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	/**
	 * A day is default when it is null, or when its state is 0, its description is blank and it
	 * has no hours; makeUnique and update(entry) use this to drop days that carry nothing to
	 * store.
	 */
	public static boolean isDefault(WorkTimeCalendar.Day day) {
		return day == null || (day.getState() == 0 && StringUtils.isBlank(day.getDescription()) && day.getHours() == null);
	}

	/**
	 * A null calendar is ignored. The artifact is created first, so the calendar has its id before
	 * entries that reference it are written. A null or empty entries collection makes
	 * setCalendarEntries delete the calendar's entries.
	 */
	public void create(CalendarDto calendar, Collection<CalendarEntryDto> entries) {
		if (calendar != null) {
			SqlMapClient sqlMap = getSqlMapInstance();
	        try {
				sqlMap.startTransaction();

				// 9 is the same type value that getProjectCalendar passes to
				// findTopByProjectAndType.
				calendar.setTypeId(9);
				artifactDao.create(calendar);
				setCalendarEntries(sqlMap, calendar, entries, false);

				sqlMap.commitTransaction();
			} catch (SQLException ex) {
	            log.error("iBATIS exception", ex);
	            throw new PersistenceException(ex);
			} finally {
		        // Errors from ending the transaction are only logged, so they cannot replace an
		        // exception already in flight.
		        try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Requires a calendar id. Unlike create, a null entries collection leaves the stored entries
	 * untouched, while an empty collection removes them all.
	 */
	public void update(CalendarDto calendar, Collection<CalendarEntryDto> entries) {
		if (calendar != null && calendar.getId() != null) {
			SqlMapClient sqlMap = getSqlMapInstance();
	        try {
				sqlMap.startTransaction();

				artifactDao.update(calendar);
				if (entries != null) {
					setCalendarEntries(sqlMap, calendar, entries, true);
				}

				sqlMap.commitTransaction();
			} catch (SQLException ex) {
	            log.error("iBATIS exception", ex);
	            throw new PersistenceException(ex);
			} finally {
		        try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Stores one day of a calendar. It returns silently unless the entry has a parent with an id,
	 * an owner and a date above 100, and the parent resolves to a CalendarDto. The entry is
	 * deleted when it only repeats the parent calendar's day or, if unsubscribed, when it is
	 * default; otherwise it is updated in place or created.
	 */
	public void update(CalendarEntryDto entry) {
		if (entry != null && entry.getParent() != null && entry.getParent().getId() != null && entry.getDate() > 100 && entry.getOwner() != null) {
			ArtifactDto parent = artifactDao.findById(entry.getParent().getId());
			if (parent instanceof CalendarDto) {
				CalendarDto calendar = (CalendarDto) parent;
				// The stored row for the same entry decides later between update, create and
				// delete, and supplies the id to update or delete.
				CalendarEntryDto exists = (CalendarEntryDto) findObject("findCalendarEntry", entry);

				GroupHierarchy hierarchy = getCalendarHierarchy();
				GroupHierarchy.Node node = hierarchy.getNode(calendar);

				boolean remove = false;

				// The labelled block lets the first inherited entry for the same day end the
				// search.
				inheritCheck: {
					if (node != null && node.getParentId() != null) { // subscribed?
						List<CalendarEntryDto> inherited = getCalendarEntries(new CalendarDto(node.getParentId()));
						if (inherited != null && !inherited.isEmpty()) {
							for (CalendarEntryDto base : inherited) {
								if (WorkTimeCalendar.Sorter.compare(base, entry) == 0) {
									entry.setNotification(base.getId());
									// The base id is recorded as the notification, and removal is
									// chosen when state and description match; unlike makeUnique,
									// hours are not compared here.
									remove = (entry.getState() == base.getState()) && NamedDto.compareString(entry.getDescription(), base.getDescription()) == 0;
									break inheritCheck;
								}
							}
						}
					}
				} // inheritCheck

				// For an unsubscribed entry, removal depends only on isDefault and replaces the
				// result of the inherited comparison.
				if (!entry.isSubscribed()) { // unsubscribe wins
					remove = isDefault(entry);
				}

				// Nothing is stored and nothing needs storing, so no transaction is opened.
				if (remove && exists == null) { // noop
					return;
				}

				SqlMapClient sqlMap = getSqlMapInstance();
				try {
					sqlMap.startTransaction();

					// The calendar row is updated with the entry owner as last modifier; the
					// calendar's lastModifiedBy and lastModifiedAt are then copied onto the entry.
					calendar = (CalendarDto) calendar.clone();
					calendar.setLastModifiedBy(entry.getOwner());
					artifactDao.update(calendar);

					if (remove) {
						CalendarDaoImpl.this.delete("deleteCalendarEntry", exists);
					} else {
						// With isUpdate true, makeEntry takes createdAt from the calendar's
						// lastModifiedAt when it is set. An existing row lends its id so the
						// update statement targets it.
						CalendarDaoImpl.this.makeEntry(calendar, entry, true);
						if (exists != null) {
							entry.setId(exists.getId());
							entry.setLastModifiedBy(calendar.getLastModifiedBy());
							entry.setLastModifiedAt(calendar.getLastModifiedAt());

							CalendarDaoImpl.this.update("updateCalendarEntry", entry);
						} else {
							CalendarDaoImpl.this.create("createCalendarEntry", entry);
						}
					}

					sqlMap.commitTransaction();
				} catch (SQLException ex) {
					log.error("iBATIS exception", ex);
					throw new PersistenceException(ex);
				} finally {
					try {
						sqlMap.endTransaction();
					} catch (SQLException ex) {
						log.fatal("iBATIS exception", ex);
					}
				}
			}
		}
	}

	/**
	 * Entries are deleted before the calendar artifact, within one transaction, so a failure
	 * leaves both in place.
	 */
	public void delete(CalendarDto calendar) {
		if (calendar != null && calendar.getId() != null) { // note: all entries are deleted
			SqlMapClient sqlMap = getSqlMapInstance();
	        try {
				sqlMap.startTransaction();

				delete("deleteCalendarEntries", calendar);
				artifactDao.delete(calendar.getId());

				sqlMap.commitTransaction();
			} catch (SQLException ex) {
	            log.error("iBATIS exception", ex);
	            throw new PersistenceException(ex);
			} finally {
		        try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Built from "selectCalendarHierarchy" on a cache miss and stored under one fixed key. Later
	 * calls return the cached object until the cache model drops it.
	 */
	public GroupHierarchy getCalendarHierarchy() {
		// not in use instance
		SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
		// no scope
		CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
		CacheKey cacheKey = getCacheKey("calendarHierarchy", null);

		CalendarHierarchy result = (CalendarHierarchy) cacheModel.getObject(cacheKey);
		if (result == null) {
			List<GroupDto> found = findList("selectCalendarHierarchy", null);
			cacheModel.putObject(cacheKey, result = new CalendarHierarchy(found));
		}
		return result;
	}

	/**
	 * Ties an entry to the calendar and its project, resets type, indexing and deleted flags, and
	 * returns the same object. An owner already set is kept; otherwise an update uses the
	 * calendar's last modifier, falling back to its owner. createdAt is always overwritten: with
	 * the calendar's lastModifiedAt on update when that is set, else with its createdAt.
	 */
	protected CalendarEntryDto makeEntry(CalendarDto calendar, CalendarEntryDto entry, boolean isUpdate) {
		entry.setTypeId(CalendarEntryDto.TYPE);
		entry.setParent(calendar);
		entry.setProject(calendar.getProject());
		entry.setIndexed(false);
		entry.setDeleted(false);

		if (entry.getOwner() == null) {
			entry.setOwner(isUpdate && calendar.getLastModifiedBy() != null ? calendar.getLastModifiedBy() : calendar.getOwner());
		}
		entry.setCreatedAt(isUpdate && calendar.getLastModifiedAt() != null ? calendar.getLastModifiedAt() : calendar.getCreatedAt());
		return entry;
	}

	/**
	 * Returns prepared entries keyed by name, or an empty map for a null calendar or no entries.
	 * For subscribed calendars it drops entries whose state, description and hours equal the
	 * parent's entry of the same name, and it marks the others with that parent entry's id as
	 * notification.
	 */
	protected Map<String, CalendarEntryDto> makeUnique(CalendarDto calendar, Collection<CalendarEntryDto> entries, boolean isUpdate) {
		Map<String, CalendarEntryDto> unique = Collections.emptyMap();

		if (calendar != null && entries != null && !entries.isEmpty()) {
			GroupHierarchy hierarchy = getCalendarHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(calendar);
			boolean subscribeCheck = node != null && node.getParentId() != null; // subscribed?

			unique = new HashMap<String, CalendarEntryDto>(entries.size());
			CalendarEntryDto entry;
			for (CalendarEntryDto e : entries) { // prepare parameters, subscription, remove duplicates
				// Null entries, dates of 0 or below and repeated names are skipped. Default days
				// are kept here only for subscribed calendars. Example: for two entries named the
				// same, the second is ignored because containsKey already finds the first.
				if (e != null && e.getDate() > 0 && (subscribeCheck || !isDefault(e)) && !unique.containsKey(e.getName())) { // skip default entries
					unique.put(e.getName(), makeEntry(calendar, e, isUpdate));
				}
			}

			if (subscribeCheck && !unique.isEmpty()) {
				List<CalendarEntryDto> inherited = getCalendarEntries(new CalendarDto(node.getParentId()));
				if (inherited != null && inherited.size() > 0) {
					for (CalendarEntryDto base : inherited) {
						// Matching with the parent's entries is by name.
						if ((entry = unique.get(base.getName())) != null) {
							if (entry.getState() == base.getState() && NamedDto.compareString(entry.getDescription(), base.getDescription()) == 0 && DtoComparator.CaseSensitive.compare(entry.getHours(), base.getHours(), false) == 0) {
								unique.remove(entry.getName());
							} else {
								entry.setNotification(base.getId());
							}
						}
					}
				}
				// A second pass removes default entries whose isSubscribed is false, even if they
				// differ from the parent's entry.
				if (!unique.isEmpty()) {
					Iterator<CalendarEntryDto> it = unique.values().iterator();
					while (it.hasNext()) {
						entry = it.next();
						if (!entry.isSubscribed() && isDefault(entry)) {
							it.remove();
						}
					}
				}
			}
		}

		return unique;
	}

	/**
	 * Replaces a calendar's stored entries with the prepared set, and an empty set deletes them
	 * all. Stored rows are matched by name: matches become updates that take the stored id,
	 * unmatched stored rows are deleted, and the remaining prepared entries are created. Example:
	 * stored A and B with incoming B and C give update B, delete A and create C.
	 */
	protected void setCalendarEntries(SqlMapClient sqlMap, CalendarDto calendar, Collection<CalendarEntryDto> entries, boolean isUpdate) throws SQLException {
		// prepare entries
		Map<String, CalendarEntryDto> unique = makeUnique(calendar, entries, isUpdate);
		if (unique.isEmpty()) {
			sqlMap.delete("deleteCalendarEntries", calendar);
		} else {
			// build change set and execute
			List<CalendarEntryDto> existing = findListByIds("selectCalendarEntries", PersistenceUtils.createSingleItemList(calendar.getId()));
			if (existing != null && !existing.isEmpty()) {
				List<CalendarEntryDto> toUpdate = new ArrayList<CalendarEntryDto>(Math.min(existing.size(), unique.size()));

				CalendarEntryDto exists, update;
				Iterator<CalendarEntryDto> it = existing.iterator();
				while (it.hasNext()) {
					exists = it.next();
					// Removing on both sides leaves unique holding only entries to create and
					// existing holding only rows to delete.
					if ((update = unique.remove(exists.getName())) != null) {
						update.setId(exists.getId());
						update.setLastModifiedBy(calendar.getLastModifiedBy());
						update.setLastModifiedAt(calendar.getLastModifiedAt());

						toUpdate.add(update);
						it.remove();
					}
				}

				batch(sqlMap, 2, toUpdate.size(), "updateCalendarEntry", toUpdate);
				batch(sqlMap, 3, existing.size(), "deleteCalendarEntry", existing);
			}

			// Runs whether or not rows were stored before, so a calendar with no stored entries
			// gets all prepared entries created.
			batch(sqlMap, 1, unique.size(), "createCalendarEntry", unique.values());
		}
	}

	/**
	 * Runs the replacement in its own transaction. It requires a calendar id and always passes
	 * isUpdate true, which affects the owner and createdAt defaults.
	 */
	public void setCalendarEntries(CalendarDto calendar, Collection<CalendarEntryDto> entries) {
		if (calendar != null && calendar.getId() != null) {
			SqlMapClient sqlMap = getSqlMapInstance();
	        try {
				sqlMap.startTransaction();

				setCalendarEntries(sqlMap, calendar, entries, true);

				sqlMap.commitTransaction();
			} catch (SQLException ex) {
	            log.error("iBATIS exception", ex);
	            throw new PersistenceException(ex);
			} finally {
		        try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Returns null when the artifact found for the user is missing or is not a calendar.
	 */
	public CalendarDto getCalendar(UserDto user, Integer id) {
		ArtifactDto found = artifactDao.findById(user, id);
		return found instanceof CalendarDto ? (CalendarDto) found : null;
	}

	/**
	 * Caches the first calendar of type 9 that findTopByProjectAndType returns for the project. A
	 * project without one caches an id-less CalendarDto, so later calls skip the query and still
	 * return null.
	 */
	public CalendarDto getProjectCalendar(Integer projectId) {
		// not in use instance
		SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
		// no scope
		CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
		CacheKey cacheKey = getCacheKey("projectCalendar", projectId);

		CalendarDto result = (CalendarDto) cacheModel.getObject(cacheKey);
		if (result == null) {
			List<ArtifactDto> calendars = artifactDao.findTopByProjectAndType(null, projectId, 9);
			if (calendars != null && calendars.size() > 0) {
				result = (CalendarDto) calendars.get(0); // return top one
			} else {
				result = new CalendarDto(); // cache empty result
			}

			cacheModel.putObject(cacheKey, result);
		}

		return result != null && result.getId() != null ? result : null; // empty result is not visible
	}

	/**
	 * Calendars above level 1 read the entries of every calendar on their node's path; others read
	 * only their own, and a null calendar or id yields an empty list. After sorting by the level
	 * of each entry's parent calendar, entries go into a map by name, so of two same-named entries
	 * the one sorted later replaces the earlier one.
	 */
	public List<CalendarEntryDto> getCalendarEntries(CalendarDto calendar) {
		List<CalendarEntryDto> entries = Collections.emptyList();

		if (calendar != null && calendar.getId() != null) {
			// defaults
			GroupHierarchy hierarchy = getCalendarHierarchy();
			GroupHierarchy.Node node = hierarchy.getNode(calendar);

			List<Integer> calendarIds = node != null && node.getLevel() > 1 ? new GroupHierarchy.IdCollector(node.getPath()) :
					PersistenceUtils.createSingleItemList(calendar.getId());

			entries = findListByIds("selectCalendarEntries", calendarIds);
			// Merging is skipped for one entry or when only the calendar's own entries were read;
			// after merging, the list order follows the map, not the sort.
			if (entries != null && entries.size() > 1 && node != null && node.getLevel() > 1) {
				Collections.sort(entries, new CalendarEntryLevelComparator(hierarchy)); // sorted by level, lowest level first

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
	 * Cached per id. When the id is not a calendar nothing is cached and null is returned, so each
	 * such call repeats the lookup.
	 */
	public WorkTimeCalendar getWorkTimeCalendar(Integer id) {
		// not in use instance
		SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
		// no scope
		CacheModel cacheModel = sqlMap.getCacheModel("Calendar.project-calendar");
		CacheKey cacheKey = getCacheKey("workTimeCalendar", id);

		WorkTimeCalendar result = (WorkTimeCalendar) cacheModel.getObject(cacheKey);
		if (result == null) {
			ArtifactDto found = artifactDao.findById(id);
			if (found instanceof CalendarDto) {
				List<CalendarEntryDto> entries = getCalendarEntries((CalendarDto) found);
				cacheModel.putObject(cacheKey, result = new WorkTimeCalendar(entries));
			}
		}
		return result;
	}

	// CalendarHierarchy

	public static class CalendarHierarchy extends GroupHierarchy {

		/**
		 * Adds a node for every row, then adds a root node for each parent id that has no node, so
		 * children can attach to it; setup runs only once all nodes are in place.
		 */
		public CalendarHierarchy(Collection<GroupDto> calendars) {
			super(calendars.size(), new GroupHierarchy.GroupIdMapper());
			for (GroupDto calendar : calendars) {
				add(new GroupHierarchy.Node(calendar));
			}
			for (GroupDto calendar : calendars) {
				// The row's own id and parent id are rewritten to form that root. Example: rows 5
				// and 6 both have parent 2, which is not listed. The row for 5 becomes root 2, and
				// row 6 then finds 2 and is left alone.
				if (calendar.getParentId() != null && get(calendar.getParentId()) == null) {
					calendar.setId(calendar.getParentId());
					calendar.setParentId(null);
					add(new GroupHierarchy.Node(calendar)); // add new noop node to root list
				}
			}
			setup();
		}
	}

	// comparator

	public static class CalendarEntryLevelComparator extends GroupHierarchy.NodeLevelComparator {

		public CalendarEntryLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			// Entries are ranked by the level of their parent calendar, since the entry itself is
			// not a hierarchy node.
			if (obj instanceof ArtifactDto) {
				obj = ((ArtifactDto) obj).getParent();
			}
			return super.getLevel(obj);
		}
	}

	// end of CalendarDaoImpl
}
