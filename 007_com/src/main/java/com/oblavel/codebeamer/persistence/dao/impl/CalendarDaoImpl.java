/*
 * Stores work-time calendars as artifacts whose day entries are kept as separate child artifacts,
 * and whose calendars can derive from a parent calendar and inherit its entries. Writes run inside
 * doInTransaction callbacks: the calendar artifact is saved through artifactDao, and
 * setCalendarEntries or the single-entry update then reconciles entries against what is stored. A
 * derived calendar stores only the entries that differ from what it inherits, so reads walk the
 * calendar's path in the hierarchy and merge entries by name. The hierarchy, the per-project
 * calendar and the built WorkTimeCalendar objects are cached and shared by all callers.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.NodeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.springframework.transaction.TransactionStatus;

public class CalendarDaoImpl extends AbstractDao {
	private static final CalendarDaoImpl instance = new CalendarDaoImpl();
	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	
	public static CalendarDaoImpl getInstance() {
		return instance;
	}
	
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
	
	/**
	 * Builds the calendar tree from the rows of selectCalendarHierarchy. Each parent id that has
	 * no row of its own gets a root node, built from the same NodeDto with its id rewritten to the
	 * parent id and its parent id cleared. setup() runs only after every node has been added.
	 */
	public static class CalendarHierarchy extends com.oblavel.codebeamer.persistence.util.NodeHierarchy {

		public CalendarHierarchy(Collection<NodeDto> calendars) {
			super(calendars.size(), null);

			for (NodeDto calendar : calendars) {
				add(new com.oblavel.codebeamer.persistence.util.NodeHierarchy.Node(calendar));
			}
			// parents not present in the list are added as root nodes
			for (NodeDto calendar : calendars) {
				if (calendar.getParentId() != null && get(calendar.getParentId()) == null) {
					calendar.setId(calendar.getParentId());
					calendar.setParentId(null);
					add(new com.oblavel.codebeamer.persistence.util.NodeHierarchy.Node(calendar));
				}
			}
			setup();
		}
		
	}
	
	public static class CalendarEntryLevelComparator extends NodeHierarchy.NodeLevelComparator {

		public CalendarEntryLevelComparator(NodeHierarchy calendarHierarchy) {
			super(calendarHierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			// An entry is placed at the level of its parent calendar, so sorting entries with this
			// comparator orders them by how deep their calendar sits.
			if (obj instanceof ArtifactDto)
				obj = ((ArtifactDto)obj).getParent();
			return super.getLevel(obj);
		}
		
	}

	/**
	 * A day is default when it is null, or when its state is 0 and it has a blank description and
	 * no hours; such days are not stored as overrides.
	 */
	public static boolean isDefault(WorkTimeCalendar.Day day) {
		return day == null || day.getState() == 0 && StringUtils.isBlank(day.getDescription()) && day.getHours() == null;
	}

	public void create(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
		if (calendar != null) {
			doInTransaction(new TransactionCallback<CalendarDto>() {

				@Override
				public CalendarDto doInTransaction(TransactionStatus transaction)
						throws Exception {
					// Type 9 is the same type id that getProjectCalendar searches for.
					calendar.setTypeId(9);
					artifactDao.create(calendar);
					// isUpdate is false, so entry owners and creation times come from the
					// calendar's owner and creation date.
					setCalendarEntries(transaction, calendar, entries, false);
					return calendar;
				}
				
			});	
		}
	}
	
	public void update(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
		if (calendar != null && calendar.getId() != null) {
			doInTransaction(new TransactionCallback<CalendarDto>() {

				@Override
				public CalendarDto doInTransaction(TransactionStatus transaction)
						throws Exception {
					artifactDao.update(calendar);
					// A null entry collection leaves the stored entries untouched, while an empty
					// one goes on to setCalendarEntries, which deletes them all.
					if (entries != null) {
						setCalendarEntries(transaction, calendar, entries, true);						
					}
					return calendar;
				}
				
			});
		}
	}
	
	public void update(final CalendarEntryDto entry) {
		// Only entries with a calendar id, a date above 100 and an owner are handled; any other
		// entry is ignored without error, as is one whose parent is not a calendar.
		if (entry != null && entry.getParent() != null && entry.getParent().getId() != null 
				&& entry.getDate() > 100 && entry.getOwner() != null) {
			final ArtifactDto parent = artifactDao.findById(entry.getParent().getId());
			if (parent instanceof CalendarDto) {
				doInTransaction(new TransactionCallback<CalendarDto>() {

					@Override
					public CalendarDto doInTransaction(TransactionStatus transaction) throws Exception {
						CalendarDto calendar = (CalendarDto)parent;
						// The lookup for a stored row of the same entry decides later between
						// update, insert and delete.
						CalendarEntryDto exists = (CalendarEntryDto)findObject("findCalendarEntry", entry);
						NodeHierarchy hierarchy = getCalendarHierarchy();
						NodeHierarchy.Node node = hierarchy.getNode(calendar);
						boolean remove = false;
						if (node != null && node.getParentId() != null) {
							List<CalendarEntryDto> inherited = getCalendarEntries(new CalendarDto(node.getParentId()));
							if (inherited != null && !inherited.isEmpty()) {
								for (CalendarEntryDto base : inherited) {
									// The first inherited entry for the same day links this entry
									// to it. The override is dropped only when state,
									// description and hours match.
									if (WorkTimeCalendar.Sorter.compare(base, entry) == 0) {
										entry.setNotification(base.getId());
										remove = entry.getState() == base.getState() && NamedDto.compareString(entry.getDescription(), base.getDescription()) == 0
											&& DtoComparator.CaseSensitive.compare(entry.getHours(), base.getHours(), false) == 0;
										break;
									}
								}
							}
						}
						// For an entry that is not subscribed, this replaces the inherited
						// comparison: it is removed exactly when its day is default, whatever the
						// parent says.
						if (!entry.isSubscribed())
							remove = isDefault(entry);
						// Nothing is stored and there is nothing to delete.
						if (remove && exists == null) {
							return null;
						} else if (remove) {
							delete("deleteCalendarEntry", exists);
						} else {
							makeEntry(calendar, entry, true);
							if (exists != null) {
								// Reuses the id of the stored row so both update statements change
								// it instead of inserting a new one.
								entry.setId(exists.getId());
								entry.setLastModifiedBy(calendar.getLastModifiedBy());
								entry.setLastModifiedAt(new Date());
								update("updateGenericReferenceId", entry);
								update("updateCalendarEntry", entry);
							} else {
								// The artifact and revision rows are created before the calendar
								// entry row, which refers to the same entry.
								create("createArtifact", entry);
								create("createArtifactRevision", entry);
								create("createCalendarEntry", entry);								
							}
						}
						return null;
					}
					
				});
			}
		}
	}
	
	public void delete(final UserDto user, final CalendarDto calendar) {
		if (calendar != null && calendar.getId() != null) {
			doInTransaction(new TransactionCallback<CalendarDto>() {

				@Override
				public CalendarDto doInTransaction(TransactionStatus transaction)
						throws Exception {
					// Entries are deleted before the calendar artifact that owns them.
					delete("deleteCalendarEntries", calendar);
					artifactDao.delete(user, calendar.getId());
					return null;
				}
				
			});
		}
	}
	
	public NodeHierarchy getCalendarHierarchy() {
		Cache cache = getCache();
		CacheKey key = getCacheKey("calendarHierarchy", null);
		// A miss builds the tree from the database and puts it into the shared cache for later
		// callers.
		CalendarHierarchy result = (CalendarHierarchy)cache.getObject(key);
		if (result == null) {
			List<NodeDto> found = findList("selectCalendarHierarchy", null);
			cache.putObject(key, result = new CalendarHierarchy(found));
		}
		return result;
	}
	
	protected CalendarEntryDto makeEntry(CalendarDto calendar, CalendarEntryDto entry, boolean isUpdate) {//fill up defaults
		entry.setTypeId(CalendarEntryDto.TYPE);
		entry.setParent(calendar);
		entry.setProject(calendar.getProject());
		entry.setDeletedLevel(0);
		// An existing owner is kept. On update the calendar's last modifier is used when set,
		// otherwise its owner; creation time is always overwritten in the same way.
		if (entry.getOwner() == null)
			entry.setOwner((isUpdate && calendar.getLastModifiedBy() != null) ? calendar.getLastModifiedBy() : calendar.getOwner());
		entry.setCreatedAt((isUpdate && calendar.getLastModifiedAt() != null) ? calendar.getLastModifiedAt() : calendar.getCreatedAt());
		return entry;
	}
	
	/**
	 * Returns the entries to store, keyed by name. Null entries, entries with date 0 or below, and
	 * later duplicates of a name are dropped, so the first entry per name wins. With no calendar
	 * or no entries it returns an immutable empty map.
	 */
	protected Map<String, CalendarEntryDto> makeUnique(CalendarDto calendar, Collection<CalendarEntryDto> entries, boolean isUpdate) {
		Map<String, CalendarEntryDto> unique = Collections.emptyMap();
		if (calendar != null && entries != null && !entries.isEmpty()) {
			NodeHierarchy hierarchy = getCalendarHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(calendar);
			boolean derived = node != null && node.getParentId() != null;
			unique = new HashMap<String, CalendarEntryDto>(entries.size());
			for (CalendarEntryDto entry : entries) {
				if (entry != null && entry.getDate() > 0 && !unique.containsKey(entry.getName())) {
					unique.put(entry.getName(), makeEntry(calendar, entry, isUpdate));		
				}
			}
			// entries equal to the inherited ones need not be stored
			if (derived && !unique.isEmpty()) {
				List<CalendarEntryDto> inherited = getCalendarEntries(new CalendarDto(node.getParentId()));
				if (inherited != null && inherited.size() > 0) {
					for (CalendarEntryDto base : inherited) {
						CalendarEntryDto entry;
						if ((entry = unique.get(base.getName())) != null) {
							if (entry.getState() == base.getState() && NamedDto.compareString(entry.getDescription(), base.getDescription()) == 0
								&& DtoComparator.CaseSensitive.compare(entry.getHours(), base.getHours(), false) == 0)
								unique.remove(entry.getName());
							else
								entry.setNotification(base.getId());
						}
					}
				}
			}
		}
		return unique;
	}
	
	protected void setCalendarEntries(TransactionStatus transaction, CalendarDto calendar, Collection<CalendarEntryDto> entries, boolean isUpdate) {
		Map<String, CalendarEntryDto> unique = makeUnique(calendar, entries, isUpdate);
		// An empty map, including one emptied because every entry matched the inherited ones,
		// deletes all stored entries of the calendar.
		if (unique.isEmpty()) {
			delete("deleteCalendarEntries", calendar);
		} else {
			List<CalendarEntryDto> existing = findListByIds("selectCalendarEntries", 
				PersistenceUtils.createSingleItemList(calendar.getId()));
			if (existing != null && !existing.isEmpty()) {
				List<CalendarEntryDto> toUpdate = new ArrayList<CalendarEntryDto>(Math.min(existing.size(), unique.size()));
				// Stored entries are matched to new ones by name. A match is updated under the
				// stored id, and what is left in existing is deleted, while what is left in unique
				// is inserted.
				for (Iterator<CalendarEntryDto> it = existing.iterator(); it.hasNext(); ) {
					CalendarEntryDto exists = it.next();
					CalendarEntryDto update = unique.remove(exists.getName());
					if (update != null) {
						update.setId(exists.getId());
						update.setLastModifiedBy(calendar.getLastModifiedBy());
						update.setLastModifiedAt(calendar.getLastModifiedAt());
						toUpdate.add(update);
						it.remove();
					}
				}
				batch(transaction, 2, toUpdate.size(), "updateGenericReferenceId", toUpdate);
				batch(transaction, 2, toUpdate.size(), "updateCalendarEntry", toUpdate);
				batch(transaction, 3, existing.size(), "deleteCalendarEntry", existing);
			}
			// Artifact and revision rows are created one by one before the batched insert of the
			// calendar entry rows.
			for (CalendarEntryDto entry : unique.values()) {
				create("createArtifact", entry);
				create("createArtifactRevision", entry);
			}
			batch(transaction, 1, unique.size(), "createCalendarEntry", unique.values());
		}
	}
	
	public void setCalendarEntries(final CalendarDto calendar, final Collection<CalendarEntryDto> entries) {
		if (calendar != null && calendar.getId() != null) {
			doInTransaction(new TransactionCallback<CalendarDto>() {

				@Override
				public CalendarDto doInTransaction(TransactionStatus transaction)
						throws Exception {
					setCalendarEntries(transaction, calendar, entries, true);
					return calendar;
				}
				
			});
		}
	}
	
	public CalendarDto getCalendar(UserDto user, Integer id) {
		ArtifactDto found = artifactDao.findById(user, id);
		return found instanceof CalendarDto ? (CalendarDto)found : null;
	}
	
	public CalendarDto getProjectCalendar(Integer projectId) {
		Cache cache = getCache();
		CacheKey key = getCacheKey("projectCalendar", projectId);
		CalendarDto result = (CalendarDto)cache.getObject(key);
		// When a project has no calendar, an empty CalendarDto is cached as a marker so later
		// calls skip the query, and the id check below turns it into null.
		if (result == null) {
			List<ArtifactDto> calendars = artifactDao.findTopByProjectAndType(null, projectId, 9);
			if (calendars != null && calendars.size() > 0)
				result = (CalendarDto)calendars.get(0);
			else
				result = new CalendarDto();
			cache.putObject(key, result);
		}
		return result != null && result.getId() != null ? result : null;
	}
	
	public List<CalendarEntryDto> getCalendarEntries(CalendarDto calendar) {
		List<CalendarEntryDto> entries = Collections.emptyList();
		if (calendar != null && calendar.getId() != null) {
			NodeHierarchy hierarchy = getCalendarHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(calendar);
			// A calendar deeper than level 1 reads entries for every calendar on its path;
			// otherwise only its own entries are read.
			List<Integer> calendarIds = (node != null && node.getLevel() > 1) ? 
				new NodeHierarchy.IdCollector(node.getPath()) : PersistenceUtils.createSingleItemList(calendar.getId());
			entries = findListByIds("selectCalendarEntries", calendarIds);
			if (entries != null && entries.size() > 1 && node != null && node.getLevel() > 1) {
				// entries of deeper calendars override the inherited ones with the same name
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
	
	public WorkTimeCalendar getWorkTimeCalendar(Integer id) {
		Cache cache = getCache();
		CacheKey key = getCacheKey("workTimeCalendar", id);
		WorkTimeCalendar result = (WorkTimeCalendar)cache.getObject(key);
		if (result == null) {
			ArtifactDto found = artifactDao.findById(id);
			// Only calendars are built and cached; an unknown id or another artifact type returns
			// null and is looked up again on the next call.
			if (found instanceof CalendarDto) {
				List<CalendarEntryDto> entries = getCalendarEntries((CalendarDto)found);
				cache.putObject(key, result = new WorkTimeCalendar(entries));
			}
		}
		return result;
	}

}
