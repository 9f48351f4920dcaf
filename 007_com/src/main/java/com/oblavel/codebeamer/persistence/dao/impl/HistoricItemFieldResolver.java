/*
 * Resolves tracker item fields as they stood at a fixed past moment. It overrides the layout and
 * choice-option loaders of TrackerItemFieldHandler so they query at the stored date. Instances
 * come from getInstance, which keeps one resolver per date in the given EntityCache, so repeated
 * calls with the same cache and date share one object. The bulk loaders answer by calling the
 * single-tracker loaders once per id.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HistoricItemFieldResolver extends TrackerItemFieldHandler {

	public static final String HISTORIC_RESOLVER_RESOURCE = "HistoricItemFieldResolver@";

	private Date date;

	public static HistoricItemFieldResolver getInstance(Date date) {
		return getInstance(EntityCache.getInstance(null), date);
	}

	public static HistoricItemFieldResolver getInstance(UserDto user, Date date) {
		return getInstance(EntityCache.getInstance(user), date);
	}

	public static HistoricItemFieldResolver getInstance(EntityCache entityCache, Date date) {
		// The key ends in the date's millisecond value, so 1000 gives
		// "HistoricItemFieldResolver@1000". A null date maps to 0, but construction then throws.
		String resourceName = HISTORIC_RESOLVER_RESOURCE + (date != null ? date.getTime() : 0L);
		HistoricItemFieldResolver instance = entityCache.getResource(resourceName, HistoricItemFieldResolver.class);
		if (instance == null) {
			entityCache.addResource(resourceName, instance = new HistoricItemFieldResolver(entityCache, date));
        }
		return instance;
	}

	protected HistoricItemFieldResolver(EntityCache entityCache, Date date) {
		super(entityCache);
		this.date = date;
		// Only a non-null date strictly earlier than the current clock returns normally; a null,
		// current or future date reaches the throw.
		if (date != null && date.getTime() < System.currentTimeMillis())
			return;
		throw new IllegalArgumentException("HistoricItemFieldResolver date must be in the past");
	}

	public Date getDate() {
		return date;
	}

	@Override
	protected BasicLayoutDto loadBasicLayout(Integer trackerId) {
		return getBasicLayoutAt(trackerId, date);
	}

	@Override
	protected Map<Integer, BasicLayoutDto> loadBasicLayouts(Collection<Integer> trackerIds) {
		// A null or empty id collection yields the immutable empty map, so callers must not add to
		// the result.
		Map<Integer, BasicLayoutDto> result = Collections.<Integer, BasicLayoutDto>emptyMap();
		if (trackerIds != null && trackerIds.size() > 0) {
			result = new HashMap<Integer, BasicLayoutDto>(trackerIds.size());
			for (Integer trackerId : trackerIds) {
				result.put(trackerId, loadBasicLayout(trackerId));
			}
		}
		return result;
	}

	@Override
	protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> loadChoiceOptions(TrackerDto _tracker) {
		return getTrackerChoiceOptionsAt(_tracker, date);
	}

	@Override
	protected Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> loadTrackersChoiceOptions(Set<Integer> trackerIds) {
		Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> result = Collections.<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> emptyMap();
		if (trackerIds != null && trackerIds.size() > 0) {
			result = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(trackerIds.size());
			for (Integer trackerId : trackerIds) {
				// Each id is wrapped in a TrackerDto whose second argument is null, then loaded on
				// its own through loadChoiceOptions.
				result.put(trackerId, loadChoiceOptions(new TrackerDto(trackerId, null)));
            }
		}
		return result;
	}

}
