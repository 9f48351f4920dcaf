/*
 * Stores and reads the change history of tracker items through one shared instance. The create
 * methods stamp and normalise entries before a single batch write. The find method queries history
 * rows for a map of items, optionally restricted by labels. It then attaches each bare row to its
 * item, resolves its field against the role's basic layout and groups the rows per item id. A
 * separate query returns one date per row id for the last modification of chosen fields of one
 * item.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @see com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl
 * @see com.oblavel.codebeamer.persistence.dto.TrackerItemDto
 */
public class TrackerItemHistoryDaoImpl extends AbstractDao implements TrackerItemHistoryDao {
	/**
	 * Created eagerly when the class loads; every caller of getInstance shares this one object.
	 */
	private static TrackerItemHistoryDao instance = new TrackerItemHistoryDaoImpl();

	/**
	 * Returns the singleton instance
	 */
	public static TrackerItemHistoryDao getInstance() {
		return instance;
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#create(TrackerItemHistoryEntryDto) 
	 */
	@Override
	public void create(final TrackerItemHistoryEntryDto history) {
		// A null entry is ignored; a real one goes through the list method so the same defaults
		// apply.
		if (history != null) {
			this.create(PersistenceUtils.createSingleItemList(history));
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#create(List)
	 */
	@Override
	public void create(final List<TrackerItemHistoryEntryDto> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		// One timestamp is taken for the whole call, so all entries lacking a submit time get the
		// same value.
		Date now = new Date();
		for (TrackerItemHistoryEntryDto item : items) {
			if (item.getSubmittedAt()==null) {
				item.setSubmittedAt(now);
			}
			// Blank or whitespace-only field names become null rather than empty strings.
			item.setFieldName(StringUtils.trimToNull(item.getFieldName()));
		}
		this.batch(1, "createTrackerItemHistory", items);		
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#findAll()
	 */
	@Override
	public List findAll() {
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#findAll(UserDto)
	 */
	@Override
	public List findAll(final UserDto user) {
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#findById(Integer)
	 */
	@Override
	public List findById(final Integer id) {
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Finds all history entries related to the given tracker item
	 */
	@Override
	public List<TrackerItemHistoryEntryDto> findByItemId(final UserDto user, final Integer itemId) {
		List<TrackerItemHistoryEntryDto> result = null;
		// The item is loaded first so it can serve as the map value; an unknown id yields an empty
		// result.
		TrackerItemDto item = TrackerItemDaoImpl.getInstance().findById(itemId);
		if (item!=null) {
			Map<Integer, TrackerItemDto> items = new HashMap<Integer, TrackerItemDto>(2);
			items.put(item.getId(), item);
			// No label filter and descending order; the lookup is null when the query produced no
			// rows for this item.
			result = this.findByItemAndLabelIds(user, items, null, false).get(itemId);
		}
		// Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
		return result!=null ? result : Collections.EMPTY_LIST;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#findByItemAndLabelIds(UserDto, Map, Collection, boolean)
	 */
	@Override
	public Map<Integer, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(final UserDto user, final Map<Integer, TrackerItemDto> items, Collection<?> labels, final boolean sortAscending) {
		// This immutable empty map is returned for null or empty input and when no rows come back.
		Map<Integer, List<TrackerItemHistoryEntryDto>> result = Collections.emptyMap();
		if (items==null || items.isEmpty()) {
			return result;
		}
		
		Map params = new HashMap(4);
		// Above 500 items the query filters by tracker ids instead, e.g. 600 items spread over 3
		// trackers send a list of 3 ids. Items without a tracker id add nothing to that list.
		if (items.size()>500) {
			Set<Integer> trackers = new HashSet<Integer>();
			for (TrackerItemDto item : items.values()) {
				if (item!=null && item.getTracker()!=null && item.getTracker().getId()!=null) {
					trackers.add(item.getTracker().getId());
				}
			}
			params.put("trackers", new ArrayList<Integer>(trackers));
		} else {
			params.put("items", new ArrayList<Integer>(items.keySet()));
		}
			
		// The label argument is replaced by its id list before it is used as a parameter.
		labels = PersistenceUtils.grabIds(labels);		
		if (labels!=null && !labels.isEmpty()) {
			params.put("labels", labels);
		}
				
		params.put("sortAscending", sortAscending);
		
		List<TrackerItemHistoryEntryDto> history = this.findList("findTrackerItemHistory", params);
		if (!history.isEmpty()) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			result = new HashMap<Integer, List<TrackerItemHistoryEntryDto>>(items.size());
			for (TrackerItemHistoryEntryDto entry : history) {
				TrackerLayoutLabelDto field = entry.getLabel();
				TrackerItemDto item = entry.getTrackerItem();
				// Only rows whose label carries just a role id are resolved here. The row's own id
				// is used as the key into items, and the assignment sets item for the grouping
				// below.
				if (item==null && field!=null && field.getTracker()==null && field.getLabel()==null && field.getRoleId()!=null
						&& (item = items.get(entry.getId()))!=null) {
					entry.setTrackerItem(item);
					if (field.getId()!=null) {
						TrackerLayoutDto layout = resolver.getBasicLayout(field.getRoleId());
						// A field missing from the role's basic layout makes the whole row be
						// skipped, so it never reaches the result.
						if (layout!=null && (field = layout.getField(field.getId()))!=null) {
							entry.setLabel(field);
							entry.setFieldName(field.getLabel());
						} else {
							continue;
						}
					} else {
						entry.setLabel(null); 
					}
					entry.setFieldName(StringUtils.replace(entry.getFieldName(), "<BR>", ""));										
					// The submitter is swapped for the cached user object from the field handler.
					entry.setSubmitter(resolver.getEntityCache().getUser(entry.getSubmitter()));					
				}
				// Rows keep the query's order inside each item's list, so the requested sort order
				// holds per item.
				if (item!=null) {
					List<TrackerItemHistoryEntryDto> entries = result.get(item.getId());
					if (entries==null) {
						result.put(item.getId(), entries = new ArrayList<TrackerItemHistoryEntryDto>());
					}
					entries.add(entry);
				}
			}
		}
		return result;
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao#findLastFieldModification(Integer, Collection)
	 */
	@Override
	public Map<Integer, Date> findLastFieldModification(Integer itemId, Collection<?> fields) {
		Map<Integer, Date> result = Collections.emptyMap();
		
		if (itemId==null) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("taskId", itemId);
		
		List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		// Without field ids no field filter is passed, so the query is limited only by the task
		// id.
		if (fieldIds!=null && fieldIds.size()>0) {
			params.put("fieldIds", fieldIds);
		}
		
		List<TrackerItemHistoryEntryDto> found = (List<TrackerItemHistoryEntryDto>)findList("findLastFieldModificationDate", params);
		if (found==null || found.size()==0) {
			return result;
		}
		
		result = new HashMap<Integer, Date>(found.size());
		for (TrackerItemHistoryEntryDto item : found) {
			// Results are keyed by each row's id; if an id repeats, the later row's date
			// overwrites the earlier one.
			result.put(item.getId(), item.getSubmittedAt());
		}
		return result;
	}
		
}
