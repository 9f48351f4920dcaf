package com.oblavel.codebeamer.manager.trackeritems;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructs the path of the parents of an Issue.
 * For example, for an issue like Science/Calculus, the parents are [Science].
 * The name of each item is used in the returned path.
 */
public class TrackerItemPathBuilder {

	private EntityCache cache;

	public static final String ISSUE_PATH_SEPARATOR = "/";

	public TrackerItemPathBuilder(UserDto user) {
		this.cache=EntityCache.getInstance(user);
	}

	/**
	 * Collects the parents of an item, forming a linked list of parents
	 * @param issue the item to get the parents
	 * @return an ordered ArrayList, for the longest parent path, ordered such has the first element is the highest parent
	 * and the last element is the direct parent. For example, when this method is called for Parent/Son/M item, it will return [ Parent, Son]
	 */
	public List<TrackerItemDto> collectParents(TrackerItemDto issue){
		List<TrackerItemDto> parents = new ArrayList<TrackerItemDto>();
		if (issue==null)
			return parents;
		issue = issue.getParentItem();
		while (issue!=null){
			// Each parent is inserted at the front, so the list ends up ordered from the top
			// ancestor down to the direct parent.
			parents.add(0,issue);
			if (issue.getParentItem() != null){
				// Parents above the first level are reloaded through the per-user entity cache by
				// id rather than taken from the embedded parent reference.
				issue = cache.getTrackerItem(issue.getParentItem().getId());
			}else
				issue = null;
		}
		return parents;
	}

	/**
	 * Returns the path of the parents of an item, e.g. Parent/Son for the item Parent/Son/M
	 * @param issue the item
	 * @return the combined path
	 */
	public String getPath(TrackerItemDto issue) {
		List<TrackerItemDto> parents = collectParents(issue);
		StringBuilder path = new StringBuilder();
		for (TrackerItemDto parent: parents){
			// The separator goes only between names, so an item without parents yields an empty
			// string.
			if (path.length() > 0)
				path.append(ISSUE_PATH_SEPARATOR);
			path.append(parent.getName());
		}
		return path.toString();
	}
}
