/*
 * Passes rating reads and writes through to the DAO. Before most calls it runs a time-throttled
 * cleanup of ratings whose targets no longer exist. The timestamp of the last cleanup is instance
 * state shared by every call on this manager.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manager class for ObjectRatings. The API uses DTO (Data Transfer Objects),
 * so the restrictions on exposing persistence POJO do not apply.
 */
public class ObjectRatingManager {

	public static final Logger logger = Logger.getLogger(ObjectRatingManager.class);

	/**
	 * Zero means the cleanup has never run, so the first call of any method that checks it always
	 * cleans.
	 */
	private long lastOrphanedCleanup = 0;
	
	/**
	 * 24 * 60 = 1440 minutes, so the cleanup runs at most about once a day.
	 */
	private int orphanCleanupFrequency = 24 * 60;					// the period in which we clean objectRatings for deleted targets, in minutes
	private ObjectRatingDao objectRatingDao;

	public ObjectRatingDto getRating(UserDto user, Integer entityTypeId, Integer entityId) {
		cleanupOrphaned();
		
		ObjectRatingDto rating = objectRatingDao.findRatingForEntityAndUser(entityTypeId, entityId, user);
		return rating;
	}

	public void setRating(ObjectRatingDto rating) {
		cleanupOrphaned();
		objectRatingDao.createOrUpdateRating(rating);
	}
	
	public ObjectRatingStatsDto findRatingStatsForEntity(Integer entityTypeId, Integer entityId) {
		cleanupOrphaned();
		ObjectRatingStatsDto stats = objectRatingDao.findRatingStatsForEntity(entityTypeId, entityId);
        return stats;
	}

	public List<ObjectRatingStatsDto> findMostHighlyRatedEntities(InterwikiReferenceTypeDescriptor descriptor, Integer projectId, int numEntities) {
		cleanupOrphaned();
		return objectRatingDao.findMostHighlyRatedEntities(descriptor, projectId, numEntities);
	}
	
    /**
     * Unlike the other queries, this one does not trigger the orphan cleanup.
     */
    public List<ObjectRatingStatsDto> findMostHighlyRatedTrackerItems(Integer projectId, Integer trackerId, int numEntities, String[] allowedStatusNames, String[] deniedStatusNames) {
		return objectRatingDao.findMostHighlyRatedTrackerItems(projectId, trackerId, numEntities, allowedStatusNames, deniedStatusNames);
    }
    
	/**
	 * If enough time elapsed we delete ObjectRatings mapping to non-existent target-objects.
	 */
	private void cleanupOrphaned() {
		// The threshold is 1440 * 60 * 1000 = 86,400,000 ms, which still fits in an int. A call
		// 86,400,001 ms after the last cleanup runs it again.
		if (lastOrphanedCleanup == 0 || (System.currentTimeMillis() - lastOrphanedCleanup) > (orphanCleanupFrequency * 60 * 1000)) {
			// The timestamp is set before the delete, so if the delete throws, the next try waits
			// a full period.
			lastOrphanedCleanup = System.currentTimeMillis();
			logger.info("Deleted orphaned object-ratings: #" + objectRatingDao.deleteOrphanedRatings() + " rows.");
		}
	}
	
	/**
	 * Must be set before any other method is called; the DAO is used without a null check.
	 */
	public void setObjectRatingDao(ObjectRatingDao objectRatingDao) {
		this.objectRatingDao = objectRatingDao;
	}
}
