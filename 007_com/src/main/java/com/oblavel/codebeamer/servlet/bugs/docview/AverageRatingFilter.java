/*
 * Narrows a list of tracker item ids to those that match the rating filters chosen in a
 * DocumentViewFilterForm. When no rating filter is chosen, filter returns the given ids unchanged.
 * Otherwise it loads the rating statistics for all ids once, then adds the matching ids for each
 * chosen entry to one shared set, so the result is the union of all chosen filters. The entries
 * for no rating, rated by me and not rated by me work by set difference or by the current user's
 * own ratings, not by bounds.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AverageRatingFilter {

	@Autowired
    private ObjectRatingDao objectRatingDao;
	
	/**
	 * Bounds are applied with the lower end exclusive and the upper end inclusive, so an average
	 * of 2.5 falls in from15to25 and not in from25to35. Filter never reads the bounds of the last
	 * three entries. Their label is a message key, while the others hold a literal range text.
	 */
	public enum AverageRatingInterval {		
		from1to15 (0D, 1.5D, "1 - 1.5"),
		from15to25 (1.5D, 2.5D, "1.5 - 2.5"),
		from25to35 (2.5D, 3.5D, "2.5 - 3.5"),
		from35to45 (3.5D, 4.5D, "3.5 - 4.5"),
		from45to5 (4.5D, 5.0D, "4.5 - 5"),
		noRating (0D, 5.0D, "tracker.view.layout.document.filter.no.rating.label"),
		ratedByMe (0D, 5.0D, "tracker.view.layout.document.filter.rated.by.me.label"),
		notRatedByMe (0D, 5.0D, "tracker.view.layout.document.filter.not.rated.by.me.label");
		
		double lower;
		double upper;
		String label;
		
		private AverageRatingInterval(double lower, double upper, String label) {
			this.lower = lower;
			this.upper = upper;
			this.label = label;
		}
		
		public double getLower() {
			return lower;
		}
		public double getUpper() {
			return upper;
		}
		
		public String getLabel() {
			return label;
		}	

		public String getName() {
			return this.name();
		}	
	}
	
	/**
	 * The result is either ids itself or a new HashSet, so once any filter applies, the input
	 * order is lost and duplicates are dropped.
	 */
	public Collection<Integer> filter (UserDto user, List<Integer> ids, DocumentViewFilterForm form) {

		if (CollectionUtils.isEmpty(form.getRatingFilters())) {
			return ids;
		}
		
		// These statistics are fetched once and shared by the noRating case and the interval
		// checks. An id with no entry here counts as unrated.
		List<ObjectRatingStatsDto> stats = this.objectRatingDao.findRatingForItems(ids, -1);

		Set<Integer> matchingIds = new HashSet<Integer>();
		
		for (AverageRatingInterval filter : form.getRatingFilters()) {
			if (filter == AverageRatingInterval.noRating) {
				// The ids found in stats count as rated. Removing them from a copy of ids leaves
				// the unrated ones and leaves the caller's list unchanged.
				List<Integer> hasRating = new ArrayList(PersistenceUtils.grabIds(stats));
				List<Integer> all = new ArrayList(ids);
				
				all.removeAll(hasRating);
				matchingIds.addAll(all);
				continue;
			}
			
			if (filter == AverageRatingInterval.ratedByMe || filter == AverageRatingInterval.notRatedByMe) {
				// This runs again for each of ratedByMe and notRatedByMe. When both are chosen,
				// together they add every id.
				List<ObjectRatingDto> ratingsByMe = this.objectRatingDao.findEntityRatings(EntityCache.TRACKER_ITEM_TYPE, ids, user);
				
				if (filter == AverageRatingInterval.ratedByMe) {
					matchingIds.addAll(PersistenceUtils.grabIds(ratingsByMe));
				} else {
					List<Integer> all = new ArrayList(ids);
					
					all.removeAll(PersistenceUtils.grabIds(ratingsByMe));
					matchingIds.addAll(all);
				}
				continue;
			}
			
			for (ObjectRatingStatsDto stat : stats) {			
				// For example, with from35to45 and an average of 4.0, the test 3.5 < 4.0 and 4.0
				// <= 4.5 holds, so the id is added.
				boolean betweenBounds = (filter.lower < stat.getAverageRating() && stat.getAverageRating() <= filter.upper);
				if (betweenBounds) {
					matchingIds.add(stat.getId());
				}				
			}
		}

		return matchingIds;
	}
}
