/*
 * Marks entities of one entity type as indexed or unindexed through that type's DAO, and can then
 * start re-indexing of the type. The one shared instance keeps a map from entity type id to DAO,
 * which is filled from the autowired DAO fields on the first lookup. Each setIndexed overload
 * reduces its input to a type id and an id list and ends in the list version. That version does
 * the DAO update and, when asked, the indexer call.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.IndexedDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.search.Indexer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityIndexingManager {

	private static final Logger log = Logger.getLogger(EntityIndexingManager.class);
	
	/**
	 * Every call goes through this one static indexer, which is taken when the class loads.
	 */
	private static final Indexer indexer = Indexer.getInstance();
	private static EntityIndexingManager instance = new EntityIndexingManager();
	
	/**
	 * This map stays empty until the first getDao call fills it.
	 */
	private Map<Integer, IndexedDao> entityTypeIndexedDaos = new HashMap<Integer, IndexedDao>();
	
	@Autowired private ArtifactDao artifactDao;
	@Autowired private EntityLabelDao entityLabelDao;
	@Autowired private ProjectDao projectDao;
	@Autowired private TrackerItemDao trackerItemDao;
	@Autowired private UserDao userDao;
	
	protected EntityIndexingManager() {
		
	}
	
	private void registerDaos() {
		registerDao(EntityCache.ARTIFACT_TYPE, artifactDao);
		registerDao(17, entityLabelDao);
		registerDao(EntityCache.PROJECT_TYPE, projectDao);
		registerDao(EntityCache.TRACKER_ITEM_TYPE, trackerItemDao);
		registerDao(EntityCache.USER_TYPE, userDao);
	}
	
	private void registerDao(Integer entityTypeId, IndexedDao dao) {
		entityTypeIndexedDaos.put(entityTypeId, dao);
	}
	
	private IndexedDao getDao(Integer groupType) {
		// The map is filled only once. The DAO fields are read at that moment. Later calls never
		// refill it, even if some fields were still null then.
		if (entityTypeIndexedDaos.isEmpty()) {
			registerDaos();
		}
		
		// An unregistered type id returns null. The caller treats that the same as a DAO that
		// keeps no index status.
		return entityTypeIndexedDaos.get(groupType);
	}
	
	public static EntityIndexingManager getInstance() {
		return instance;
	}

	public void setIndexed(IdentifiableDto dto, boolean indexed, boolean fireIndexer) {
		// The entity type id is derived from the DTO's class, and its single id is passed on.
		setIndexed(GroupTypeClassUtils.objectToGroupType(dto), dto.getId(), indexed, fireIndexer);
	}
	
	public void setIndexed(Integer entityTypeId, Integer entityId, boolean indexed, boolean fireIndexer) {
		setIndexed(entityTypeId, PersistenceUtils.createSingleItemList(entityId), indexed, fireIndexer);
	}

	/**
	 * Set the indexed status of the given entities (of type: entityTypeId).
	 * 
	 * @param entityTypeId
	 * @param entityIds
	 * @param indexed
	 * @param fireIndexer Fires indexing if the given indexed parameter is false. Does nothing otherwise.
	 */
	public void setIndexed(Integer entityTypeId, List entityIds, boolean indexed, boolean fireIndexer) {
		// This line calls entityIds.size(), so entityIds must be non-null even when entityTypeId
		// is null.
		log.info("Setting " + entityIds.size() + " entiti(es) of type " + entityTypeId + " as " + (indexed ? "indexed" : "unindexed") + "...");

		if (entityTypeId == null) {
			return;
		}
		
		IndexedDao dao = getDao(entityTypeId);
		// only the (legacy) DAOs keep an index status per entity
		if (!(dao instanceof IndexedDao.LegacyIndexedDao)) {
			// A null DAO also fails the instanceof check, so an unknown type only logs this
			// warning.
			log.warn("Couldn't find DAO keeping the index status for entity type " + entityTypeId);
			return;
		}
		
		((IndexedDao.LegacyIndexedDao) dao).setIndexed(entityIds, indexed);
		
		if (fireIndexer) {
			// Re-indexing starts only when entities were set unindexed. For example, (type, ids,
			// false, true) first marks ids unindexed and then indexes the whole class mapped from
			// type. With indexed true, only a warning is logged.
			if(!indexed) {
				Class entityTypeToIndex = GroupTypeClassUtils.convertGroupTypeToClass(entityTypeId);
				indexer.indexArtifacts(entityTypeToIndex);
			}
			else {
				log.warn("Pointless to fire indexing when indexed state was set to TRUE");
			}
			
		}
	}
}
