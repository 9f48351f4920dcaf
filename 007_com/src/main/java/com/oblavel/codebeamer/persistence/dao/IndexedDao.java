package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.util.Criteria;

import java.util.Date;
import java.util.List;

/**
 * Dao interface for entities to manage the index status
 *
 */
public interface IndexedDao<T> {

	/**
	 * default, maximal limit, used to retry only a maximum of not indexed entities
	 */
	int MAX_ENTRIES = 1000;

	/**
	 * Finds all the entities that are not indexed or has differences between the index data
	 *
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	List<T> findNotIndexed(boolean onlyDeleted, Date startDate, Date endDate, int page, Criteria criteria);

	/**
	 * EOL objects - to support migration
	 * @param <T>
	 */
	public interface LegacyIndexedDao<T> {

		/**
		 * Sets the index status of the entities in the list
		 *
		 * @param entities list
		 * @param indexed
		 */
		void setIndexed(List<?> entities, boolean indexed);

		/**
		 * Marks every entity as unindexed, so the whole set becomes a candidate for reindexing.
		 */
		void setAllUnIndexed();
	}
}
