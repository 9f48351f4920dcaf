package com.oblavel.codebeamer.servlet.bugs;

import com.google.common.collect.HashBiMap;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * This Comparator sorts TrackerItem ids by their hierarchical paragraph id (a multi-key index).
 * Items without a known paragraph id are ordered by a default paragraph id.
 */
public class TrackerOutlineOrdering implements Comparator<Integer> {
	/**
	 * Used only for debug output when an item has no paragraph id.
	 */
	private static final Logger logger = Logger.getLogger(TrackerOutlineOrdering.class);

	/** Mapping from TrackerItemId to the ParagraphId */
	private Map<Integer,ReleaseId> paragraphIds = new HashMap<Integer,ReleaseId>(0);

	/** Default ParagraphId for those items which are not found in the index */
	private ReleaseId releaseForMissing = new ReleaseId(Collections.singletonList(0));

	/**
	 * Starts with an empty index, so every item falls back to releaseForMissing until paragraph
	 * ids are set.
	 */
	public TrackerOutlineOrdering() {
		super();
	}

	public TrackerOutlineOrdering(Map<Integer, ReleaseId> paragraphIds) {
		super();
		setParagraphIds(paragraphIds);
	}
	public Map<Integer, ReleaseId> getParagraphIds() {
		return paragraphIds;
	}
	/**
	 * The map is kept by reference, not copied, so later changes by the caller change the
	 * ordering. A null map becomes an empty one, so lookups never need a null check.
	 */
	public TrackerOutlineOrdering setParagraphIds(Map<Integer, ReleaseId> paragraphIds) {
		this.paragraphIds = paragraphIds;
		if (paragraphIds == null) {
			this.paragraphIds = new HashMap<Integer, ReleaseId>(0);
		}
		return this;
	}

	public ReleaseId getReleaseForMissing() {
		return releaseForMissing;
	}
	/**
	 * Accepts null. After that, getReleaseId returns null for unknown items and compare treats
	 * them as equal to anything.
	 */
	public TrackerOutlineOrdering setReleaseForMissing(ReleaseId releaseForMissing) {
		this.releaseForMissing = releaseForMissing;
		return this;
	}

	/**
	 * Unknown ids all get the same default id (by default the single-level id 0), so they compare
	 * equal to each other.
	 */
	protected ReleaseId getReleaseId(Integer trackerItemId) {
		ReleaseId r1 = paragraphIds.get(trackerItemId);
		if (r1 == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Missing release id for TrackerItemDto <" + trackerItemId + ">, using default:" + releaseForMissing);
			}
			r1 = releaseForMissing;
		}
		return r1;
	}

	@Override
	public int compare(Integer o1, Integer o2) {
		// A null here is only possible after setReleaseForMissing(null). The pair is then reported
		// as equal rather than throwing.
		ReleaseId r1 = getReleaseId(o1);
		if (r1 == null) {
			return 0;
		}
		ReleaseId r2 = getReleaseId(o2);
		if (r2 == null) {
			return 0;
		}
		return r1.compareTo(r2);
	}

	private Comparator<TrackerItemDto> trackerItemComparator = new Comparator<TrackerItemDto>() {

		@Override
		public int compare(TrackerItemDto o1, TrackerItemDto o2) {
			// Null DTOs are ordered by IdentifiableDto; only two non-null items are ordered by
			// paragraph id.
			if (o1 == null || o2 == null) {
				return IdentifiableDto.compare(o1, o2);
			}
			return TrackerOutlineOrdering.this.compare(o1.getId(), o2.getId());
		}

		@Override
		public String toString() {
			// Delegates to the outer toString, which dumps the fields, including the whole
			// paragraph index.
			return "TrackerItemComparator[" + TrackerOutlineOrdering.this + "]";
		}

	};

	public Comparator<TrackerItemDto> getTrackerItemComparator() {
		return trackerItemComparator;
	}

	/*************************************************************************
	 * Factory methods
	 ************************************************************************/


	/**
	 * Get the ordering for the paragraphs based on the paragraph ids from the database
	 * @param trackerItemDao
	 * @param trackerId
	 * @return
	 */
	public static TrackerOutlineOrdering getParagraphsWithoutBaseline(TrackerItemDao trackerItemDao, Integer trackerId) {
		TrackerOutlineOrdering ordering = new TrackerOutlineOrdering();
		ordering.loadParagraphsWithoutBaseline(trackerItemDao, trackerId);
		return ordering;
	}

	/**
	 * Build the ordering for the paragraphs based on the paragraph ids from the database
	 * @param trackerItemDao
	 * @param trackerId
	 */
	public void loadParagraphsWithoutBaseline(TrackerItemDao trackerItemDao, Integer trackerId) {
		setParagraphIds(trackerItemDao.getTrackerItemParagraphs(trackerId));
	}


	/*************************************************************************
	 * Utils
	 ************************************************************************/


    /**
     * Sort the items by their paragraph numbers. Items without a known paragraph number
     * get the default paragraph number.
     *
     * @param items Input collection of items
     * @return a sorted map from paragraph IDs to items
     */
    public SortedMap<ReleaseId, TrackerItemDto> buildParagraphsToTrackerItemsMap(Collection<TrackerItemDto> items) {
        // Keyed by paragraph id, so items sharing one id keep only the last one put. All items
        // without a paragraph id share the default and collapse to a single entry. A null default
        // makes put throw with natural ordering.
        TreeMap<ReleaseId, TrackerItemDto> sorted = new TreeMap<ReleaseId, TrackerItemDto>();
        for (TrackerItemDto item : items) {
            ReleaseId paragraphId = getReleaseId(item.getId());
            sorted.put(paragraphId, item);
        }

        return sorted;
    }


    /**
     * @param items the arbitrary order {@link TrackerItemDto}s
     * @return all parent item ID's from where the search should start based on the
     * leaf items specified in the parameter.
     */
    public Set<Integer> getParents(List<TrackerItemDto> items) {
    	// A set, so an ancestor shared by several items appears once. The inverse index below is
    	// rebuilt on every call. It throws IllegalArgumentException if two items map to the same
    	// paragraph id, because a BiMap needs unique values.
    	Set<Integer> result = new HashSet<Integer>();

    	// Inverted index to show which item has given ReleaseId
    	Map<ReleaseId, Integer> invertedParagraphIds = HashBiMap.create(paragraphIds).inverse();

    	for (TrackerItemDto item : items) {
    		// The walk starts at the parent, so the item itself is never added unless it is
    		// another item's ancestor.
    		ReleaseId paragraphId = getReleaseId(item.getId());
    		addParentIds(paragraphId.getParent(), invertedParagraphIds, result);
    	}

        return result;
    }


    /**
     * Add a parent TrackerItem Id to the result, goes up on the hierarchy until no more parents found.
     * @param parent
     * @param invertedParagraphIds index of the TrackerItemId's by their ReleaseId
     * @param result result set
     */
	private void addParentIds(ReleaseId parent, Map<ReleaseId, Integer> invertedParagraphIds, Set<Integer> result) {
		// Walks all the way to the root. Levels with no item in the index are skipped, but the
		// walk continues above them.
		while (parent != null) {
			if (invertedParagraphIds.containsKey(parent)) {
				result.add(invertedParagraphIds.get(parent));
			}
			parent = parent.getParent();
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
