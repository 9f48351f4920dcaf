package com.oblavel.codebeamer.manager.trackeritems;

import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Use this class to obtain issues fields in a LAZY, but reproducible way.
 *
 * Layout is read only once on instantiation, but the Issue can be set whenever needed.
 */
public class IssueFields {

	private static final Logger logger = Logger.getLogger(IssueFields.class);

	protected UserDto user;

	protected TrackerLayoutDto layout;

	protected TrackerItemDto issue;

	private TrackerItemFieldHandler resolver;

	protected ApplicationContext applicationContext;


	/**
	 * Creates an IssueFields without an issue, to speed up layout access.
	 */
	public IssueFields(UserDto user, TrackerLayoutDto layout, ApplicationContext ctx) {
		this.user = user;
		this.layout = layout;
		this.applicationContext = ctx;
	}

	/**
	 * Creates an IssueFields without an issue, to speed up layout access.
	 */
	public IssueFields(UserDto user, TrackerDto tracker, ApplicationContext ctx) {
		this(user, (TrackerLayoutDto)null, ctx);
		// The tracker must be non-null; the layout is loaded for the given tracker id with 1 as
		// the second argument.
		this.layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), 1);
	}

	public IssueFields(UserDto user, final TrackerItemDto issue, ApplicationContext ctx) {
		this.applicationContext = ctx;
		this.user = user;
		// Read-only issues are cloned so later changes through this object do not touch the shared
		// instance.
		this.issue = issue instanceof ReadOnlyTrackerItemDto ? issue.clone() : issue;
		// getResolver needs user set first, which is why user is assigned before this line.
		this.layout = getResolver().getItemLayout(this.issue);
	}

	public TrackerItemDto getIssue() {
		return issue;
	}

	public void setIssue(TrackerItemDto issue) {
		this.issue = issue;
	}

	public static Predicate<TrackerLayoutLabelDto> filterFieldByName(final String fieldName) {
		return new Predicate<TrackerLayoutLabelDto>() {

			@Override
			public boolean apply(TrackerLayoutLabelDto input) {
				// A null fieldName throws here; a field with a null label never matches.
				return fieldName.equals(input.getLabel());
			}

			@Override
			public String toString() {
				return "FilterFieldByName["+fieldName+"]";
			}

		};
	}

	protected TrackerItemFieldHandler getResolver() {
		if (resolver != null) {
			return resolver;
		}

		resolver = TrackerItemFieldHandler.getInstance(this.user);
	 	return resolver;
	}

	@Override
	public String toString() {
		return "IssueFields for issue:" + this.issue;
	}

	public TrackerLayoutLabelDto getField(Predicate<TrackerLayoutLabelDto> filterBy) {
		// Returns null when nothing matches. layout must be set, or this throws.
		TrackerLayoutLabelDto field = Iterables.find(layout.getFields(), filterBy, null);

		return field;
	}

	/**
	 * Check if the given field has the given access rights
	 *
	 * @see TrackerItemFieldHandler#hasAccess(TrackerItemDto, TrackerLayoutDto, TrackerLayoutLabelDto, int)
	 */
	public boolean hasAccess(TrackerLayoutLabelDto field, int rightsToCheck) {
		return getResolver().hasAccess(this.issue, layout, field, rightsToCheck);
	}

	protected TrackerDto getTracker() {
		return this.layout.getTracker();
	}

	private boolean prefetchedReferences = false;

	/**
	 * Shared across all instances and users, keyed only by issue id. Entries expire five minutes
	 * after writing, so each issue is prefetched at most once in that window.
	 */
	private static Cache<String, Boolean> referencesPrefetched =
	CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).recordStats().build();

	public static void prefetchAllReferences(UserDto user, TrackerItemDto issue, TrackerItemDao dao) {
		if (logger.isDebugEnabled()) {
			logger.debug("Prefetch all references of " + issue);
		}

		// issue must be non-null; a null id becomes the key "null".
		String cacheKey = String.valueOf(issue.getId());
		Boolean alreadyPrefetched = referencesPrefetched.getIfPresent(cacheKey) ;
		if (Boolean.TRUE.equals(alreadyPrefetched)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Already prefetched references on " + issue + ", cache-stats:" + referencesPrefetched.stats());
			}
			return;
		}

		List<TrackerItemDto> reffed = dao.getReferencedItems(user, Arrays.asList(issue), null, null, null, null, 0);
		List<ReferenceDto> refs = new ArrayList<>();
		for (TrackerItemDto it : reffed) {
			refs.add(ReferenceDto.of(it));
		}
		EntityCache cache = EntityCache.getInstance(user);
		cache.resolve(refs, false);

		// The key is set only after resolving succeeds, so a failure is retried on the next call.
		referencesPrefetched.put(cacheKey, Boolean.TRUE);
	}

	public void prefetchAllReferences() {
		// Without an application context or an issue nothing happens, and the flag stays false so
		// a later call can retry.
		if (!prefetchedReferences && applicationContext != null) {
			TrackerItemDao trackerItemDao = applicationContext.getBean(TrackerItemDao.class);
			TrackerItemDto currentIssue = getIssue();
			if (currentIssue != null) {
				prefetchAllReferences(user, currentIssue, trackerItemDao);
				this.prefetchedReferences = true;
			}
		}
	}

	private static int findIndexOfField(List<TrackerLayoutLabelDto> layoutList, String fieldName) {
		return Iterables.indexOf(layoutList, IssueFields.filterFieldByName(fieldName));
	}

	/**
	 * Ensures that the fields whose label is in fieldNamesToAdd appear in the layoutList.
	 *
	 * Fields already in the layoutList are removed and re-inserted together, in the order of fieldNamesToAdd,
	 * at the earliest position where any of them was found. Fields missing from the layoutList are taken
	 * from the flat field list of the layout. If none of them was in the layoutList, they are appended to the end.
	 *
	 * Example:
	 * status is at index 4 and priority is at index 2 in the layoutList,
	 * fieldNamesToAdd = ['priority', 'status']
	 * Outcome: [priority, status] are moved to index 2 and 3.
	 */
	public static List<TrackerLayoutLabelDto> ensureFieldsAppear(List<TrackerLayoutLabelDto> layoutList, ReadOnlyLayoutDto layout,
																 String[] fieldNamesToAdd) {
		List<TrackerLayoutLabelDto> defaultLayout = layout.getFlatFieldList();
		// ensure that the fieldNamesToAdd (could be 0 or more) all appear in the layoutList
		return ensureFieldsAppear(layoutList, defaultLayout, fieldNamesToAdd);
	}

	private static List<TrackerLayoutLabelDto> ensureFieldsAppear(List<TrackerLayoutLabelDto> layoutList, List<TrackerLayoutLabelDto> defaultLayout,
																  String[] fieldNamesToAdd) {
		// Works on a copy; the caller's list is not modified.
		List<TrackerLayoutLabelDto> result = new ArrayList<>(layoutList);

		List<TrackerLayoutLabelDto> importantFields = new ArrayList<>();
		int whereToAdd = Integer.MAX_VALUE;
		for (String fieldName : fieldNamesToAdd) {
			int idx = findIndexOfField(result, fieldName);
			TrackerLayoutLabelDto field = null;
			if (idx != -1) {
				// exists lets move
				field = result.remove(idx);
				// save where to add
				whereToAdd = Math.min(whereToAdd, idx);
			} else {
				idx = findIndexOfField(defaultLayout, fieldName);
				if (idx != -1) {
					// Names found in neither list are skipped. Duplicate names in fieldNamesToAdd
					// can add the same default field twice.
					field = defaultLayout.get(idx); // not in display yet, but it should be important!
				}
			}
			if (field != null) {
				importantFields.add(field);
			}
		}
		// now importantFields contains all fields that we want to add, and whereToAdd - where to add them
		if (whereToAdd == Integer.MAX_VALUE) {
			// none of the important fields were in the layout list
			result.addAll(importantFields);
		} else {
			// whereToAdd is always within the list here, because it was a valid index before the
			// removals.
			result.addAll(whereToAdd, importantFields);
		}
		return result;

	}

}
